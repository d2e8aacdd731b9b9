package org.vallelor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vallelor.internal.ExecutionService;
import org.vallelor.thenables.Deferred;
import org.vallelor.thenables.DeferredList;
import org.vallelor.thenables.Scheduled;

/**
 * Utility class, providing static methods for asynchronous programming
 */
public class Async {
	
	/**
	 * Creates an empty Deferred object. Calling resolve on it will
	 * trigger all the attached actions
	 * @param <V> Type parameter of resolution value
	 * @return empty Deferred
	 */
	public static <V> Deferred<V> deferred(){
		// The returned Deferred settles only when something calls resolve or reject on it; no work
		// is scheduled here.
		return new Deferred<V>();
	}
	
	/**
	 * Converts a standard Future into a Deferred
	 * @param task Future to convert
	 * @return Deferred that will resolve once {@link Future#get()} returns
	 */
	public static <V> Deferred<V> deferred(Future<V> task) {
		// The Future is not blocked on. The control loop polls isDone, then resolves or rejects
		// the Deferred from a pool worker.
		return executionQueue().awaitFuture(task);
	}
	
	/**
	 * Converts a collection of Futures into an aggregating Deferred
	 * @param tasks Futures to convert
	 * @return Deferred that will resolve once every {@link Future} is resolved
	 */
	public static <V> DeferredList<V> deferred(Collection<Future<V>> tasks){
		DeferredList<V> lst = new DeferredList<V>();
		for (Future<V> future : tasks) {
			// Each Future gets its own await entry. The list only collects them, so an empty
			// collection yields an empty DeferredList.
			lst.add(executionQueue().awaitFuture(future));
		}
		return lst;
	}
	
	/**
	 * Converts a collection of Futures into an aggregating Deferred
	 * @param tasks Futures to convert
	 * @return Deferred that will resolve once every {@link Future} is resolved
	 */
	@SafeVarargs
	public static <V> DeferredList<V> deferred(Future<V> ... tasks){
		return deferred(Arrays.asList(tasks));
	}
	
	/**
	 * Schedules given task asynchronously in a round-robin pool.
	 * @param task Task to execute
	 * @return Deffered resolved once the task is completed
	 */
	public static <V> Deferred<V> task(AsyncTask<V> task){
		return executionQueue().spawnTask(task);
	}
	
	/**
	 * Schedules given tasks asynchronously in a round-robin pool.
	 * See {@link #task(AsyncTask)}
	 * @param tasks Tasks to execute
	 * @return Deferred resolved once every task is completed
	 */
	@SafeVarargs
	public static <V> DeferredList<V> tasks(AsyncTask<V> ... tasks){
		return tasks(Arrays.asList(tasks));
	}
	
	/**
	 * Schedules given tasks asynchronously in a round-robin pool.
	 * See {@link #task(AsyncTask)}
	 * @param tasks Tasks to execute
	 * @return Deferred resolved once every task is completed
	 */
	public static <V> DeferredList<V> tasks(Collection<AsyncTask<V>> tasks){
		DeferredList<V> list = new DeferredList<V>();
		for (AsyncTask<V> t : tasks) {
			// Each task is submitted as soon as it is visited, so earlier tasks may already run
			// before later ones are queued.
			list.add(Async.task(t));
		}
		return list;
	}
	
	/**
	 * Schedules given dispatcher function on every element from collection.
	 * See {@link #task(AsyncTask)}
	 * @param elements Collection to process
	 * @param dispatcher Function to be applied on every collection element
	 * @return Deferred resolved once every dispatcher application is completed
	 */
	public static <V,T> DeferredList<T> tasks(Collection<V> elements, Function<V,T> dispatcher){
		DeferredList<T> list = new DeferredList<T>();
		for (V element : elements) {
			// The lambda captures this iteration's element, so the dispatcher runs exactly once
			// per element on the pool.
			list.add(task(() -> dispatcher.apply(element)));
		}
		return list;
	}
	
	/**
	 * Executes given task in a separate Thread
	 * @param task Task to execute
	 * @return Deferred resolved once the task is completed
	 */
	public static <V> Deferred<V> thread(AsyncTask<V> task){
		// Every call starts a new thread outside the pool, with no limit on how many run at once.
		return executionQueue().spawnThread(task);
	}
	
