/*
 * Tests DeferredList, a group of Deferreds. all collects every member's value in group order once
 * all are settled, while then fires once per member as each one resolves. Failed members reject
 * all with an aggregate that suppresses each failure, and any settles on the first member that is
 * done.
 */
package org.vallelor.thenables;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.vallelor.Async;
import org.vallelor.thenables.Thenable.Status;

class DeferredListTest {
	
	@Test
	void allGivesEveryValueInOrderNullIncluded() {
		Deferred<Integer> first = Async.deferred();
		Deferred<Integer> second = Async.deferred();
		Deferred<Integer> third = Async.deferred();
		DeferredList<Integer> list = Async.all(first, second, third);
		List<Integer> seen = new ArrayList<>();
		list.then(seen::add);
		Deferred<List<Integer>> all = list.all();
		third.resolve(3);
		second.resolve(null);
		// third and second are already resolved, the second one with null, but the list stays
		// PENDING until first resolves.
		assertEquals(Status.PENDING, list.getStatus());
		first.resolve(1);
		assertEquals(Optional.of(Arrays.asList(1, null, 3)), all.await());
		// then ran in resolution order 3, null, 1, while all kept the group order 1, null, 3.
		assertEquals(Arrays.asList(3, null, 1), seen);
		assertEquals(Status.DONE, list.getStatus());
		assertEquals(Optional.of(Arrays.asList(1, 2)), Async.all(Async.task(() -> 1), Async.task(() -> 2)).await());
		// An empty list completes all straight away with an empty list.
		assertEquals(Optional.of(List.of()), new DeferredList<Integer>().all().await());
	}
	
	@Test
	void allRejectsWithEachFailureSuppressed() {
		IllegalStateException one = new IllegalStateException("one");
		IllegalArgumentException two = new IllegalArgumentException("two");
		DeferredList<Integer> list = Async.tasks(() -> {
			throw one;
		}, () -> 2, () -> {
			throw two;
		});
		List<Throwable> seen = Collections.synchronizedList(new ArrayList<>());
		list.onFailure(seen::add);
		Deferred<List<Integer>> all = list.all();
		assertEquals(Optional.empty(), all.await());
		Throwable aggregate = all.getFailure().get();
		assertEquals("Aggregate exception", aggregate.getMessage());
		// The suppressed failures follow the order the members were given; the successful value 2
		// is dropped.
		assertEquals(List.of(one, two), List.of(aggregate.getSuppressed()));
		assertEquals(Optional.empty(), list.await());
		assertEquals(Status.FAILED, list.getStatus());
		// One call per failed member; the list is synchronized because the calls can come from
		// worker threads.
		assertEquals(2, seen.size());
	}
	
	@Test
	void anyResolvesWithTheFirstDoneWithoutWaitingForTheRest() {
		Deferred<String> never = Async.deferred();
		Deferred<String> done = Async.deferred();
		Deferred<String> any = Async.all(never, done).any();
		done.resolve("done");
		assertEquals(Optional.of("done"), any.await());
		// any neither waits on nor settles the other member, which stays PENDING.
		assertEquals(Status.PENDING, never.getStatus());
	}
	
}
