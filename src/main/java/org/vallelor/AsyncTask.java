package org.vallelor;

/**
 * Utility functional interface that represents
 * a task. Does not require two functional interfaces
 * (callable and runnable), unifying the interface
 */
public interface AsyncTask<V> {
	
	/**
	 * Declaring Throwable lets any failure, checked or not, become a rejection of the task's
	 * Deferred.
	 */
	public V execute() throws Throwable;

}
