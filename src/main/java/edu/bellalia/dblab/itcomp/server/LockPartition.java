package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The range leases of one partition. */
public class LockPartition extends Partition {
	private static final int MAX_PERMITS = 1000;

	private IntervalLock lock;
	// held for reading by each request, for writing by a revoke
	private ReentrantReadWriteLock revokeLock;
	/**
	 * Volatile so that isRevoked sees the flag without taking revokeLock.
	 */
	private volatile boolean revoked;

	Stats stats = null;

	public LockPartition() {
		super();
		lock = new IntervalLock(MAX_PERMITS);
		revokeLock = new ReentrantReadWriteLock();
		revoked = false;
		if (Stats.stats) {
			stats = new Stats();
		}
	}

	/** @return the lease id, or -1 once the partition is revoked */
	public int acquire(int x, int y, int mode) {
		// The read hold lets any number of acquires run together. revoke's write lock waits until
		// all of them have returned.
		revokeLock.readLock().lock();
		try {
			if (revoked) {
				return -1;
			}
			// stats is non-null only where Stats.stats was set when this partition was built.
			if (Stats.stats) {
				stats.incr("lock_num_acquire");
			}
			// a release takes no hold, so it still comes in while this waits for the overlapping holders
			return lock.acquire(x, y, mode);
		} finally {
			revokeLock.readLock().unlock();
		}
	}

	/**
	 * A release takes no revokeLock hold, so leases granted before a revoke can still be released
	 * while it holds the write lock.
	 */
	public boolean release(int lease, int x, int y) {
		if (Stats.stats) {
			stats.incr("lock_num_release");
		}
		return lock.release(lease, x, y);
	}

	public boolean isRevoked() {
		return revoked;
	}

	/** Marks the partition revoked, once the requests in progress are done; holds new ones back. */
	public void revoke() {
		// The write lock stays held until completeRevoke. Since ReentrantReadWriteLock ties it to
		// a thread, the same thread must call completeRevoke.
		revokeLock.writeLock().lock();
		revoked = true;
	}

	/** Lets the requests held back go on: they see the partition revoked. */
	public void completeRevoke() {
		revokeLock.writeLock().unlock();
	}
}
