package edu.bellalia.dblab.intervallock;

import java.util.concurrent.Semaphore;

/** One holder (or waiter) of a range: its semaphore is released when it lets go. */
public class Lock {
	private Semaphore semaphore;
	private int mode;

	public Lock(Semaphore semaphore, int mode) {
		this.semaphore = semaphore;
		this.mode = mode;
	}

	public Semaphore getSemaphore() {
		return semaphore;
	}

	public int getMode() {
		return mode;
	}
}
