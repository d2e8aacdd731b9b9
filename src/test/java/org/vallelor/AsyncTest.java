/*
 * Checks the Async entry points from end to end: futures wrapped as Deferreds and gathered with
 * all, tasks run on pool workers, and tasks run on threads of their own. Failures become the
 * Deferred's failure instead of being thrown, so await on a failed Deferred yields an empty
 * Optional.
 */
package org.vallelor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.vallelor.thenables.Deferred;
import org.vallelor.thenables.Thenable.Status;

class AsyncTest {
	
	@Test
	void futuresBecomeDeferreds() {
		assertEquals(Optional.of("one"), Async.deferred(CompletableFuture.completedFuture("one")).await());
		CompletableFuture<Integer> later = new CompletableFuture<>();
		List<Future<Integer>> futures = List.of(CompletableFuture.completedFuture(1), later);
		Deferred<List<Integer>> all = Async.deferred(futures).all();
		// later completes only after all() was built, so all has to wait on a future that was
		// still pending when the list was made.
		later.complete(2);
		assertEquals(Optional.of(List.of(1, 2)), all.await());
		assertEquals(Optional.of(List.of(3, 4)), Async.deferred(CompletableFuture.completedFuture(3), CompletableFuture.completedFuture(4)).all().await());
	}
	
	@Test
	void failedFutureRejectsWithItsExecutionException() {
		IllegalStateException cause = new IllegalStateException("failed");
		Deferred<Integer> deferred = Async.deferred(CompletableFuture.failedFuture(cause));
		assertEquals(Optional.empty(), deferred.await());
		// The failed future is not unwrapped: the rejection is an ExecutionException whose cause
		// is the original exception.
		Throwable failure = deferred.getFailure().get();
		assertInstanceOf(ExecutionException.class, failure);
		assertSame(cause, failure.getCause());
	}
	
	@Test
	void tasksRunInThePool() {
		Deferred<String> task = Async.task(() -> Thread.currentThread().getName());
		// Pool workers are told apart by the Async Worker prefix of their thread names.
		assertTrue(task.await().get().startsWith("Async Worker"));
		assertEquals(Optional.of(List.of(1, 2)), Async.tasks(() -> 1, () -> 2).all().await());
		List<AsyncTask<Integer>> tasks = List.of(() -> 3, () -> 4);
		assertEquals(Optional.of(List.of(3, 4)), Async.tasks(tasks).all().await());
		// all keeps input order, so the squares come back as 1, 4, 9.
		assertEquals(Optional.of(List.of(1, 4, 9)), Async.tasks(List.of(1, 2, 3), x -> x * x).all().await());
	}
	
	@Test
	void throwingTaskRejectsItsDeferred() {
		IllegalStateException failure = new IllegalStateException("task failed");
		Deferred<Integer> task = Async.task(() -> {
			throw failure;
		});
		assertEquals(Optional.empty(), task.await());
		assertEquals(Status.FAILED, task.getStatus());
		// The thrown exception is stored as the failure itself, with no wrapping.
		assertSame(failure, task.getFailure().get());
	}
	
	@Test
	void threadsRunEachTaskInAThreadOfItsOwn() {
		String caller = Thread.currentThread().getName();
		String name = Async.thread(() -> Thread.currentThread().getName()).await().get();
		assertNotEquals(caller, name);
		// A dedicated thread is neither the caller's thread nor a pool worker.
		assertFalse(name.startsWith("Async Worker"));
		assertEquals(Optional.of(List.of(1, 2)), Async.threads(() -> 1, () -> 2).all().await());
		List<AsyncTask<Integer>> tasks = List.of(() -> 3, () -> 4);
		assertEquals(Optional.of(List.of(3, 4)), Async.threads(tasks).all().await());
		// The mapped results keep the order of the input list, A before B.
		assertEquals(Optional.of(List.of("A", "B")), Async.threads(List.of("a", "b"), String::toUpperCase).all().await());
	}
	
}
