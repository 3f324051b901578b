/*
 * Takes the shared lock's read side, prints the id, holds it for one minute, then releases it.
 */
package edu.bellalia.dblab.itcomp;

import java.util.concurrent.locks.ReadWriteLock;

class ReadLockThread extends Thread {
	ReadWriteLock intentLock;
	int id;

	public ReadLockThread(ReadWriteLock l,int id) {
		this.id=id;
		this.intentLock = l;
	}

	public void run() {

		// Blocks while a writer holds the lock, but several readers can hold it at once.
		intentLock.readLock().lock();

		System.out.println(id+":locked for read");

		try {
			Thread.sleep(60000L);
			System.out.println(id+"unlocked read");
			intentLock.readLock().unlock();

		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
