package org.vallelor.thenables;

import java.util.function.Consumer;

import org.vallelor.internal.ExecutionService;

public interface Thenable<V> {
	
	public static enum Status {PENDING, DONE, FAILED};
	
	/**
	 * Add a handler to this Thenable
	 * @param func the function that is executued once this Thenable is done
	 * @return the Thenable object to allow chaining
	 */
	public Thenable<V> then(Consumer<V> func);
	
	/**
	 * Add a failure handler to this Thenable
	 * @param func the function that is executued once this Thenable fails
	 * @return the Thenable object to allow chaining
	 */
	public Thenable<V> onFailure(Consumer<Throwable> func);
	
	/**
	 * Get the current Status of this Thenable
	 * @return the current status of the Thenable
	 */
	public Status getStatus();
	
	/**
	 * Interruption is printed, not rethrown, and the interrupt flag stays cleared, so a polling
	 * await loop keeps waiting.
	 */
	default void idleWait(int delay) {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deferred takes the lock of this instance around every state change and handler registration.
	 */
	default ExecutionService executionQueue() {
		return ExecutionService.getInstance();
	}
	
}
