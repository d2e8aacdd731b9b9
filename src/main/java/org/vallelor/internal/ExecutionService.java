/*
 * Process-wide singleton that runs user tasks on a PartitionExecutor, awaits Futures and Deferred
 * groups, and fires Scheduled entries. A daemon control loop repeatedly takes executionLock, fires
 * every due Scheduled from a queue ordered by due time, checks the pending awaitables and settles
 * the Deferreds of finished ones by submitting the resolve or reject to the executor. Callers add
 * work under the same lock and then call sendWakeSignal, because the loop parks on
 * pendingTasksCondition after a configured idle period. Replacing the configuration first drains
 * the current executor and loop.
 */
package org.vallelor.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.vallelor.AsyncTask;
import org.vallelor.thenables.Deferred;
import org.vallelor.thenables.Scheduled;
import org.vallelor.thenables.Thenable;

/**
 * Gateway between the user and the internal thread pool
 * Used when spawn* methods are called
 */
public class ExecutionService {
	/**
	 * Every awaitable
	 */
	private volatile LinkedList<AwaitableItem> awaitables;
	/**
	 * Used to put the control loop to sleep while idle
	 */
	private Lock awaitingLock;
	/**
	 * Used to wake the control loop up
	 */
	private Condition pendingTasksCondition;
	/**
	 * Used to ensure that awaitable state is not manipulated concurrently
	 */
	private CASReentrantLock executionLock;
	/**
	 * Dispatcher of user requests
	 */
	private PartitionExecutor executor;
	/**
	 * Poor man's actor, checks active thenables and schedules action
	 */
	private InternalControlEventLoop controlLoop;
	/**
	 * For profiling purposes
	 */
	private long finishedTasks;
	/**
	 * Configuration
	 */
	private volatile ExecutionConfiguration configuration = new ExecutionConfiguration();
	
	/**
	 * Head is the entry with the earliest due time, per the comparator set in the constructor, and
	 * it is touched under executionLock.
	 */
	private PriorityQueue<Scheduled<?>> scheduled;
	
	
	/**
	 * The JVM builds INSTANCE only on the first getInstance call, when this holder class is
	 * initialised.
	 */
	private static final class ExecutionQueueHolder{
		public static final ExecutionService INSTANCE = new ExecutionService();
	}
	
	/**
	 * One awaited item: either a Future with an empty deferred list, or no Future and a collection
	 * of Deferreds. In anyMode the first settled source decides the outcome, otherwise all sources
	 * must settle. pendingResolution marks items found ready in the current pass.
	 */
	private class AwaitableItem{
		Deferred<Object> associatedDeferred;
		Future<Object> awaitingFuture;
		Collection<Deferred<Object>> awaitingDeferrds;
		boolean anyMode;
		boolean pendingResolution;
		private AwaitableItem(Deferred<Object> dfd,Future<Object> future, Collection<Deferred<Object>> deferreds, boolean isAny) {
			this.associatedDeferred = dfd;
			this.awaitingFuture = future;
			this.awaitingDeferrds = deferreds;
			this.anyMode = isAny;
			pendingResolution = false;
		}
	}
	
	private class InternalControlEventLoop extends Thread{
		public volatile boolean shouldStop = false;
		public volatile long lastActivityTimestamp;
		/**
		 * Converted from milliseconds, so the default 200 gives 200_000_000 ns. It is read once
		 * when the loop is built, so a new value takes effect only through configure, which builds
		 * a new loop.
		 */
		public final long awakeInterval = configuration.getControlAwakeDelay() * 1_000_000L;
		public volatile boolean alreadySentWake = false;
		@Override
		public void run() {
			lastActivityTimestamp = System.nanoTime();
			// After shutdown sets shouldStop, the loop keeps running until every awaitable has
			// been settled and removed.
			while(!shouldStop || !awaitables.isEmpty()) {
				lock();//lock until all if's is done, allowing threads to sumbit jobs in between
					// The timestamp is refreshed whenever anything is queued, so the loop only
					// parks after a full awakeInterval with both queues empty.
					if(!scheduled.isEmpty() || !awaitables.isEmpty())
						lastActivityTimestamp = System.nanoTime();
					fireDueScheduled();
					int done = checkDoneThenables();
					if(done > 0) {
						resolveDeferrds();
					}
				unlock();
					// Waiting on the condition is skipped if a wake was sent since the last wait,
					// so a signal issued before the loop reaches await is not lost. The flag is
					// checked and cleared under the same lock that sendWakeSignal uses.
					if(lastActivityTimestamp + awakeInterval < System.nanoTime()) {
						try {
							ExecutionService.this.awaitingLock.lock();
								if(!alreadySentWake) pendingTasksCondition.await();
								alreadySentWake = false;
							ExecutionService.this.awaitingLock.unlock();	
						}catch(InterruptedException ex) {
							//await reacquires the lock before throwing
							ExecutionService.this.awaitingLock.unlock();
							// An interrupt, as sent by shutdown, ends the loop even if awaitables
							// remain.
							break;
						}
					}
				}
			}

