/*
 * Runs a whole ITComp in this JVM with a single server address, so it serves all four partitions
 * itself. The first test goes through interval inserts and deletes, range leases, buffer ids and
 * statistics in order, and each step relies on the state the previous one left. The second points
 * ITComp at a coordinator that hangs up without answering, and checks that the partitions still
 * serve requests.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestMemcached;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ITCompLocalTest {
	@BeforeClass
	public static void needsMemcached() {
		TestMemcached.assumeMemcached();
	}


	/**
	 * Same text form as in the other tests: the interval, then its keys.
	 */
	private static List<String> strings(List<IntervalData> data) {
		return data.stream().map(i -> i + " " + i.getKeys()).collect(Collectors.toList());
	}

	@Test
	public void oneProcessServesEveryPartitionItself() throws Exception {
		String[] servers = { TestMemcached.localAddress() + ":7400" };
		// 4 partitions of 250
		ITComp itcomp = new ITComp(TestMemcached.unique("local"), 0, 1000, 4, 1, servers, true, TestMemcached.POOL,
				null, ITComp.hash, true, true, false, false, null);

		assertTrue(itcomp.insertInterval(200, 300, "scan_200_1"));
		assertTrue(itcomp.insertInterval(600, 610, "scan_600_2"));
		// once from each partition it lies in
		assertEquals(List.of("[200, 300] [scan_200_1]", "[200, 300] [scan_200_1]"), strings(itcomp.overlappers(240, 260)));
		// [600, 610] lies only in the third partition (500 to 749), so it is reported once.
		assertEquals(List.of("[600, 610] [scan_600_2]"), strings(itcomp.overlappers(500, 999)));
		assertTrue(itcomp.deleteInterval(200, 300));
		// A second delete of the same interval finds nothing and returns false.
		assertFalse(itcomp.deleteInterval(200, 300));
		// Only [600, 610] is left.
		assertEquals(1, itcomp.overlappers(0, 1000).size());

		Map<Integer, Integer> read = itcomp.acquireLeaseOnRange(10, 20, IntervalLock.READ);
		// [10, 20] lies in partition 0 alone, so the lease map has one key.
		assertEquals(Set.of(0), read.keySet());
		ExecutorService pool = Executors.newSingleThreadExecutor();
		// [15, 260] covers partitions 0 and 1, and its partition 0 part overlaps the READ lease,
		// so this call blocks on another thread.
		Future<Map<Integer, Integer>> write = pool.submit(() -> itcomp.acquireLeaseOnRange(15, 260, IntervalLock.WRITE));
		try {
			write.get(300, TimeUnit.MILLISECONDS);
			throw new AssertionError("the WRITE lease did not wait for the READ lease");
		} catch (TimeoutException e) {
			// waiting for the READ lease
		}
		itcomp.releaseLeaseOnRange(read, 10, 20);
		// Releasing the READ lease lets the WRITE request finish, with a lease from each of the
		// two partitions.
		Map<Integer, Integer> leases = write.get(5, TimeUnit.SECONDS);
		assertEquals(Set.of(0, 1), leases.keySet());
		itcomp.releaseLeaseOnRange(leases, 15, 260);
		pool.shutdown();

		assertTrue(itcomp.insertBufferId(5));
		assertTrue(itcomp.insertBufferId(700));
		// 5 lies in partition 0 and 700 in partition 2; getBufferIds over [0, 999] returns them as
		// one set.
		assertEquals(Set.of(5, 700), itcomp.getBufferIds(0, 999));
		assertTrue(itcomp.deleteBufferId(5));
		assertFalse(itcomp.deleteBufferId(5));
		assertEquals(Set.of(700), itcomp.getBufferIds(0, 999));

		JSONObject stats = itcomp.getStats();
		assertEquals(4, stats.getInt("itcomp_num_tree_partitions"));
		assertEquals(4, stats.getInt("itcomp_num_lock_partitions"));
		// Two successful inserts; the deletes made earlier do not lower the count.
		assertEquals(2, stats.getInt("itcomp_num_inserts"));
		assertEquals(4, stats.getJSONArray("lock").length());
		itcomp.shutdown();
	}

	/**
	 * The timeout fails the test, instead of hanging it, if the refused handshake blocks.
	 */
	@Test(timeout = 30_000)
	public void aCoordinatorHandshakeThatFailsLeavesThePartitionsInPlace() throws Exception {
		// Port 0 takes any free port; the socket listens on loopback only, with a backlog of 1.
		try (ServerSocket coordinator = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// the coordinator closes the connection unanswered
			new Thread(() -> {
				try {
					// Accepts the single handshake connection and closes it, so ITComp's handshake
					// gets no reply.
					coordinator.accept().close();
				} catch (IOException e) {
					// closed
				}
			}).start();
			String[] servers = { TestMemcached.localAddress() + ":7401" };
			ITComp itcomp = new ITComp(TestMemcached.unique("nocoord"), 0, 1000, 4, 1, servers, true,
					TestMemcached.POOL, "127.0.0.1:" + coordinator.getLocalPort(), ITComp.hash, true, true, false,
					false, null);
			assertTrue(itcomp.insertInterval(200, 300, "scan_200_1"));
			// The interval still comes back from both partitions it spans, so the partitions
			// stayed with this process.
			assertEquals(2, itcomp.overlappers(0, 999).size());
		}
	}
}
