/*
 * Builds one ITComp for the whole class, index 0 of two servers over a domain of 2000 split into 8
 * partitions. A thread stands in for the peer and answers every request with 0. The test talks
 * straight to the ITComp's own server socket, writing each command as big-endian ints and reading
 * a status int back; the asserts expect 0 for an accepted command and 1 for a refused one. All
 * tests share the ITComp and domain, so each one works on ranges and partition ids the others
 * leave alone. Some tests also read the cached logs in memcached directly.
 */
package edu.bellalia.dblab.itcomp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.itcomp.TestMemcached;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.TreePartition;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The coordinator's commands, sent over SocketIO to the server of an ITComp whose peer is
 * this test: partitions 0, 2, 4 and 6 (of 250 each) are the ITComp's, 1, 3, 5 and 7 the peer's.
 */
public class CoordinatorCommandsTest {
	private static String domain;
	private static ITComp itcomp;
	private static SocketIO server;
	/**
	 * Reads the logs that partitions cached in memcached.
	 */
	private static MemcachedClient mc = TestMemcached.client();

	@BeforeClass
	public static void setUp() throws Exception {
		String ip = TestMemcached.localAddress();
		// The server list must name the address ITComp takes as its own, so the class is skipped
		// on any other host.
		assumeTrue("runs inside the namespace that test.sh makes", TestMemcached.NAMESPACE_ADDRESS.equals(ip));
		// the peer answers every request, its handshake among them, with 0
		ServerSocket peer = new ServerSocket(7421);
		Thread peerThread = new Thread(() -> {
			try {
				SocketIO sock = new SocketIO(peer.accept());
				while (true) {
					sock.readBytes();
					// A 4-byte zero, read as a status of 0.
					sock.writeBytes(ByteBuffer.allocate(4).putInt(0).array());
				}
			} catch (IOException e) {
				// closed
			}
		});
		// A daemon thread, so its blocked read does not keep the JVM running after the tests.
		peerThread.setDaemon(true);
		peerThread.start();
		// A fresh name, so no logs cached under an earlier run's domain get replayed.
		domain = TestMemcached.unique("coord");
		// Index 0 makes the first entry this ITComp's server; the second is the peer thread.
		itcomp = new ITComp(domain, 0, 2000, 8, 1, new String[] { ip + ":7420", ip + ":7421" }, true,
				TestMemcached.POOL, null, ITComp.hash, true, true, false, false, null);
		// A single connection shared by every test, one request and one reply at a time.
		server = new SocketIO(new Socket(ip, 7420));
	}

	private static int send(int... message) throws IOException {
		ByteBuffer buff = ByteBuffer.allocate(4 * message.length);
		for (int i : message) {
			buff.putInt(i);
		}
		server.writeBytes(buff.array());
		// The reply's first int is the status.
		return ByteBuffer.wrap(server.readBytes()).getInt();
	}

	private static JSONObject stats() throws IOException {
		// The reply is a status int, then a length-prefixed JSON text.
		server.writeBytes(ByteBuffer.allocate(4).putInt(PacketFactory.CMD_STATS).array());
		ByteBuffer reply = ByteBuffer.wrap(server.readBytes());
		assertEquals(0, reply.getInt());
		byte[] text = new byte[reply.getInt()];
		reply.get(text);
		return new JSONObject(Utils.getStringFromBytes(text));
	}

	@Test
	public void grantAddsAPartitionAndChangeBoundsNeedsItsTrueBounds() throws Exception {
		int partitions = stats().getInt("itcomp_num_tree_partitions");
		// Grants partition 8 on [2001, 2100], past the domain's end; granting the same id again is
		// refused.
		assertEquals(0, send(PacketFactory.CMD_GRANT_LEASE, 8, 2001, 2100));
		assertEquals(partitions + 1, stats().getInt("itcomp_num_tree_partitions"));
		assertTrue(stats().getJSONArray("tree").toString().contains("\"tree_partition_id\":8"));
		assertEquals(1, send(PacketFactory.CMD_GRANT_LEASE, 8, 2001, 2100));

		// The arguments are pid, old bounds, then new bounds; 2099 is not partition 8's true upper
		// bound, so the change is refused.
		assertEquals(1, send(PacketFactory.CMD_CHANGE_BOUNDS, 8, 2001, 2099, 2001, 2200));
		assertEquals(0, send(PacketFactory.CMD_CHANGE_BOUNDS, 8, 2001, 2100, 2001, 2200));
		assertEquals(2200, ITCompServer.treeHandlers.get(domain).getTreePartition(8).getUpperBound());
		// 2150 was only covered after the widening.
		assertTrue(itcomp.insertInterval(2150, 2160, "scan_2150_1"));
	}

