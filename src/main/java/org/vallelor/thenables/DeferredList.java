package org.vallelor.thenables;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.vallelor.internal.ExecutionService;

/**
 * A list of Deferred objects that is itself a Thenable. then and onFailure register the handler on
 * every element, so it runs once per element.
 */
public class DeferredList<V> extends ArrayList<Deferred<V>> implements Thenable<V> {

	/**
	 * Creates a Deferred that is waiting for all deferred objects to be completed
	 * @return a Deferred awaiting all deferred objects
	 */
	public Deferred<List<V>> all() {
		return ExecutionService.getInstance().awaitDeferrds(this);
	}
	
	public Deferred<V> any() {
		return ExecutionService.getInstance().awaitAnyDeferred(this);
	}
	
	@Override
	public DeferredList<V> then(Consumer<V> func) {
		for(Deferred<V> deferred : this) {
			deferred.then(func);
		}
		return this;
	}
	
	@Override
	public DeferredList<V> onFailure(Consumer<Throwable> func) {
		for(Deferred<V> deferred : this) {
			deferred.onFailure(func);
		}
		return this;
	}
	
	/**
	 * The listStatus will be pending if any of the Deferred objects does
	 * have a pending status and failed if at least one Deferred object has a failed status.
	 */
	@Override
	public Status getStatus() {
		// Pending outranks failed: one pending element keeps the list PENDING even if another has
		// failed. An empty list reports DONE.
		boolean anyPending = false;
		boolean anyFailed = false;
		for(Deferred<?> deferred : this) {
			if(deferred.getStatus() == Status.PENDING) {
				anyPending = true;
			}
			if(deferred.getStatus() == Status.FAILED) {
				anyFailed = true;
			}
		}
		if(anyPending) {
			return Status.PENDING;
		} else if(anyFailed) {
			return Status.FAILED;
		} else {
			return Status.DONE;
		}
	}
	
	/**
	 * Awaits for all Deferred objects in the list to be completed.
	 * This blocks the current Thread and will cause busy waiting.
	 * 
	 * @return the list containing the values of all Deferred objects,
	 * or an empty optional if any Deferred failed or has no value
	 */
	public Optional<List<V>> await() {
		int delay = ExecutionService.getConfiguration().getThenableAwaitInterval();
		while(true) {
			boolean anyRemaining = false;
			for(Deferred<?> deferred : this) {
				if(deferred.getStatus() == Status.PENDING) {
					anyRemaining = true;
				}
			}
			if(!anyRemaining) {
				break;
			}
			this.idleWait(delay);
		}
		// Optional.get throws on an empty value and is caught here, so one failed or null-valued
		// element makes the whole result empty.
		Optional<List<V>> opt = null;
		try {
			List<V> lst = new ArrayList<>();
			for(Deferred<V> deferred : this) {
				lst.add(deferred.getValue().get());
			}
			opt = Optional.of(lst);
		} catch (Throwable t) {
			opt = Optional.empty();
		}
		return opt;
	}
	
}
