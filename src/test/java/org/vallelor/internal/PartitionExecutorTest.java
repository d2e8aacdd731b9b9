/*
 * Tests PartitionExecutor through its Future contract: callables and runnables submitted to it,
 * awaitBusy waiting out running work, and a replacement worker taking up the bucket of one that
 * expired. It also covers timeouts, cancellation of a queued task, exceptions and errors wrapped
 * in ExecutionException, and a worker thread that ends after shutdown.
 */
package org.vallelor.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class PartitionExecutorTest {
	
	@Test
	void runsCallablesAndRunnables() throws Exception {
		PartitionExecutor executor = new PartitionExecutor();
		assertEquals(42, executor.submit(() -> 42).get());
		AtomicBoolean ran = new AtomicBoolean();
		Future<?> runnable = executor.submit(() -> ran.set(true));
		// A runnable's Future yields null once it is done.
		assertNull(runnable.get());
		assertTrue(ran.get());
		assertTrue(runnable.isDone());
		Future<?> sleeping = executor.submit(() -> {
			Thread.sleep(200);
			return null;
		});
		// The sleeper ends after 200 ms, well inside the 10 s limit, so awaitBusy returns true and
		// the future is done afterwards.
		assertTrue(executor.awaitBusy(10, TimeUnit.SECONDS));
		assertTrue(sleeping.isDone());
		executor.shutdown();
	}
	
	@Test
	void workerReplacingAnExpiredOneServesItsBucket() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		AtomicInteger created = new AtomicInteger();
		// the second bucket's worker is held at its start, so the first one expires alone
		PartitionExecutor executor = new PartitionExecutor(2, r -> new Thread(created.getAndIncrement() != 1 ? r : () -> {
			try {
				release.await();
			} catch (InterruptedException e) {
				return;
			}
			r.run();
		}), 200_000_000L);
		// The 600 ms pause gives the first bucket's worker time to expire before any task is
		// submitted.
		Thread.sleep(600);
		executor.submit(() -> 0);
		Thread.sleep(50);
		executor.submit(() -> 1);
		Thread.sleep(50);
		// the third task goes to the first bucket again
		assertEquals(2, executor.submit(() -> 2).get(5, TimeUnit.SECONDS));
		// The held worker is released only after task 2 has finished, which shows that it ran
		// without the second bucket's worker.
		release.countDown();
		executor.shutdown();
	}
	
	@Test
	void timeoutFailureCancelAndShutdown() throws Exception {
		List<Thread> threads = new ArrayList<>();
		// With one bucket and one thread, every task below runs on the same "partition worker"
		// thread, one after another.
		PartitionExecutor executor = new PartitionExecutor(1, r -> {
			Thread t = new Thread(r, "partition worker");
			threads.add(t);
			return t;
		}, 10_000_000_000L);
		CountDownLatch release = new CountDownLatch(1);
		Future<String> blocked = executor.submit(() -> {
			release.await();
			return Thread.currentThread().getName();
		});
		AtomicBoolean cancelledRan = new AtomicBoolean();
		// The only worker is blocked on release, so this runnable is still waiting when it is
		// cancelled.
		Future<?> cancelled = executor.submit(() -> cancelledRan.set(true));
		cancelled.cancel(false);
		assertTrue(cancelled.isCancelled());
		// While the task waits on release, a 50 ms get runs out and throws TimeoutException.
		assertThrows(TimeoutException.class, () -> blocked.get(50, TimeUnit.MILLISECONDS));
		release.countDown();
		assertEquals("partition worker", blocked.get(30, TimeUnit.SECONDS));
		// This executor reports get on a cancelled task as an ExecutionException.
		assertThrows(ExecutionException.class, cancelled::get);
		assertFalse(cancelledRan.get());
		
		IllegalStateException failure = new IllegalStateException("task failed");
		ExecutionException thrown = assertThrows(ExecutionException.class, () -> executor.submit(() -> {
			throw failure;
		}).get());
		assertSame(failure, thrown.getCause());
		// An Error thrown by a task is wrapped in the same way, with the same instance as its
		// cause.
		AssertionError error = new AssertionError("task error");
		thrown = assertThrows(ExecutionException.class, () -> executor.submit(() -> {
			throw error;
		}).get(30, TimeUnit.SECONDS));
		assertSame(error, thrown.getCause());
		
		executor.shutdown();
		// join waits up to 30 s for the worker thread to end after shutdown.
		threads.get(0).join(30_000);
		assertFalse(threads.get(0).isAlive());
	}
	
}
