/*
 * Checks that a TreePartition's tree can be rebuilt from the logs it writes to memcached. The
 * cases are recovery by a new partition of the same name, log values that roll over into blocks
 * past memcached's item size, and concurrent readers of a partition not yet recovered. Merging
 * another partition's logs, a merged record of unknown type, and an insert whose log cannot be
 * written are checked too. The second constructor argument selects whose logs are used, and the
 * last two are the bounds.
 */
package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meetup.memcached.MemcachedClient;
import com.meetup.memcached.SockIOPool;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestMemcached;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class TreeLogsTest {
	@BeforeClass
	public static void needsMemcached() {
		TestMemcached.assumeMemcached();
	}

	private final MemcachedClient mc = TestMemcached.client();

	/**
	 * Keys are sorted so that an interval with several keys compares the same in whatever order
	 * they come back.
	 */
	static List<String> content(TempPartition p) {
		return p.getAll().stream().map(i -> i + " " + i.getKeys().stream().sorted().collect(Collectors.toList()))
				.collect(Collectors.toList());
	}

	@Test
	public void aNewPartitionOfTheSameNameRecoversTheTreeFromItsLogs() {
		String name = TestMemcached.unique("recover");
		TreePartition p = new TreePartition(name, 3, 0, 1000);
		assertTrue(p.insert(1, 5, "scan_1_a", mc, false));
		// The same interval with another key gives one interval with two keys, not two intervals.
		assertTrue(p.insert(1, 5, "scan_1_b", mc, false));
		assertTrue(p.insert(7, 9, "scan_7_c", mc, false));
		assertTrue(p.insert(20, 30, "scan_20_d", mc, false));
		// delete returns the removed interval, compared here by its text.
		assertEquals("[7, 9]", p.delete(7, 9, mc, false).toString());
		// The flush puts the buffered records in memcached before another partition reads them.
		assertTrue(p.flushALLBuffer(mc));

		TreePartition recovered = new TreePartition(name, 3, 0, 1000);
		// The new partition has not recovered yet; this overlappers call first rebuilds its tree
		// from the logs.
		List<IntervalData> found = recovered.overlappers(0, 1000, mc);
		assertEquals(2, found.size());
		assertEquals(List.of("[1, 5] [scan_1_a, scan_1_b]", "[20, 30] [scan_20_d]"), content(recovered));
		// another partition of the domain has logs of its own
		assertTrue(new TreePartition(name, 4, 0, 1000).overlappers(0, 1000, mc).isEmpty());
	}

	@Test
	public void fullLogValuesRollOverIntoBlocksThatRecoveryReads() {
		String name = TestMemcached.unique("rollover");
		TreePartition p = new TreePartition(name, 0, 0, 1000);
		// Each key carries 100,000 characters, so each record is about 100 KB.
		String pad = "x".repeat(100_000);
		for (int i = 0; i < 25; i++) {
			assertTrue(p.insert(i, i + 1, "scan_" + i + "_" + pad, mc, false));
		}
		// 2.5 MB of records: the active value went past memcached's 1 MB items twice
		byte[] active = (byte[]) mc.get(p.getActiveKey(), 0, false);
		// The active value begins with a 4-byte int, which is at least 2 after two roll-overs.
		assertTrue(ByteBuffer.wrap(active).getInt() >= 2);

		TreePartition recovered = new TreePartition(name, 0, 0, 1000);
		// The first element of recover's result is 25 here, one for each insert, read across the
		// blocks and the active value.
		assertEquals(25, recovered.recover(mc)[0]);
		assertEquals(content(p), content(recovered));
	}

	@Test
	public void readersOfAPartitionNotYetRecoveredRecoverItOnce() throws Exception {
		String name = TestMemcached.unique("readers");
		TreePartition p = new TreePartition(name, 0, 0, 1000);
		for (int i = 0; i < 300; i++) {
			assertTrue(p.insert(i, i + 1, "scan_" + i + "_a", mc, false));
		}
		TreePartition once = new TreePartition(name, 0, 0, 1000);
		// once recovers on its own and is the reference for the concurrent case.
		once.recover(mc);

		TreePartition shared = new TreePartition(name, 0, 0, 1000);
		int readers = 8;
		// The barrier releases all eight readers together, so they reach the unrecovered partition
		// at the same moment.
		CyclicBarrier start = new CyclicBarrier(readers);
		ExecutorService pool = Executors.newFixedThreadPool(readers);
		List<Future<List<IntervalData>>> found = new ArrayList<>();
		for (int i = 0; i < readers; i++) {
			found.add(pool.submit(() -> {
				start.await();
				return shared.overlappers(0, 1000, mc);
			}));
		}
		for (Future<List<IntervalData>> f : found) {
			assertEquals(300, f.get().size());
		}
		pool.shutdown();
		// The same log position and content as the lone recovery show the logs were applied once,
		// not once per reader.
		assertEquals(once.getLsn(), shared.getLsn());
		assertEquals(content(once), content(shared));
	}

	@Test
	public void aMergeCopiesTheBlocksOfThePartitionItTakes() {
		String name = TestMemcached.unique("merge");
		TreePartition mine = new TreePartition(name, 0, 0, 999);
		assertTrue(mine.insert(1, 5, "scan_1_a", mc, false));
		TreePartition taken = new TreePartition(name, 1, 1000, 1999);
		String pad = "x".repeat(100_000);
		// 1.2 MB of records: a full block and the active value
		for (int i = 0; i < 12; i++) {
			assertTrue(taken.insert(1000 + i, 1001 + i, "scan_" + i + "_" + pad, mc, false));
		}

		// Merging partition 1 copies its block and active value into partition 0; one interval of
		// its own plus the 12 taken gives 13.
		mine.merge(1, mc);
		assertEquals(13, mine.getAll().size());
		// Recovery with the widened bounds 0 to 1999 must rebuild the merged tree from partition
		// 0's logs alone.
		TreePartition recovered = new TreePartition(name, 0, 0, 1999);
		recovered.recover(mc);
		assertEquals(mine.getAll().toString(), recovered.getAll().toString());

		// a partition with no logs of its own
		new TreePartition(name, 2, 2000, 2999).merge(0, mc);
		// Partition 2 had no logs before it merged partition 0, yet its recovered tree must equal
		// partition 0's.
		recovered = new TreePartition(name, 2, 0, 2999);
		recovered.recover(mc);
		assertEquals(mine.getAll().toString(), recovered.getAll().toString());
	}

	@Test
	public void aMergedLogOfUnknownTypeLeavesTheTreeUnlocked() throws Exception {
		String name = TestMemcached.unique("unknown");
		TreePartition mine = new TreePartition(name, 0, 0, 999);
		// 'X' is a record type that the merge does not know.
		byte[] record = TempPartition.createInsertLogBytes('X', 0, 1, 5, "scan_1_a");
		// The value is a leading int 0 followed by the one record, written straight under
		// partition 1's active key.
		mc.set(mine.getPartitionActiveKey(1), ByteBuffer.allocate(4 + record.length).putInt(0).put(record).array(), 0,
				true);
		mine.merge(1, mc);
		// Even when the merge meets a record it cannot read, it must leave the tree's write lock
		// released.
		assertFalse(mine.getTreeLock().isWriteLocked());
	}

	@Test
	public void anInsertWhoseLogCannotBeWrittenIsNotKept() {
		SockIOPool pool = SockIOPool.getInstance("nowhere");
		// a port that nothing listens on
		pool.setServers(new String[] { "127.0.0.1:1" });
		pool.initialize();
		TreePartition p = new TreePartition(TestMemcached.unique("nolog"), 0, 0, 1000);
		// The log cannot be written, so insert returns false.
		assertFalse(p.insert(1, 5, "scan_1_a", new MemcachedClient("nowhere"), false));
		// The failed insert leaves no interval in the tree.
		assertTrue(p.getAll().isEmpty());
	}
}
