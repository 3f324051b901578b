/*
 * Checks how a revoke on a LockPartition interacts with requests. During a revoke, new acquire
 * calls are held back until completeRevoke, and then they get -1, while releases still pass. A
 * revoke also waits for any acquire that is already waiting on a conflicting lease.
 */
package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.bellalia.dblab.intervallock.IntervalLock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

public class LockPartitionTest {

	@Test
	public void aRevokeHoldsNewRequestsBackAndTheyThenSeeItRevoked() throws Exception {
		LockPartition lock = new LockPartition();
		int held = lock.acquire(1, 10, IntervalLock.WRITE);
		ExecutorService pool = Executors.newSingleThreadExecutor();

		lock.revoke();
		// [20, 30] does not overlap the held [1, 10], so only the revoke can be holding this
		// request back.
		Future<Integer> request = pool.submit(() -> lock.acquire(20, 30, IntervalLock.READ));
		try {
			request.get(300, TimeUnit.MILLISECONDS);
			throw new AssertionError("a request went through during a revoke");
		} catch (TimeoutException e) {
			// held back
		}
		// a release still comes in
		assertTrue(lock.release(held, 1, 10));
		lock.completeRevoke();
		// The request held back during the revoke returns -1, and so does any acquire made
		// afterwards.
		assertEquals(-1, (int) request.get(5, TimeUnit.SECONDS));
		assertEquals(-1, lock.acquire(1, 10, IntervalLock.READ));
		pool.shutdown();
	}

	@Test
	public void aRevokeWaitsForTheRequestsInProgress() throws Exception {
		LockPartition lock = new LockPartition();
		int held = lock.acquire(1, 10, IntervalLock.WRITE);
		// Two threads, because the waiting request and the blocked revoke run at the same time.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// [5, 15] overlaps the WRITE lease held on [1, 10], so this acquire waits.
		Future<Integer> request = pool.submit(() -> lock.acquire(5, 15, IntervalLock.WRITE));
		// in progress: waiting for the held lease
		Thread.sleep(300);
		Future<?> revoke = pool.submit(() -> {
			lock.revoke();
			lock.completeRevoke();
		});
		try {
			revoke.get(300, TimeUnit.MILLISECONDS);
			throw new AssertionError("the revoke completed while a request was in progress");
		} catch (TimeoutException e) {
			// waits for it
		}
		assertTrue(lock.release(held, 1, 10));
		revoke.get(5, TimeUnit.SECONDS);
		// The request that was in progress is granted a lease id of zero or more, rather than -1.
		assertTrue(request.get(5, TimeUnit.SECONDS) >= 0);
		pool.shutdown();
	}
}
