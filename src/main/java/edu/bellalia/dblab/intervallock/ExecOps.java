/*
 * Runnable worker that takes an IntervalLock over [start, end] in the given mode, holds it by
 * sleeping for duration milliseconds, then releases it and logs each step.
 */
package edu.bellalia.dblab.intervallock;

class ExecOps implements Runnable {
	private int start;
	private int end;
	private int mode;
	private int duration;
	private String name;
	private IntervalLock lock;

	public ExecOps(String name, IntervalLock lock, int start, int end, int mode, int duration) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.mode = mode;
		this.duration = duration;
		this.lock = lock;
	}

	public void run() {
		System.out.println(name + " acquiring lock...");
		int sid = lock.acquire(start, end, mode);
		System.out.println(name + " acquired lock.");
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// release needs both the sid and the same bounds: it finds the tree entry by its
		// endpoints, then the lock within it by sid.
		lock.release(sid, start, end);
		System.out.println(name + " released lock.");
	}
}