	@Test
	public void mergeAppliesThePeersCachedLogs() throws Exception {
		// the logs the peer cached for its partition 1
		TreePartition peerPartition = new TreePartition(domain, 1, 250, 499);
		// A separate TreePartition for partition 1 of the same domain writes these inserts to
		// memcached, where the merge reads them.
		peerPartition.insert(300, 310, "scan_300_1", mc, false);
		peerPartition.insert(400, 410, "scan_400_2", mc, false);
		assertTrue(itcomp.insertInterval(100, 110, "scan_100_3"));

		// Merges partition 1 on [250, 499] into partition 0 on [0, 249], which then holds its own
		// interval and the two read from the logs.
		assertEquals(0, send(PacketFactory.CMD_MERGE, 0, 0, 249, 1, 250, 499));
		assertEquals(3, ITCompServer.treeHandlers.get(domain).getTreePartition(0).getAll().size());
		// [0, 499] is partition 0's now, and local
		assertEquals(3, itcomp.overlappers(0, 499).size());
	}

	@Test
	public void aMergeThatFailsItsChecksLeavesTheRangesAsTheyWere() throws Exception {
		// [1250, 1499] is partition 5, not 7
		assertEquals(1, send(PacketFactory.CMD_MERGE, 4, 1000, 1249, 7, 1250, 1499));
		// [1250, 1749] holds partition 6, the ITComp's own
		assertEquals(1, send(PacketFactory.CMD_MERGE, 4, 1000, 1249, 5, 1250, 1749));
		// Both refusals left the range cache mapping [1000, 1749] to partitions 4, 5 and 6, in
		// that order.
		assertEquals(List.of(4, 5, 6), itcomp.rangeCache.searchAll(new Interval1D(1000, 1749)).stream()
				.map(RangeData::getPid).collect(Collectors.toList()));
	}

	@Test(timeout = 60_000)
	public void revokeFlushesThePartitionAndLeavesAGapUntilAGrant() throws Exception {
		assertTrue(itcomp.insertInterval(600, 610, "scan_600_1"));
		assertTrue(itcomp.insertInterval(620, 630, "scan_620_2"));
		// Partition 2 is left with one interval and a buffered delete log.
		assertTrue(itcomp.deleteInterval(600, 610));

		// A revoke needs the exact bounds and a partition this ITComp holds: 700 is not partition
		// 2's upper bound, and partition 3 is the peer's.
		assertEquals(1, send(PacketFactory.CMD_REVOKE_LEASE, 2, 500, 700));
		assertEquals(1, send(PacketFactory.CMD_REVOKE_LEASE, 3, 750, 999));
		assertEquals(0, send(PacketFactory.CMD_REVOKE_LEASE, 2, 500, 749));
		// The accepted revoke removes the partition, so revoking it again is refused.
		assertEquals(null, ITCompServer.treeHandlers.get(domain).getTreePartition(2));
		assertEquals(1, send(PacketFactory.CMD_REVOKE_LEASE, 2, 500, 749));
		// its buffered delete log reached memcached
		TreePartition recovered = new TreePartition(domain, 2, 500, 749);
		// A new TreePartition for the same id, given only memcached, sees the insert and the
		// delete.
		assertEquals("[[620, 630]]", recovered.overlappers(500, 749, mc).toString());

		ExecutorService pool = Executors.newSingleThreadExecutor();
		// [640, 650] lies in the range just revoked, which no partition covers now.
		Future<Boolean> insert = pool.submit(() -> itcomp.insertInterval(640, 650, "scan_640_3"));
		try {
			insert.get(300, TimeUnit.MILLISECONDS);
			throw new AssertionError("an insert into a range that no partition covers went through");
		} catch (TimeoutException e) {
			// waits for the coordinator to fill the gap
		}
		assertEquals(0, send(PacketFactory.CMD_GRANT_LEASE, 2, 500, 749));
		// The grant covers the range again, and the blocked insert then completes.
		assertTrue(insert.get(30, TimeUnit.SECONDS));
		pool.shutdown();
	}

	@Test
	public void theThreadDumpListsTheTokenWorkers() {
		// TokenWorker names its threads "TokenWorker " plus the worker id, so worker 0 must
		// appear.
		assertTrue(RequestHandler.generateThreadDump().contains("\"TokenWorker 0\""));
	}
}
