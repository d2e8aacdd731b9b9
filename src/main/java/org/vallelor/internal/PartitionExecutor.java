/*
 * Runs submitted Callables and Runnables on a fixed number of worker threads, each owning one
 * bucket made of a lock-free queue, a lock and a condition. Submissions go round robin over the
 * buckets by the running submission count. A worker drains its own queue, then every queue. When
 * both passes run nothing, it waits on its bucket's condition until signalled or until the
 * keep-alive ends, then exits and frees its bucket for a later respawn. Two counters let awaitBusy
 * poll until every submitted task has run.
 */
package org.vallelor.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PartitionExecutor {
	
	private final ThreadFactory factory;
	private final int threadNumber;
	/**
	 * These three arrays are indexed by bucket and all have length BUCKETS.
	 */
	private final ConcurrentLinkedQueue<Task>[] queues;
	private final Lock[] locks;
	private final Condition[] conditions;
	private final List<Thread> workers;
	/**
	 * Kept volatile so the unlocked check in submitTaskFuture sees workers that have exited; in
	 * this class it is changed only under the workers monitor.
	 */
	private volatile int activeThreads;
	private final boolean[] staffedBuckets;
	
	private final int BUCKETS;
	
	/**
	 * Incremented once per submission and also used to pick the bucket; finishedCount counts every
	 * run task, including stolen ones, so equal values mean idle.
	 */
	private final AtomicInteger taskCount;
	private final AtomicInteger finishedCount;
	
	/**
	 * Nanoseconds, as passed to awaitNanos; the default constructor's 2_000_000_000 is two
	 * seconds.
	 */
	private final long KEEP_ALIVE_TIME;
	
	private class Worker implements Runnable {
		
		private final ConcurrentLinkedQueue<Task> queue;
		private final Lock lock;
		private final Condition condition;
		private final int bucket;
		
		public Worker(int qOffset) {
			this.bucket = qOffset;
			this.queue = queues[qOffset];
			this.lock = locks[qOffset];
			this.condition = conditions[qOffset];
		}

		@Override
		public void run() {
			while(true) {
				boolean anyTasksExecuted = executePendingTasks();
				boolean anyTasksStolen = tryStealTasks();
				if(!anyTasksExecuted && !anyTasksStolen) {
					boolean cont = waitForTasks();
					if(!cont) {
						// Done under the same monitor that spawnDeficientWorkers holds, so a
						// respawned worker can reclaim this bucket.
						synchronized (workers) {
							workers.remove(Thread.currentThread());
							staffedBuckets[bucket] = false;
							activeThreads--;
						}
						return;
					}
				}
			}
		}
		
		private boolean executePendingTasks() {
			boolean anyDone = false;
			Task t = queue.poll();
			while(t != null) {
				t.run();
				finishedCount.incrementAndGet();
				t = queue.poll();
				anyDone = true;
			}
			return anyDone;
		}
		
		/**
		 * The emptiness check and the wait run under the bucket lock that submitTaskFuture holds
		 * while offering and signalling, so a task added in between still wakes this worker.
		 * Returns false on interrupt, as sent by shutdown, or when awaitNanos reports time left
		 * below zero.
		 */
		private boolean waitForTasks() {
			lock.lock();
			if(queue.peek() == null) {
				try {
					long nanosLeft = condition.awaitNanos(KEEP_ALIVE_TIME);
					if(nanosLeft < 0) {
						lock.unlock();
						return false;
					}
				} catch (InterruptedException e) {
					lock.unlock();
					return false;
				}
			}
			lock.unlock();
			return true;
		}
		
		/**
		 * Polls every bucket, its own included, so an idle worker helps drain busy ones;
		 * ConcurrentLinkedQueue.poll hands each task to one caller only.
		 */
		private boolean tryStealTasks() {
			boolean stolen = false;
			for(int i=0; i<BUCKETS; i++) {
				if(!queues[i].isEmpty()) {
					Task t = queues[i].poll();
					while(t != null) {
						t.run();
						finishedCount.incrementAndGet();
						t = queues[i].poll();
						stolen = true;
					}
				}
			}
			return stolen;
		}
		
	}
	
	
	/**
	 * Future whose run stores either the result or an ExecutionException before setting finished.
	 * A task cancelled before it runs completes with a "Canceled" exception and never calls its
	 * callable.
	 */
	private static final class Task<V> implements RunnableFuture<V> {

		public volatile boolean finished;
		public volatile boolean canceled;
		public volatile V result;
		public volatile ExecutionException exception;
		
		private final Callable<V> callable;
		private final Object doneCondition;
		
		public Task(Callable<V> c) {
			this.callable = c;
			this.finished = false;
			this.canceled = false;
			this.doneCondition = new Object();
		}
		
		@Override
		public void run() {
			try {
				if(!canceled) {
					result = callable.call();
				} else {
					exception = new ExecutionException("Canceled", null);
				}
			} catch (ExecutionException e) {
				exception = e;
			} catch (Throwable e) {
				exception = new ExecutionException(e);
			}
			// Set before taking the monitor, while get checks it inside the monitor. A waiter
			// therefore either sees true or is already waiting when notifyAll runs.
			finished = true;
			synchronized (doneCondition) {
				doneCondition.notifyAll();
			}
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			canceled = true;
			return false;
		}

		@Override
		public boolean isCancelled() {
			return canceled;
		}

		@Override
		public boolean isDone() {
			return finished;
		}

		@Override
		public V get() throws InterruptedException, ExecutionException {
			synchronized (doneCondition) {
				if(!finished) {
					doneCondition.wait();
				}
			}
			if(exception != null) {
				throw exception;
			}
			return result;
		}

		@Override
		public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			synchronized (doneCondition) {
				if(!finished) {
					// Object.wait takes milliseconds; 0 would mean waiting forever
					doneCondition.wait(Math.max(1L, unit.toMillis(timeout)));
				}
			}
			if(!finished) {
				throw new TimeoutException();
			}
			if(exception != null) {
				throw exception;
			}
			return result;
		}
		
	}
	
	
	public PartitionExecutor() {
		// One thread per available processor, with a two-second keep-alive.
		this(Runtime.getRuntime().availableProcessors(), Executors.defaultThreadFactory(), 2_000_000_000L);
	}
	
	public PartitionExecutor(int threads, ThreadFactory fact, long keepAlive) {
		this.factory = fact;
		this.threadNumber = threads;
		this.BUCKETS = threadNumber;
		queues = new ConcurrentLinkedQueue[BUCKETS];
		locks = new Lock[BUCKETS];
		conditions = new Condition[BUCKETS];
		for(int i=0; i<BUCKETS; i++) {
			queues[i] = new ConcurrentLinkedQueue<>();
			locks[i] = new ReentrantLock();
			conditions[i] = locks[i].newCondition();
		}
		workers = new ArrayList<>();
		activeThreads = 0;
		staffedBuckets = new boolean[BUCKETS];
		taskCount = new AtomicInteger(0);
		finishedCount = new AtomicInteger(0);
		KEEP_ALIVE_TIME = keepAlive;
		spawnDeficientWorkers();
	}
	
	public void shutdown() {
		synchronized (workers) {
			workers.forEach(Thread::interrupt);
		}
	}
	
	public boolean awaitBusy(long timeout, TimeUnit unit) throws RuntimeException {
		// The do-while checks the counters at least once, even for a zero timeout; an interrupt
		// clears the flag and becomes a RuntimeException.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		long now = 0;
		do {
			// every submitted task has run
			boolean allDone = finishedCount.get() == taskCount.get();
			now = System.nanoTime();
			if(Thread.interrupted()) {
				throw new RuntimeException("interrupted");
			}
			if(allDone) {
				return true;
			}
		} while(now < deadline);
		return false;
	}
	
	public <T> Future<T> submit(Callable<T> task) {
		return this.submitTaskFuture(task);
	}
	
	public Future<?> submit(Runnable r) {
		// Wraps the Runnable so its future yields null.
		Callable<Void> call = () -> {
			r.run();
			return null;
		};
		return this.submitTaskFuture(call);
	}
	
	private void spawnDeficientWorkers() {
		synchronized (workers) {
			// Example: with four threads, if the worker for bucket 1 exited, activeThreads is 3;
			// the scan finds bucket 1 and starts a single worker.
			while(activeThreads < threadNumber) {
				// a new worker takes the first bucket that has none
				int bucket = 0;
				while(staffedBuckets[bucket]) {
					bucket++;
				}
				staffedBuckets[bucket] = true;
				Thread t = factory.newThread(new Worker(bucket));
				workers.add(t);
				t.start();
				activeThreads++;
			}
		}
	}
	
	private <T> Task<T> submitTaskFuture(Callable<T> call) {
		// Unlocked check; spawnDeficientWorkers rechecks under the workers monitor.
		if(activeThreads < threadNumber) {
			this.spawnDeficientWorkers();
		}
		Task<T> task = new Task<>(call);
		// floorMod keeps the index non-negative after the counter wraps. With 4 buckets,
		// submissions 0 to 5 land in buckets 0, 1, 2, 3, 0 and 1.
		int off = Math.floorMod(taskCount.getAndIncrement(), BUCKETS);
		// the worker checks its queue under this lock before it waits
		locks[off].lock();
		Task peek = queues[off].peek();
		queues[off].offer(task);
		// only wake the bucket's worker if its queue was empty before
		if(peek == null) {
			conditions[off].signal();
		}
		locks[off].unlock();
		return task;
	}
	
}