			/**
			 * Marks and counts items that may be settleable: a done Future, an all-mode item with
			 * no Deferreds, or any item with at least one settled Deferred. For all-mode items
			 * this is only a hint, and resolveDeferrds checks that every Deferred has settled.
			 */
			private int checkDoneThenables() {
				int count = 0;
				for (LinkedList.Node<AwaitableItem> node : awaitables) {
					AwaitableItem awaitable = node.value;
					if(awaitable.awaitingFuture != null && awaitable.awaitingFuture.isDone()) {
						count++;
						awaitable.pendingResolution = true;
					}else if(!awaitable.anyMode && awaitable.awaitingDeferrds.isEmpty()) {//all of none is done at once
						count++;
						awaitable.pendingResolution = true;
					}else {
						for (Deferred<?> ai : awaitable.awaitingDeferrds) {
							if(ai.getStatus() != Thenable.Status.PENDING) {
								count++;
								awaitable.pendingResolution = true;
								break;
							}
						}
					}
				}
				return count;
			}
			
			/**
			 * Nodes are removed while iterating, which works because an unlinked node keeps its
			 * own next pointer, so the iterator can still step past it.
			 */
			private void resolveDeferrds() {
				for (LinkedList.Node<AwaitableItem> node : awaitables) {
					AwaitableItem awaitable = node.value;
					if(awaitable.pendingResolution) {
						if(awaitable.anyMode) {//any
							Object result = null;
							Throwable exception = null;
							boolean found = false;
							try {
								Future<?> future = awaitable.awaitingFuture;
								// The first non-pending Deferred in iteration order wins: DONE
								// gives its value, or null if absent, and any other status gives
								// its failure.
								if(future == null) {//no futures, ok to search deferrds
									for(Deferred<?> deferred : awaitable.awaitingDeferrds) {
										if(deferred.getStatus() != Thenable.Status.PENDING) {
											if(deferred.getStatus() == Thenable.Status.DONE) {//a deferred has resolved, make it a result
												result = deferred.getValue().orElse(null);
											}else {
												exception = deferred.getFailure().get();
											}
											found = true;
											break;
										}
									}
								}else {//there is only one future
									try {
										// The Future was seen as done, so get returns without
										// waiting. Any exception it throws, such as an
										// ExecutionException, becomes the rejection.
										result = future.get();
										found = true;
									}catch(Throwable t) {
										exception = t;
										found = true;
									}
								}
							}finally {
								Throwable e = exception;
								Object r = result;
								// Values are copied into effectively final locals for the lambdas,
								// and the resolve or reject runs on an executor worker, not on the
								// control loop thread.
								if(found) {
									if(exception != null) {
										executor.submit(() -> awaitable.associatedDeferred.reject(e));
									}else {
										executor.submit(() -> awaitable.associatedDeferred.resolve(r));
									}
									awaitables.remove(node);
								}
							}
							
						}else {//all
							// Values are gathered in iteration order and failures are attached as
							// suppressed to one aggregate Throwable. For example, three Deferreds
							// with one failed reject with one suppressed cause, and three done
							// resolve with a three-element list.
							if(awaitable.awaitingDeferrds.stream().allMatch(d -> d.getStatus() != Thenable.Status.PENDING)) {
								Throwable exception = new Throwable("Aggregate exception");
								List<Object> results = new ArrayList<Object>();
								for (Deferred<?> deferred : awaitable.awaitingDeferrds) {
									if(deferred.getStatus() == Thenable.Status.DONE) {
										results.add(deferred.getValue().orElse(null));
									}else {
										exception.addSuppressed(deferred.getFailure().get());
									}
								}
								if(exception.getSuppressed().length > 0) {//at least one deferred has failed
									executor.submit(() -> awaitable.associatedDeferred.reject(exception));
								}else {
									executor.submit(() -> awaitable.associatedDeferred.resolve(results));
								}
								awaitables.remove(node);
							}
						}
					}
				}
			}
			
