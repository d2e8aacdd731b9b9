/*
 * Spin-and-park reentrant lock built on an atomic hold count and an owner field. A thread acquires
 * it by moving the count from 0 to 1, and the owning thread re-enters by raising the count.
 */
package org.vallelor.internal;

import java.util.concurrent.atomic.AtomicInteger;

import org.vallelor.Utility;

import sun.misc.Unsafe;

@SuppressWarnings("sunapi")
class CASReentrantLock{
	private volatile AtomicInteger lockCount = new AtomicInteger(0);
	private volatile Thread lockOwner;
	
	private static final long LOWER_PARK_NANOS = 100L;
	private static final long UPPER_PARK_NANOS = 100*1000L;
	
	private Unsafe UNSAFE = Utility.UNSAFE;
	
	
	public CASReentrantLock() {
	}
	
	public void lock() {
		long timeout = LOWER_PARK_NANOS;
		// Each failed compare-and-set backs off with a park. Re-entry is detected only after the
		// fast path fails, so the owner's nested call falls through to the increment.
		while(!lockCount.compareAndSet(0, 1)) {
			if(lockOwner == Thread.currentThread()) {
				lockCount.incrementAndGet();
				break;
			}
			timeout = waitBackoff(timeout); 
		}
		lockOwner = Thread.currentThread();
	}
	
	public void unlock() {
		// Calls from a thread that does not hold the lock, or on a free lock, are ignored.
		if(lockCount.get() <= 0 || lockOwner != Thread.currentThread())
			return;
		
		// The owner is cleared before the final decrement, so a thread acquiring right after the
		// count reaches zero cannot have its owner value overwritten with null.
		if(lockCount.get() == 1)
			lockOwner = null;
		lockCount.decrementAndGet();
		}
	
	private long waitBackoff(long timeout) {
		UNSAFE.park(true, timeout);
		long nanos = timeout + 10;//grows by ten nanoseconds each try
		// The park time stays flat once the next step would reach the cap, so it never exceeds 100
		// µs.
		return (nanos < UPPER_PARK_NANOS) ? nanos : timeout;
	}
	
	
}
