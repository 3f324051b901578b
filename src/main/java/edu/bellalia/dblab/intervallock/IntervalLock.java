/*
 * Reader/writer locking over integer ranges, built on an IntervalST whose entries each hold the
 * Lock objects for one interval. A single-permit semaphore guards the tree. acquire registers a
 * new zero-permit Lock under that guard, then waits outside the guard on every conflicting Lock it
 * found. release removes the Lock, drops an interval left with no locks, and then frees its
 * waiters.
 */
package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalST;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class IntervalLock {
	public IntervalST<SemaphoreInterval> tree;
	private Semaphore treeLock;
	private int maxPermits;

	public static final int READ = 0;
	public static final int WRITE = 1;

	public int getTreeSize() {
		return tree.size();
	}

	public IntervalLock(int max) {
		tree = new IntervalST<SemaphoreInterval>();
		treeLock = new Semaphore(1);
		maxPermits = max;
	}

	public int getMaxPermits() {
		return maxPermits;
	}

	public void setMaxPermits(int maxPermits) {
		this.maxPermits = maxPermits;
	}

	/**
	 * Conflicts are collected before this request's own Lock is added, so it never waits on
	 * itself. Example: a READ of [6,8] while WRITEs hold [5,7] and [8,10] collects both write
	 * locks. Blocks until each collected Lock is released, then returns the sid for release.
	 */
	public int acquire(int start, int end, int type) {
		SemaphoreInterval si = new SemaphoreInterval(start, end, type);
		Set<Lock> semaphores = new HashSet<Lock>();
		try {
			treeLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
			System.exit(-1);
		}
		Iterable<SemaphoreInterval> overlappers = tree.searchAll(si
				.getInterval());
		for (SemaphoreInterval i : overlappers) {
			if (i == null) {
				System.out.println("Error: Getting a null interval");
				System.exit(-1);
			}
			// A READ conflicts only with WRITE locks on overlapping intervals, while a WRITE
			// conflicts with every lock on them.
			switch (type) {
			case READ:
				for (Lock s : i.getLocks()) {
					if (s.getMode() == WRITE) {
						semaphores.add(s);
					}
				}
				break;
			case WRITE:
				semaphores.addAll(i.getLocks());
				break;
			}
		}
		// When insert returns a non-null entry, the new Lock is attached to that returned entry
		// rather than to si.
		SemaphoreInterval result = tree.insert(si.getInterval(), si);
		if (result != null) {
			si = result;
		}
		Semaphore mySemaphore = new Semaphore(0);
		Lock myLock = new Lock(mySemaphore, type);
		int sid = si.addLock(myLock);

		// The guard is freed before waiting so that holders can take it in release; waiting while
		// holding it would deadlock.
		treeLock.release();

		for (Lock s : semaphores) {
			try {
				s.getSemaphore().acquire();
			} catch (InterruptedException e) {
				e.printStackTrace(System.out);
				System.exit(-1);
			}
		}
		return sid;
	}

	public boolean release(int sid, int start, int end) {
		try {
			treeLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
			System.exit(-1);
		}
		SemaphoreInterval n = tree.get(new Interval1D(start, end));
		if (n == null) {
			System.out.println("Error: Interval not exist can't release it");
			treeLock.release();
			return false;
		}
		Lock lock = n.removeLock(sid);
		if (lock == null) {
			System.out.println("Error: Semaphore not exist can't release it");
			treeLock.release();
			return false;
		}
		if (n.getLocks().size() == 0) {
			boolean success = tree.delete(n.getInterval());
			if (!success) {
				System.out.println("Error: Cannot remove an interval.");
				treeLock.release();
				return false;
			}
		}
		treeLock.release();
		// Each waiter takes one permit, so a release that hands out maxPermits permits can unblock
		// at most that many waiters. The guard is already freed here, so the woken threads can
		// proceed.
		lock.getSemaphore().release(maxPermits);
		return true;
	}
}