			private void fireDueScheduled() {
				// Drains every entry whose due time has already passed, in due-time order.
				while(scheduled.peek() != null && scheduled.peek().getDueTime() < System.nanoTime()) {
					Scheduled<?> sched = scheduled.poll();
					switch (sched.getMode()) {
					case SINGLE:
						submitScheduled(sched, sched.getTask());
						break;
					case REPEATED:
						submitScheduled(sched, sched.getTask());
						// A repeated entry is re-queued immediately with a new due time,
						// regardless of how its run ends.
						sched.updateTimestamp();
						scheduled.add(sched);
						break;
					case CONDITION:
						Deferred<?> deferred = submitScheduled(sched, sched.getTask());
						// A condition entry is re-queued only from the completion callback, when
						// the predicate accepts the result, and the loop is woken so the new due
						// time is noticed.
						deferred.then(o -> {
							Predicate pred = sched.getCondition().get();
							if(pred.test(o)) {
								ExecutionService.this.sendWakeSignal();
								sched.updateTimestamp();
								scheduled.add(sched);
							}
						});
						break;
					case QUEUE:
						ExecutionService.this.sendWakeSignal();
						Queue q = sched.getQueue().get();
						// Each queued element becomes its own run whose result is that element.
						// The entry is then re-queued to poll the queue again later.
						while(q.peek() != null) {
							Object val = q.poll();
							submitScheduled(sched, () -> val);
						}
						sched.updateTimestamp();
						scheduled.add(sched);
						break;
					}
					
				}
				//should be inside a lock
			}
			
			/**
			 * Each run gets a fresh Deferred, which is attached to the Scheduled before the task
			 * is submitted.
			 */
			private Deferred<?> submitScheduled(Scheduled sched, AsyncTask task){
				Deferred deferred = new Deferred<>();
				sched.attach(deferred);
				executor.submit(createRunnable(deferred, task));
				return deferred;
			}
	}
	
	/**
	 * The queues and locks are created before configure starts the control loop, which reads them
	 * at once.
	 */
	private ExecutionService() {
		awaitables = new LinkedList<AwaitableItem>();
		awaitingLock = new ReentrantLock();
		pendingTasksCondition = awaitingLock.newCondition();
		scheduled = new PriorityQueue<Scheduled<?>>((a,b) -> Long.compare(a.getDueTime(), b.getDueTime()));
		executionLock = new CASReentrantLock();
		configure(configuration);
	}

