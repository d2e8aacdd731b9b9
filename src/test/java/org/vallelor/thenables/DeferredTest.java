/*
 * Tests a single Deferred. Handlers added before it settles run on resolve or reject, and handlers
 * added afterwards run at once on the caller. An exception thrown by a handler reaches whoever
 * settles the Deferred or adds the handler. The pipe family chains values through functions,
 * Deferreds and futures, and passes an upstream failure on to the piped Deferred.
 */
package org.vallelor.thenables;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.vallelor.Async;
import org.vallelor.thenables.Thenable.Status;

class DeferredTest {
	
	@Test
	void resolvedDeferredRunsHandlersAddedBeforeAndAfter() {
		Deferred<Integer> deferred = Async.deferred();
		List<Integer> seen = new ArrayList<>();
		deferred.then(seen::add).onFailure(t -> fail("no failure expected"));
		assertEquals(Status.PENDING, deferred.getStatus());
		deferred.resolve(5);
		// Added after resolve, this handler runs at once, so seen already holds 50 on the next
		// line.
		deferred.then(v -> seen.add(v * 10));
		assertEquals(List.of(5, 50), seen);
		assertEquals(Status.DONE, deferred.getStatus());
		assertEquals(Optional.of(5), deferred.getValue());
		assertEquals(Optional.of(5), deferred.await());
		assertTrue(deferred.getFailure().isEmpty());
	}
	
	@Test
	void rejectedDeferredRunsFailureHandlersAndAwaitsEmpty() {
		Deferred<Integer> deferred = Async.deferred();
		List<Throwable> seen = new ArrayList<>();
		IllegalStateException failure = new IllegalStateException("broken");
		deferred.onFailure(seen::add).then(v -> fail("no value expected"));
		deferred.reject(failure);
		deferred.onFailure(seen::add);
		// Both failure handlers got the same instance, one added before reject and one after.
		assertEquals(List.of(failure, failure), seen);
		assertEquals(Status.FAILED, deferred.getStatus());
		assertEquals(Optional.of(failure), deferred.getFailure());
		// await on a failed Deferred gives an empty Optional instead of throwing.
		assertEquals(Optional.empty(), deferred.await());
	}
	
	@Test
	void throwingHandlerReachesTheCallerAndLeavesTheLockFree() {
		IllegalStateException failure = new IllegalStateException("handler");
		Deferred<Integer> resolved = Async.deferred();
		resolved.then(v -> {
			throw failure;
		});
		// The handler's exception escapes from resolve itself as the same instance.
		assertSame(failure, assertThrows(IllegalStateException.class, () -> resolved.resolve(1)));
		// On an already resolved Deferred, a throwing handler throws straight out of then.
		assertThrows(IllegalStateException.class, () -> resolved.then(v -> {
			throw failure;
		}));
		Deferred<Integer> rejected = Async.deferred();
		rejected.onFailure(t -> {
			throw failure;
		});
		assertThrows(IllegalStateException.class, () -> rejected.reject(failure));
		assertThrows(IllegalStateException.class, () -> rejected.onFailure(t -> {
			throw failure;
		}));
		// a worker resolves the task's Deferred under the same lock
		assertEquals(Optional.of(1), Async.task(() -> 1).await());
	}
	
	@Test
	void pipesCarryValuesThroughFunctionsDeferredsAndFutures() {
		Deferred<Integer> pending = Async.deferred();
		// Worked chain: 4 times 10 gives 40, the task adds 1 to give 41, and the future gives
		// "value 41". Nothing runs until pending resolves.
		Deferred<String> piped = pending.pipe(x -> x * 10)
			.pipeDeferred(x -> Async.task(() -> x + 1))
			.pipeFuture(x -> CompletableFuture.completedFuture("value " + x));
		pending.resolve(4);
		assertEquals(Optional.of("value 41"), piped.await());
	}
	
	@Test
	void pipeFromDoneDeferredsCarriesNullOn() {
		Deferred<Integer> done = Async.deferred();
		done.resolve(null);
		Deferred<String> nullPiped = done.pipe(x -> (String) null);
		// A null result leaves await empty even though the status is DONE, so an empty await does
		// not by itself mean failure.
		assertEquals(Optional.empty(), nullPiped.await());
		assertEquals(Status.DONE, nullPiped.getStatus());
		// The null is still passed on: the next pipe receives null and maps it to "was null".
		assertEquals(Optional.of("was null"), nullPiped.pipe(x -> x == null ? "was null" : x).await());
		// A task that returns null still runs the piped function.
		assertEquals(Optional.of(1), Async.task(() -> null).pipe(x -> 1).await());
	}
	
	@Test
	void failureUpstreamRejectsPipedDeferred() {
		IllegalStateException failure = new IllegalStateException("upstream");
		Deferred<Integer> pending = Async.deferred();
		Deferred<Integer> piped = pending.pipe(x -> x + 1);
		pending.reject(failure);
		assertEquals(Optional.empty(), piped.await());
		// The upstream failure skips the function and rejects the piped Deferred with the same
		// exception.
		assertSame(failure, piped.getFailure().get());
		// pipeDeferred on an already failed Deferred also rejects with that same exception.
		Deferred<Integer> fromFailed = pending.pipeDeferred(x -> Async.task(() -> x));
		fromFailed.await();
		assertSame(failure, fromFailed.getFailure().get());
		Deferred<Integer> throwing = Async.task(() -> 1).pipe(x -> {
			throw failure;
		});
		throwing.await();
		// A throwing pipe function rejects its own Deferred with what it threw.
		assertSame(failure, throwing.getFailure().get());
	}
	
}
