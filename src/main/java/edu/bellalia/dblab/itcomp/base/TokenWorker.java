package edu.bellalia.dblab.itcomp.base;

import java.util.concurrent.Semaphore;

/**
 * A worker of the AsyncSocketServer: each time its semaphore is released it takes a
 * token from its queue, until the server stops working.
 */
public class TokenWorker extends Thread {
	private int semaphoreId;
	private volatile long numRequestsProcessed = 0;

	public TokenWorker(Integer semaphoreId, Integer workerId) {
		super("TokenWorker " + workerId);
		this.semaphoreId = semaphoreId;
	}

	@Override
	public void run() {
		Semaphore semaphore = AsyncSocketServer.requestsSemaphores.get(semaphoreId);
		while (AsyncSocketServer.ServerWorking) {
			semaphore.acquireUninterruptibly();
			TokenObject token = AsyncSocketServer.requestsQueue.get(semaphoreId).poll();
			if (token != null) {
				numRequestsProcessed++;
			}
		}
	}

	public long getNumRequestsProcessed() {
		return numRequestsProcessed;
	}
}