	private void configure(ExecutionConfiguration config) {
		configuration = config;
		// On reconfiguration, the old executor and loop are drained and stopped before being
		// replaced. During construction the executor is still null, so this step is skipped.
		if(executor != null) {
			shutdown();
		}
		// Workers are named "Async Worker 1", "Async Worker 2" and so on. The worker delay is
		// converted from milliseconds, so the default 2000 becomes 2_000_000_000 ns.
		executor = new PartitionExecutor(config.getParallelism(), new ThreadFactory() {
			private int ind = 1;
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("Async Worker " + (ind++));
				return t;
			}
		}, config.getWorkerAwakeDelay() * 1_000_000L);
		finishedTasks = 0;
		controlLoop = new InternalControlEventLoop();
		// As a daemon, the control loop does not keep the JVM alive.
		controlLoop.setDaemon(true);
		controlLoop.setName("Async Control Loop");
		controlLoop.start();
	}
	
	public static PartitionExecutor getExecutor() {
		return getInstance().executor;
	}
	
	public static void setConfiguration(ExecutionConfiguration config) {
		getInstance().configure(config);
	}
	
	public static ExecutionConfiguration getConfiguration() {
		return getInstance().configuration;
	}
	
	public static ExecutionService getInstance() {
		return ExecutionQueueHolder.INSTANCE;
	}
	
	/**
	 * Polls until no awaitables remain, sleeping the configured interval (default 10 ms) between
	 * checks. It then waits up to 7 minutes for busy workers, stops the executor, and ends the
	 * control loop by flag plus interrupt before joining it.
	 */
	public static void shutdown() {
		while(!getInstance().awaitables.isEmpty()) {
			try {
				Thread.sleep(getConfiguration().getThenableAwaitInterval());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		getInstance().executor.awaitBusy(7, TimeUnit.MINUTES);
		getInstance().executor.shutdown();
		getInstance().controlLoop.shouldStop = true;
		getInstance().controlLoop.interrupt();
		try {
			getInstance().controlLoop.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
	
	public static long getFinishedTasks() {
		// Counts every run started through createRunnable, failed ones included, and is reset to
		// zero by configure.
		return getInstance().finishedTasks;
	}
	
	
	
	public <V> Deferred<V> spawnTask(AsyncTask<V> task) {
		Deferred<V> deferred = new Deferred<>();
		executor.submit(createRunnable(deferred, task));
		return deferred;
	}
	
	public <V> Deferred<V> spawnThread(AsyncTask<V> task){
		Deferred<V> deferred = new Deferred<V>();
		// Uses a new unpooled thread for each call.
		new Thread(createRunnable(deferred, task)).start();
		return deferred;
	}
	
	/**
	 * managedBlock calls block until it returns true, and block runs the task on the calling
	 * thread, so the Deferred is normally already settled when returned. A false isReleasable
	 * means block is always invoked.
	 */
	public <V> Deferred<V> spawnBlocker(AsyncTask<V> task){
		final Deferred<V> deferred = new Deferred<V>();
		ForkJoinPool.ManagedBlocker blocker = new ForkJoinPool.ManagedBlocker() {
			@Override
			public boolean block() throws InterruptedException {
				createRunnable(deferred, task).run();
				return true;
			}
			@Override
			public boolean isReleasable() {//we always need to create a new thread, this task is dedicated to block the thread
				return false;
			}
		};
		
		try {
			ForkJoinPool.managedBlock(blocker);
		} catch (InterruptedException e) {
			deferred.reject(e);
		}
		return deferred;
	}
	
	public <V> void schedule(Scheduled<V> sched) {
		lock();
			// Adding under the lock keeps the control loop from polling the queue mid-update.
			scheduled.add(sched);
			sendWakeSignal();
		unlock();
	}
	
	public <V> Deferred<V> awaitFuture(Future<V> future){
		// A Future is always awaited in any mode, so it settles with that Future's single outcome.
		return await(future, true, true);
	}
	
	public <V> Deferred<V> awaitDeferred(Deferred<V> deferred){
		return await(Collections.singletonList(deferred), false, true);
	}
	
	public <V> Deferred<List<V>> awaitDeferrds(Collection<Deferred<V>> deferrds){
		// All-mode, so the result is a List of every value.
		return await(deferrds, false, false);
	}
	
	public <V> Deferred<V> awaitAnyDeferred(Collection<Deferred<V>> deferrds){
		return await(deferrds, false, true);
	}
	
	public void lock() {
		executionLock.lock();
	}
	
	public void unlock() {
		executionLock.unlock();
	}
	
	public void sendWakeSignal() {
		// Signals only when the loop has been idle longer than awakeInterval and may be parked. A
		// busy loop picks up new work on its next pass anyway.
		if(controlLoop.lastActivityTimestamp + controlLoop.awakeInterval < System.nanoTime()) {
			awaitingLock.lock();
				pendingTasksCondition.signal();
				controlLoop.alreadySentWake = true;
			awaitingLock.unlock();
		}
	}
	
	private <T,V> Deferred<V> await(T o, boolean isFuture, boolean isAny){
		Deferred deferred = new Deferred<>();
		AwaitableItem item;
		if(isFuture) {
			// A Future item gets an empty deferred list, so checks over the collection find
			// nothing to iterate.
			item = new ExecutionService.AwaitableItem(deferred, (Future<Object>) o, new ArrayList<Deferred<Object>>(), isAny);
		}else {
			item = new ExecutionService.AwaitableItem(deferred, null, (Collection<Deferred<Object>>) o, isAny);
		}
		lock();
			// The item is linked under the lock, so the control loop never walks a half-linked
			// list.
			awaitables.add(item);//available for concurrent access for poller
			//it's added though the lock, so finding it is safe
			sendWakeSignal();
		unlock();
		return deferred;
	}
	
	private <V> Runnable createRunnable(Deferred<V> deferred, AsyncTask<V> task) {
		return () -> {
			try {
				V value = task.execute();
				deferred.resolve(value);
			} catch (Throwable t) {
				deferred.reject(t);
			} finally {
				finishedTasks++;
			}
		};
	}
	
	/**
	 * Busy-spins on System.nanoTime until the given number of nanoseconds has passed.
	 */
	private void waitNanoseconds(int nanos) {
		long start = System.nanoTime();
		while(start + nanos >= System.nanoTime());
	}
}
