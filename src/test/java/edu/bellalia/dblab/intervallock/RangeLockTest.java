/*
 * Tests IntervalLock by running each acquire on a pool thread, so a blocked acquire shows up as a
 * future that does not finish. The first test checks that readers share a range, that a writer
 * waits for every overlapping holder, that a waiting writer holds back later overlapping readers,
 * and that disjoint ranges never wait. The second test checks that a release has to name both the
 * lease and the exact interval.
 */
package edu.bellalia.dblab.intervallock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;

public class RangeLockTest {
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final IntervalLock lock = new IntervalLock(1000);

	@After
	public void tearDown() {
		// no interrupts: IntervalLock exits the process on one
		pool.shutdown();
	}

	private Future<Integer> acquire(int start, int end, int mode) {
		return pool.submit(() -> lock.acquire(start, end, mode));
	}

	private static boolean waits(Future<Integer> f) throws Exception {
		try {
			// A result within 300 ms means the acquire did not block; an exception from the
			// acquire propagates instead of counting as waiting.
			f.get(300, TimeUnit.MILLISECONDS);
			return false;
		} catch (TimeoutException e) {
			return true;
		}
	}

	@Test
	public void readersShareAndWriterWaitsForEveryOverlappingHolder() throws Exception {
		int r1 = acquire(5, 10, IntervalLock.READ).get(5, TimeUnit.SECONDS);
		int r2 = acquire(5, 10, IntervalLock.READ).get(5, TimeUnit.SECONDS);
		// All three reads overlap and still return at once.
		int r3 = acquire(6, 8, IntervalLock.READ).get(5, TimeUnit.SECONDS);

		Future<Integer> writer = acquire(7, 7, IntervalLock.WRITE);
		// a writer of a disjoint range does not wait
		int other = acquire(11, 20, IntervalLock.WRITE).get(5, TimeUnit.SECONDS);
		// [7, 7] overlaps all three held reads.
		assertTrue(waits(writer));

		assertTrue(lock.release(r1, 5, 10));
		assertTrue(lock.release(r3, 6, 8));
		// r2 still covers [5, 10], so the writer keeps waiting.
		assertTrue(waits(writer));
		// a reader does not wait for readers, but does for the waiting writer
		Future<Integer> reader = acquire(7, 9, IntervalLock.READ);
		assertTrue(waits(reader));

		assertTrue(lock.release(r2, 5, 10));
		// The last overlapping reader is gone, so the writer gets through.
		int w = writer.get(5, TimeUnit.SECONDS);
		// The writer now holds [7, 7], which lies inside [7, 9].
		assertTrue(waits(reader));
		assertTrue(lock.release(w, 7, 7));
		assertTrue(lock.release(reader.get(5, TimeUnit.SECONDS), 7, 9));
		assertTrue(lock.release(other, 11, 20));
	}

	@Test
	public void releaseOfUnknownLeaseOrIntervalFails() throws Exception {
		int r = lock.acquire(1, 3, IntervalLock.READ);
		// Neither a wrong lease nor a wrong interval releases anything; the read on [1, 3] is
		// still held for the next line.
		assertFalse(lock.release(r + 1, 1, 3));
		assertFalse(lock.release(r, 1, 4));
		assertTrue(lock.release(r, 1, 3));
		assertFalse(lock.release(r, 1, 3));
		// After the one real release, the lock's tree is empty.
		assertTrue(lock.getTreeSize() == 0);
	}
}
