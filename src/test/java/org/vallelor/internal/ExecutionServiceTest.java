/*
 * Exercises the shared ExecutionService: blocking spawns, awaiting a plain collection of
 * Deferreds, and swapping in a new configuration after shutdown so that a fresh pool with those
 * settings takes over. Because the configuration is global, the test restores the default before
 * it ends.
 */
package org.vallelor.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.vallelor.Async;
import org.vallelor.thenables.Deferred;
import org.vallelor.thenables.Thenable.Status;

class ExecutionServiceTest {
	
	@Test
	void blockerRunsItsTaskToTheEnd() {
		Deferred<Integer> done = ExecutionService.getInstance().spawnBlocker(() -> 7);
		// spawnBlocker returns only after the task has run, so the status is already DONE with no
		// await.
		assertEquals(Status.DONE, done.getStatus());
		assertEquals(Optional.of(7), done.getValue());
		IllegalStateException failure = new IllegalStateException("blocked");
		Deferred<Integer> failed = ExecutionService.getInstance().spawnBlocker(() -> {
			throw failure;
		});
		assertSame(failure, failed.getFailure().get());
	}
	
	@Test
	void awaitsDeferredsOfAnyCollection() {
		Set<Deferred<Integer>> set = Set.of(Async.task(() -> 1));
		// A Set is accepted as well as a List; with a single element, the order of the result is
		// fixed.
		assertEquals(Optional.of(List.of(1)), ExecutionService.getInstance().awaitDeferrds(set).await());
	}
	
	@Test
	void newConfigurationStartsAFreshPoolAfterShutdown() throws InterruptedException {
		assertEquals(Optional.of(2), Async.task(() -> 1).pipe(x -> x + 1).await());
		ExecutionService.shutdown();
		ExecutionService.setConfiguration(new ExecutionConfiguration()
			.setParallelism(1)
			.setWorkerAwakeDelay(3000)
			.setControlAwakeDelay(50)
			.setThenableAwaitInterval(5));
		try {
			assertEquals(1, ExecutionService.getConfiguration().getParallelism());
			// The count of finished tasks starts again at zero with the new pool.
			assertEquals(0, ExecutionService.getFinishedTasks());
			String first = Async.task(() -> Thread.currentThread().getName()).await().get();
			List<String> names = Async.tasks(List.of(1, 2, 3), x -> Thread.currentThread().getName()).all().await().get();
			// one worker, kept alive between the tasks
			assertEquals(List.of(first, first, first), names);
			assertEquals("Async Worker 1", first);
			long deadline = System.nanoTime() + 30_000_000_000L;
			// One task plus three mapped ones make four. The counter may lag behind the awaited
			// results, so it is polled every 5 ms for up to 30 s (30_000_000_000 ns).
			while(ExecutionService.getFinishedTasks() < 4 && System.nanoTime() < deadline) {
				Thread.sleep(5);
			}
			assertEquals(4, ExecutionService.getFinishedTasks());
		} finally {
			// Restoring the default in finally keeps later tests off the one-worker pool even if
			// an assertion above fails.
			ExecutionService.setConfiguration(new ExecutionConfiguration());
		}
		// This shows that the restored configuration brings up a pool that still runs tasks.
		assertEquals(Optional.of(List.of(1, 2)), Async.tasks(() -> 1, () -> 2).all().await());
	}
	
}
