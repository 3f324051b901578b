/*
 * Takes the shared lock's write side, prints the id, holds it for one minute, then releases it.
 */
package edu.bellalia.dblab.itcomp;

import java.util.concurrent.locks.ReadWriteLock;

class WriteLockThread extends Thread {
	ReadWriteLock intentLock;

	int id;

	public WriteLockThread(ReadWriteLock l,int id) {
		this.id=id;
		this.intentLock = l;
	}

	public void run() {

		// Blocks until no reader or other writer holds the lock, so this hold is exclusive.
		intentLock.writeLock().lock();

		System.out.println(id+":locked for write");

		try {
			Thread.sleep(60000L);
			System.out.println(id+"unlocked write");
			intentLock.writeLock().unlock();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
