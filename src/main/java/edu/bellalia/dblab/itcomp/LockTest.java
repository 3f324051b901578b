/*
 * Starts one reader thread and one writer thread that share one StampedLock read-write view, each
 * given 0.
 */
package edu.bellalia.dblab.itcomp;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.StampedLock;

public class LockTest {
	public static void main(String[] args) {
		ReadWriteLock intentLock = new StampedLock().asReadWriteLock();
		new ReadLockThread(intentLock,0).start();
		new WriteLockThread(intentLock,0).start();
	}

}
