package org.vallelor.thenables;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.vallelor.AsyncTask;
import org.vallelor.internal.ExecutionService;

/**
 * Describes when an AsyncTask should run. It never settles, so getStatus is always PENDING, and
 * its handlers reach a Deferred only through attach.
 */
public class Scheduled<V> implements Thenable<V> {
	
	public static enum Mode {SINGLE, REPEATED, CONDITION, QUEUE};
	
	private Mode mode;
	/**
	 * A System.nanoTime value, so it is meaningful only when compared with other nanoTime
	 * readings. The due time is timestamp + delay, for example 500_000_000 ns after it for a 500
	 * ms delay.
	 */
	private long timestamp;
	private Duration delay;
	private Predicate<V> condition;
	private Queue<V> queue;
	private AsyncTask<V> task;
	
	private List<Consumer<V>> successHandlers;
	private List<Consumer<Throwable>> failureHandlers;
	
	private Scheduled(Mode m, Duration del, Predicate<V> cond, Queue<V> q, AsyncTask<V> t) {
		this.timestamp = System.nanoTime();
		this.delay = del;
		this.condition = cond;
		this.queue = q;
		this.mode = m;
		this.task = t;
		this.successHandlers = new ArrayList<>();
		this.failureHandlers = new ArrayList<>();
	}
	
	public Optional<Predicate<V>> getCondition() {
		return Optional.ofNullable(condition);
	}
	
	public Optional<Queue<V>> getQueue() {
		return Optional.ofNullable(queue);
	}
	
	public Mode getMode() {
		return mode;
	}
	
	public long getDueTime() {
		return timestamp + delay.toNanos();
	}
	
	public AsyncTask<V> getTask() {
		return task;
	}
	
	public void updateTimestamp() {
		// The extra nanosecond puts the next due time strictly after now, even for a zero delay.
		timestamp = System.nanoTime() + 1;
	}
	
	@Override
	public synchronized Thenable<V> then(Consumer<V> func) {
		successHandlers.add(func);
		return this;
	}

	@Override
	public synchronized Thenable<V> onFailure(Consumer<Throwable> func) {
		failureHandlers.add(func);
		return this;
	}

	@Override
	public synchronized Status getStatus() {
		return Status.PENDING;
	}
	
	/**
	 * Copies only the handlers registered so far; handlers added later are not passed on. If the
	 * Deferred is already settled, it runs them at once.
	 */
	public synchronized void attach(Deferred<V> deferred) {
		successHandlers.forEach(deferred::then);
		failureHandlers.forEach(deferred::onFailure);
	}
	
	/**
	 * Create wrapper for a single execution of an AsyncTask after a given Duration
	 * 
	 * @param del the delay after which the AsyncTask is executed
	 * @param task the task that is executed once after the delay
	 * @return a Scheduled wrapper for the AsyncTask
	 */
	public static <V> Scheduled<V> single(Duration del, AsyncTask<V> task) {
		return new Scheduled<V>(Mode.SINGLE, del, null, null, task);
	}
	
	/**
	 * Create wrapper for repeated execution of an AsyncTask after a given interval Duration
	 * 
	 * @param interval the interval after which the AsyncTask is executed
	 * @param task the task that is executed repetidly after the interval duration
	 * @return a Scheduled wrapper for the AsyncTask
	 */
	public static <V> Scheduled<V> repeated(Duration interval, AsyncTask<V> task) {
		return new Scheduled<V>(Mode.REPEATED, interval, null, null, task);
	}
	
	/**
	 * Create wrapper for repeated execution of an AsyncTask after a given interval Duration coupled with a condition
	 * that needs to be met for the task to be executed.
	 * 
	 * @param cond the condition the needs to be met to execute the task
	 * @param del the delay after which the AsyncTask is executed once the condition is met
	 * @param task the task that is executed repetidly after the interval duration
	 * @return a Scheduled wrapper for the AsyncTask associated with this condition
	 */
	public static <V> Scheduled<V> condition(Predicate<V> cond, Duration del, AsyncTask<V> task) {
		return new Scheduled<V>(Mode.CONDITION, del, cond, null, task);
	}
	
	/**
	 * Create Scheduled for an existing queue.
	 * 
	 * @param q the queue for which this Scheduled should regularyl check for new Items
	 * @return a new Scheduled object to regularly check the given queue for new Items
	 */
	public static <V> Scheduled<V> queue(Queue<V> q) {
		// QUEUE mode has no task. The poll delay is read from configuration once, as milliseconds,
		// when the object is created.
		return new Scheduled<V>(Mode.QUEUE, Duration.ofMillis(ExecutionService.getConfiguration().getQueuePollDelay()), null, q, null);
	}
	
}
