/*
 * Mutable holder of the tuning values read by ExecutionService. The service converts the control
 * and worker delays from milliseconds to nanoseconds, passes parallelism to its PartitionExecutor
 * and uses the await interval as the poll period in shutdown. Each setter changes this object and
 * then returns a separate copy of it.
 */
package org.vallelor.internal;

public class ExecutionConfiguration {
	/**
	 * Defaults to the processor count and becomes the partition count of the worker executor.
	 */
	private int parallelism = Runtime.getRuntime().availableProcessors();
	private int idleControlAwakeDelay = 200;//milliseconds
	private int idleWorkerDelay = 2000;//milliseconds
	private int thenableAwaitSleepInterval = 10;//milliseconds
	private int scheduledQueuePollDelay = 1;
	
	public int getParallelism() {
		return parallelism;
	}
	public ExecutionConfiguration setParallelism(int parallelism) {
		this.parallelism = parallelism;
		// The returned copy no longer tracks later changes to this object, so a chained setter
		// call changes only the copy returned by the previous one.
		return clone();
	}
	
	public int getQueuePollDelay() {
		return scheduledQueuePollDelay;
	}
	public ExecutionConfiguration setQueuePollDelay(int scheduledQueuePollDelay) {
		this.scheduledQueuePollDelay = scheduledQueuePollDelay;
		return clone();
	}
	
	public int getControlAwakeDelay() {
		return idleControlAwakeDelay;
	}
	public ExecutionConfiguration setControlAwakeDelay(int idleControlAwakeDelay) {
		this.idleControlAwakeDelay = idleControlAwakeDelay;
		return clone();
	}
	
	public int getWorkerAwakeDelay() {
		return idleWorkerDelay;
	}
	public ExecutionConfiguration setWorkerAwakeDelay(int idleWorkerDelay) {
		this.idleWorkerDelay = idleWorkerDelay;
		return clone();
	}
	
	public int getThenableAwaitInterval() {
		return this.thenableAwaitSleepInterval;
	}
	
	public ExecutionConfiguration setThenableAwaitInterval(int thenableAwaitSleepInterval) {
		this.thenableAwaitSleepInterval = thenableAwaitSleepInterval;
		return clone();
	}
	
	/**
	 * Builds a fresh instance field by field rather than calling Object.clone, and copies all five
	 * settings.
	 */
	protected ExecutionConfiguration clone() {
		ExecutionConfiguration c = new ExecutionConfiguration();
		c.thenableAwaitSleepInterval = thenableAwaitSleepInterval;
		c.idleControlAwakeDelay = idleControlAwakeDelay;
		c.idleWorkerDelay = idleWorkerDelay;
		c.parallelism = parallelism;
		c.scheduledQueuePollDelay = scheduledQueuePollDelay;
		return c;
	}
	
}
