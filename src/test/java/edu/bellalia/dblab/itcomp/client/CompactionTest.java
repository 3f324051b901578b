/*
 * Checks log compaction against a running memcached, which each test first requires. One test
 * calls compactLogs directly on a partition's flushed logs, then rebuilds a fresh partition of the
 * same name from what is left. The other runs CompactThread as a thread over one-entry maps of
 * partitions and locks, and waits for it to prune the tree in place.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.TestMemcached;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.LogRecord;
import edu.bellalia.dblab.itcomp.server.TempPartition;
import edu.bellalia.dblab.itcomp.server.TreePartition;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompactionTest {
	@BeforeClass
	public static void needsMemcached() {
		TestMemcached.assumeMemcached();
	}

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own client.
	 */
	private final MemcachedClient mc = TestMemcached.client();

	/**
	 * Renders each interval as its text followed by its key list, e.g. "[1, 5] [scan_1_c]", so
	 * whole trees compare as lists of strings.
	 */
	private static List<String> content(TempPartition p) {
		return p.getAll().stream().map(i -> i + " " + i.getKeys()).collect(Collectors.toList());
	}

	@Test
	public void compactLogsDropsRecordsSupersededByALaterDelete() {
		String name = TestMemcached.unique("compact");
		TreePartition p = new TreePartition(name, 0, 0, 1000);
		p.insert(1, 5, "scan_1_a", mc, false);
		p.insert(10, 20, "scan_10_b", mc, false);
		p.delete(1, 5, mc, false);
		// inserted again after the delete: kept
		p.insert(1, 5, "scan_1_c", mc, false);
		// The flush puts all four records (three inserts and one delete) in memcached before
		// compaction reads them.
		p.flushALLBuffer(mc);

		CompactThread compact = new CompactThread(null, null, TestMemcached.POOL, 0, ITComp.hash, true, true);
		compact.compactLogs(p, new LockPartition(), new HashMap<String, Integer>(), true);
		// Of the four records one is dropped, and three stay in the active value, which is read
		// here with hash code 0, the first server.
		assertEquals(1, compact.deletedlogsCount);
		assertEquals(3, LogRecord.deserializeLogs((byte[]) mc.get(p.getActiveKey(), 0, false)).size());

		// A partition of the same name starts empty and gets its tree only from the compacted
		// logs, so [1, 5] must come back with scan_1_c alone.
		TreePartition recovered = new TreePartition(name, 0, 0, 1000);
		recovered.recover(mc);
		assertEquals(List.of("[1, 5] [scan_1_c]", "[10, 20] [scan_10_b]"), content(recovered));
	}

	@Test
	public void theTreePassDropsIntervalsWhoseKeysAreGoneFromTheCache() throws Exception {
		TreePartition p = new TreePartition(TestMemcached.unique("tree"), 0, 0, 1000);
		String kept = TestMemcached.unique("scan_10_");
		p.insert(1, 5, TestMemcached.unique("scan_1_"), mc, false);
		p.insert(10, 20, kept, mc, false);
		// Only kept gets a cache entry; the key of [1, 5] is never set, and that is what makes the
		// compactor drop that interval.
		mc.set(kept, new byte[] { 1 }, 0);

		ConcurrentHashMap<Integer, TempPartition> trees = new ConcurrentHashMap<Integer, TempPartition>();
		trees.put(0, p);
		ConcurrentHashMap<Integer, LockPartition> locks = new ConcurrentHashMap<Integer, LockPartition>();
		locks.put(0, new LockPartition());
		Thread thread = new Thread(new CompactThread(trees, locks, TestMemcached.POOL, 20, ITComp.hash, true, false));
		thread.start();
		long deadline = System.currentTimeMillis() + 10_000;
		// Polls for up to ten seconds until the tree is down to one interval; if time runs out,
		// the final assert reports it.
		while (p.getAll().size() > 1 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		// requestStop is static and ends the thread's loop; without it, join would not return.
		CompactThread.requestStop();
		thread.join();
		assertEquals(List.of("[10, 20] [" + kept + "]"), content(p));
	}
}