	/**
	 * Executes given tasks each in its own Thread
	 * See {@link #thread(AsyncTask)}
	 * @param tasks Tasks to execute
	 * @return Deferred resolved once every task is completed
	 */
	@SafeVarargs
	public static <V> DeferredList<V> threads(AsyncTask<V> ... tasks){
		return threads(Arrays.asList(tasks));
	}
	
	/**
	 * Executes given tasks each in its own Thread
	 * See {@link #thread(AsyncTask)}
	 * @param tasks Tasks to execute
	 * @return Deferred resolved once every task is completed
	 */
	public static <V> DeferredList<V> threads(Collection<AsyncTask<V>> tasks){
		DeferredList<V> list = new DeferredList<V>();
		for (AsyncTask<V> task : tasks) {
			list.add(thread(task));
		}
		return list;
	}
	
	/**
	 * Executes given dispatcher function on every element from collection.
	 * See {@link #thread(AsyncTask)}
	 * @param elements Collection to process
	 * @param dispatcher Function to be applied on every collection element
	 * @return Deferred list resolved once every dispatcher application is completed
	 */
	public static <V,T> DeferredList<T> threads(Collection<V> elements, Function<V,T> dispatcher){
		DeferredList<T> list = new DeferredList<T>();
		for (V element : elements) {
			// One new thread per element. A large collection means as many threads.
			list.add(thread(() -> dispatcher.apply(element)));
		}
		return list;
	}
	
	/**
	 * Creates single DeferredList out of multiple Deferred objects.
	 * DeferredLists will be automatically resolved when every inner
	 * Deferred resolves.
	 * @param deferrds Deferred objects to convert
	 * @return DeferredList resolved once every Deferred passed is resolved
	 */
	@SafeVarargs
	public static <V> DeferredList<V> all(Deferred<V> ... deferrds){
		DeferredList<V> list = new DeferredList<V>();
		// Nothing is scheduled here. The list only holds the given Deferreds in argument order.
		Collections.addAll(list, deferrds);
		return list;
	}
	
	/**
	 * Delays execution of given task
	 * 
	 * @param d Duration of the delay
	 * @param task Task to schedule
	 * @return Scheduled object that can be used to get the task result
	 */
	public static <V> Scheduled<V> delay(Duration d, AsyncTask<V> task){
		Scheduled<V> sched = Scheduled.single(d, task);
		// Registration adds the item to the control loop's due-time queue and wakes an idle loop.
		// The task runs on a pool worker after its due time has passed.
		executionQueue().schedule(sched);
		return sched;
	}
	
	/**
	 * Repeats given task using provided interval.
	 * Read carefully Scheduled resolution rules.
	 * 
	 * @param ival Interval to use
	 * @param task Task to repeat
	 * @return Scheduled object that can be used to listen for task execution 
	 */
	public static <V> Scheduled<V> repeat(Duration ival, AsyncTask<V> task){
		// The control loop re-queues a repeated item after every firing, so it never stops on its
		// own.
		Scheduled<V> sched = Scheduled.repeated(ival, task);
		executionQueue().schedule(sched);
		return sched;
	}
	
	/**
	 * Invokes given task using provided interval as long as the condition is met.
	 * Read carefully Scheduled resolution rules
	 * 
	 * @param ival Interval to use
	 * @param pred Predicate that must be met by a result to run the task again
	 * @param task Task to repeat
	 * @return Scheduled object that can be used to listen for task execution
	 */
	public static <V> Scheduled<V> condition(Duration ival, Predicate<V> pred, AsyncTask<V> task){
		// Scheduled.condition takes the predicate first. The next run is queued only after the
		// current run's result passes pred.
		Scheduled<V> sched = Scheduled.condition(pred, ival, task);
		executionQueue().schedule(sched);
		return sched;
	}
	
	/**
	 * Returns Scheduled object that will be resolved each time
	 * Queue.peek will be non-null
	 * 
	 * @param q Queue
	 * @return Scheduled object that will resolve once the queue has new elements
	 */
	public static <V> Scheduled<V> queue(Queue<V> q){
		// Each firing drains every element present at that moment, and each element becomes its
		// own result.
		Scheduled<V> sched = Scheduled.queue(q);
		executionQueue().schedule(sched);
		return sched;
	}
	
	/**
	 * All calls share the single ExecutionService, which is created on first use.
	 */
	private static ExecutionService executionQueue(){
		return ExecutionService.getInstance();
	}
}
