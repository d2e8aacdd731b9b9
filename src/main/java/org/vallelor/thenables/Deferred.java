package org.vallelor.thenables;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.vallelor.Async;
import org.vallelor.internal.ExecutionService;

/**
 * Holds a result that goes from PENDING to DONE or FAILED. Handlers run under the ExecutionService
 * lock, either when the result is set or at registration if it is already set.
 */
public class Deferred<V> implements Thenable<V> {
	
	/**
	 * These lists are replaced by a copy on every add and never changed in place, so the loops in
	 * resolve and reject walk a stable list.
	 */
	private volatile List<Consumer<V>> successHandlers;
	private volatile List<Consumer<Throwable>> failureHandlers;
	/**
	 * status, value and failure are swapped together as one new State, so a reader of this
	 * volatile field never sees them mixed.
	 */
	private volatile State state;
	
	private static int counter = 1;
	
	private class State {
		
		private Status status;
		private V value;
		private Throwable failure;
		
		public State() {
			this.status = Status.PENDING;
			this.value = null;
			this.failure = null;
		}
		
		public State(Status stat, V val, Throwable t) {
			this.status = stat;
			this.value = val;
			this.failure = t;
		}
		
	}
	
	public Deferred() {
		this.successHandlers = new ArrayList<>();
		this.failureHandlers = new ArrayList<>();
		this.state =  new State();
	}
	
	@Override
	public Status getStatus() {
		return state.status;
	}
	
	public Optional<V> getValue() {
		return Optional.ofNullable(state.value);
	}
	
	public Optional<Throwable> getFailure() {
		return Optional.ofNullable(state.failure);
	}
	
	/**
	 * Await the Deferred until it is done
	 * This blocks the current Thread and will cause busy waiting,
	 * so it should be avoided, but may come in handy at times.
	 * @return the value of the Deferred object or an empty optional in case of failure
	 */
	public Optional<V> await() {
		// Polls the status at the configured interval. After a failure the value is null, so the
		// result is empty.
		int delay = ExecutionService.getConfiguration().getThenableAwaitInterval();
		while(state.status == Status.PENDING) {
			this.idleWait(delay);
		}
		return getValue();
	}
	
	/**
	 * resolve the Deferred Object with the given value
	 * @param value the value with which the Deferred is resolved
	 */
	public void resolve(V value) {
		executionQueue().lock();
		try {
			// The new state is set before the handlers run, so a handler that calls then() on this
			// object runs its consumer at once instead of queuing it.
			state = new State(Status.DONE, value, null);
			for(Consumer<V> handler : successHandlers) {
				handler.accept(value);
			}
		} finally {
			// This is in finally, so waiters are woken and the lock is released even when a
			// handler throws.
			executionQueue().sendWakeSignal();
			executionQueue().unlock();
		}
	}
	
	/**
	 * Reject the Deferred and specify a Throwable that caused the failure
	 * @param t the Throwable that caused the Deferred's failure
	 */
	public void reject(Throwable t) {
		executionQueue().lock();
		try {
			state = new State(Status.FAILED, null, t);
			for(Consumer<Throwable> handler : failureHandlers) {
				handler.accept(t);
			}
		} finally {
			executionQueue().sendWakeSignal();
			executionQueue().unlock();
		}
	}
	
	@Override
	public Deferred<V> then(Consumer<V> func) {
		executionQueue().lock();
		try {
			// Checked under the same lock as resolve, so the handler either runs here or is in the
			// list before resolve walks it, and is never lost.
			if(state.status == Status.DONE) {
				func.accept(state.value);
			} else {
				successHandlers = immutableAdd(successHandlers, func);
			}
		} finally {
			executionQueue().unlock();
		}
		return this;
	}
	
	@Override
	public Deferred<V> onFailure(Consumer<Throwable> func) {
		executionQueue().lock();
		try {
			if(state.status == Status.FAILED) {
				func.accept(state.failure);
			} else {
				failureHandlers = immutableAdd(failureHandlers, func);
			}
		} finally {
			executionQueue().unlock();
		}
		return this;
	}
	
	/**
	 * Creates a new Deferred that resolves/rejects with the result of applying the given Function
	 * as an async task to the value of this Deferred once it is done
	 * 
	 * @param func the function applied to the value of this Deferred
	 * @return a new Deferred object
	 */
	public <T> Deferred<T> pipe(final Function<V,T> func) {
		executionQueue().lock();
		Deferred<T> deferred = new Deferred<>();
		// func runs as an async task, and its value or failure is forwarded to the returned
		// Deferred.
		Consumer<V> onSuccess =  v -> {
			Deferred<T> deferred2 = executionQueue().awaitDeferred(Async.task(() -> func.apply(v)));
			deferred2.then(deferred::resolve);
			deferred2.onFailure(deferred::reject);
		};
		Consumer<Throwable> onFailure = deferred::reject;
		addPipeHandlers(onSuccess, onFailure);
		executionQueue().unlock();
		return deferred;
	}
	
	/**
	 * Creates a new Deferred using a Function that creates and returns a new Deferred value
	 * @param func the function that generates a new Deferred object
	 * @return a new Deferred object
	 */
	public <T> Deferred<T> pipeDeferred(final Function<V, Deferred<T>> func) {
		executionQueue().lock();
		Deferred<T> deferred = new Deferred<>();
		Consumer<V> onSuccess = v -> {
			Deferred<T> deferred2 = executionQueue().awaitDeferred(func.apply(v));
			deferred2.then(deferred::resolve);
			deferred2.onFailure(deferred::reject);
		};
		Consumer<Throwable> onFailure = deferred::reject;
		addPipeHandlers(onSuccess, onFailure);
		executionQueue().unlock();
		return deferred;
	}

	/**
	 * Creates a new Deferred that resolves/rejects with the result of the Future created by the given Function
	 * @param func the function that generates a new Future object when this Deferred resolves
	 * @return a new Deferred object
	 */
	public <T> Deferred<T> pipeFuture(final Function<V, Future<T>> func) {
		executionQueue().lock();
		Deferred<T> deferred = new Deferred<>();
		Consumer<V> onSuccess = v -> {
			Deferred<T> deferred2 = executionQueue().awaitFuture(func.apply(v));
			deferred2.then(deferred::resolve);
			deferred2.onFailure(deferred::reject);
		};
		Consumer<Throwable> onFailure = deferred::reject;
		addPipeHandlers(onSuccess, onFailure);
		executionQueue().unlock();
		return deferred;
	}

	/**
	 * Callers hold the ExecutionService lock. If this Deferred is already settled, the handler is
	 * submitted to the executor rather than run inline.
	 */
	private void addPipeHandlers(Consumer<V> onSuccess, Consumer<Throwable> onFailure) {
		if(state.status == Status.FAILED) {
			ExecutionService.getExecutor().submit(() -> {onFailure.accept(state.failure);});
		} else if(state.status == Status.DONE) {
			ExecutionService.getExecutor().submit(() -> {onSuccess.accept(state.value);});
		} else {
			successHandlers = immutableAdd(successHandlers, onSuccess);
			failureHandlers = immutableAdd(failureHandlers, onFailure);
		}
	}
	
	/**
	 * Returns a new list and leaves the argument unchanged.
	 */
	private <T> List<T> immutableAdd(List<T> list, T element) {
		List<T> cpy = new ArrayList<>(list);
		cpy.add(element);
		return cpy;
	}
	
}
