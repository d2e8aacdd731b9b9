/*
 * Tests the scheduled helpers: delay runs a supplier once after its delay, repeat runs it every
 * interval, condition keeps running it while a predicate on its last result holds, and queue hands
 * queued elements to its handlers. Results reach the test through then handlers that feed
 * Deferreds or latches, which the test then waits on.
 */
package org.vallelor.thenables;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.vallelor.Async;

class ScheduledTest {
	
	/**
	 * Waits until a delay scheduled after everything before it has run
	 */
	private static void awaitLaterDelay(long millis) {
		Deferred<Boolean> later = Async.deferred();
		// A later delay gives earlier scheduled work a chance to run again, so the counts checked
		// afterwards would catch a repeat.
		Async.delay(Duration.ofMillis(millis), () -> true).then(later::resolve);
		later.await();
	}
	
	@Test
	void delayRunsOnceNotBeforeTheDelay() {
		AtomicInteger runs = new AtomicInteger();
		Deferred<Long> ranAt = Async.deferred();
		long start = System.nanoTime();
		Async.delay(Duration.ofMillis(200), () -> {
			runs.incrementAndGet();
			return System.nanoTime();
		}).then(ranAt::resolve);
		// The timestamp taken inside the supplier, minus start, must be at least 200 ms in
		// nanoseconds.
		assertTrue(ranAt.await().get() - start >= Duration.ofMillis(200).toNanos());
		// Waiting out a further 300 ms delay shows that the supplier did not run a second time.
		awaitLaterDelay(300);
		assertEquals(1, runs.get());
	}
	
	@Test
	void repeatRunsAgainEachInterval() {
		Deferred<Long> thirdRun = Async.deferred();
		long start = System.nanoTime();
		AtomicInteger runs = new AtomicInteger();
		Async.repeat(Duration.ofMillis(50), runs::incrementAndGet).then(n -> {
			// then fires on each run with the count so far; the third run resolves thirdRun.
			if(n == 3) thirdRun.resolve(System.nanoTime());
		});
		// The test expects the third run no sooner than three 50 ms intervals, that is 150 ms,
		// after start.
		assertTrue(thirdRun.await().get() - start >= Duration.ofMillis(150).toNanos());
	}
	
	@Test
	void conditionRunsWhileThePredicateHolds() {
		AtomicInteger runs = new AtomicInteger();
		Deferred<Integer> lastRun = Async.deferred();
		// The predicate sees each run's result: runs give 1, 2 and 3, and since 3 < 3 is false the
		// runs stop at three.
		Async.condition(Duration.ofMillis(20), (Integer n) -> n < 3, runs::incrementAndGet).then(n -> {
			if(n == 3) lastRun.resolve(n);
		});
		lastRun.await();
		awaitLaterDelay(200);
		assertEquals(3, runs.get());
	}
	
	@Test
	void queueHandsOnEachElementOnce() throws InterruptedException {
		ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		// The latch counts the three elements whatever order they arrive in.
		CountDownLatch allSeen = new CountDownLatch(3);
		Async.queue(queue).then(element -> {
			seen.add(element);
			allSeen.countDown();
		});
		queue.add("a");
		queue.add("b");
		awaitLaterDelay(50);
		// c is added after a pause, so an element that arrives after the first ones were handed on
		// must still be picked up.
		queue.add("c");
		assertTrue(allSeen.await(30, TimeUnit.SECONDS));
		// This further wait gives a duplicate delivery time to show up before the check.
		awaitLaterDelay(100);
		List<String> sorted = new ArrayList<>(seen);
		// Sorting removes the delivery order, which this test does not check.
		Collections.sort(sorted);
		assertEquals(List.of("a", "b", "c"), sorted);
	}
	
}
