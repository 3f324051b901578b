package edu.bellalia.dblab.itcomp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meetup.memcached.MemcachedClient;
import com.meetup.memcached.SockIOPool;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.TestMemcached;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

public class TreeLogsTest {
	@BeforeClass
	public static void needsMemcached() {
		TestMemcached.assumeMemcached();
	}

	private final MemcachedClient mc = TestMemcached.client();

	static List<String> content(TempPartition p) {
		return p.getAll().stream().map(i -> i + " " + i.getKeys().stream().sorted().collect(Collectors.toList()))
				.collect(Collectors.toList());
	}

	@Test
	public void aNewPartitionOfTheSameNameRecoversTheTreeFromItsLogs() {
		String name = TestMemcached.unique("recover");
		TreePartition p = new TreePartition(name, 3, 0, 1000);
		assertTrue(p.insert(1, 5, "scan_1_a", mc, false));
		assertTrue(p.insert(1, 5, "scan_1_b", mc, false));
		assertTrue(p.insert(7, 9, "scan_7_c", mc, false));
		assertTrue(p.insert(20, 30, "scan_20_d", mc, false));
		assertEquals("[7, 9]", p.delete(7, 9, mc, false).toString());
		assertTrue(p.flushALLBuffer(mc));

		TreePartition recovered = new TreePartition(name, 3, 0, 1000);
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
		String pad = "x".repeat(100_000);
		for (int i = 0; i < 25; i++) {
			assertTrue(p.insert(i, i + 1, "scan_" + i + "_" + pad, mc, false));
		}
		// 2.5 MB of records: the active value went past memcached's 1 MB items twice
		byte[] active = (byte[]) mc.get(p.getActiveKey(), 0, false);
		assertTrue(ByteBuffer.wrap(active).getInt() >= 2);

		TreePartition recovered = new TreePartition(name, 0, 0, 1000);
		assertEquals(25, recovered.recover(mc)[0]);
		assertEquals(content(p), content(recovered));
	}

	@Test
	public void anInsertWhoseLogCannotBeWrittenIsNotKept() {
		SockIOPool pool = SockIOPool.getInstance("nowhere");
		// a port that nothing listens on
		pool.setServers(new String[] { "127.0.0.1:1" });
		pool.initialize();
		TreePartition p = new TreePartition(TestMemcached.unique("nolog"), 0, 0, 1000);
		assertFalse(p.insert(1, 5, "scan_1_a", new MemcachedClient("nowhere"), false));
		assertTrue(p.getAll().isEmpty());
	}
}
