/*
 * Runs two ITComp processes over the same domain and checks that requests cross between them. The
 * test starts the example program as a child JVM that owns partitions 1 and 3, and reads its
 * output on a separate thread. Its own ITComp then makes inserts, deletes, leases and buffer ids
 * that land on the peer's partition 1. After sync it reads the peer's inserts into partition 0,
 * then closes the peer's input and checks the peer's exit code and printed overlappers.
 */
package edu.bellalia.dblab.itcomp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.ITCompExample;
import edu.bellalia.dblab.itcomp.TestMemcached;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

/** This JVM is ITComp 0; the example program, as ITComp 1, is the other process. */
public class ITCompTwoProcessTest {

	private static List<String> strings(List<IntervalData> data) {
		return data.stream().map(i -> i + " " + i.getKeys()).collect(Collectors.toList());
	}

	@Test(timeout = 180_000)
	public void eachProcessServesThePartitionsItOwnsToTheOther() throws Exception {
		String ip = TestMemcached.localAddress();
		// Anywhere else, the test is skipped rather than failed.
		assumeTrue("runs inside the namespace that test.sh makes", TestMemcached.NAMESPACE_ADDRESS.equals(ip));
		String domain = TestMemcached.unique("two");
		String[] servers = { ip + ":7410", ip + ":7411" };

		// The child gets the test class path from surefire, the shared domain, its ITComp number
		// 1, both server addresses and the memcached servers; its stderr is merged into stdout.
		Process peer = new ProcessBuilder("java", "-cp", System.getProperty("surefire.test.class.path"),
				ITCompExample.class.getName(), domain, "1", String.join(",", servers), TestMemcached.SERVERS)
				.redirectErrorStream(true).start();
		// A StringBuffer, because the reader thread appends while the main thread reads it at the
		// end.
		StringBuffer output = new StringBuffer();
		CountDownLatch synced = new CountDownLatch(1);
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					output.append(line).append('\n');
					// The latch opens once the peer prints that it has synced.
					if (line.startsWith("Synced.")) {
						synced.countDown();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();

		// partitions 0 and 2 are this process's, 1 and 3 the peer's
		ITComp itcomp = new ITComp(domain, 0, 1000, 4, 1, servers, true, TestMemcached.POOL, null, ITComp.hash,
				true, true, false, false, null);
		// [300, 320] falls in partition 1 (250 to 499), which the peer owns, so this insert is
		// sent to it.
		assertTrue(itcomp.insertInterval(300, 320, "scan_300_1"));
		assertTrue(itcomp.insertInterval(310, 330, "scan_310_2"));
		assertEquals(List.of("[300, 320] [scan_300_1]", "[310, 330] [scan_310_2]"), strings(itcomp.overlappers(250, 499)));
		assertTrue(itcomp.deleteInterval(300, 320));
		assertFalse(itcomp.deleteInterval(300, 320));
		Map<Integer, Integer> leases = itcomp.acquireLeaseOnRange(300, 310, IntervalLock.WRITE);
		// The range lies in partition 1 only, and the lease id it returns must be non-negative.
		assertEquals(Set.of(1), leases.keySet());
		assertTrue(leases.get(1) >= 0);
		itcomp.releaseLeaseOnRange(leases, 300, 310);
		// a partition of this process that was merged into the peer's partition 1 leads there
		ITComp.merged.put(9, itcomp.rangeCache.get(1));
		// Asking for partition 9 at this process's own address follows the merged entry to
		// partition 1's range, so the lease again comes from partition 1.
		leases = itcomp.acquireLeaseOnRange(300, 310, IntervalLock.READ, servers[0], 9);
		assertEquals(Set.of(1), leases.keySet());
		itcomp.releaseLeaseOnRange(leases, 300, 310);
		assertTrue(itcomp.insertBufferId(400));
		assertEquals(Set.of(400), itcomp.getBufferIds(250, 499));

		itcomp.sync();
		// the peer's work on partition 0 is done once it has synced
		assertEquals(List.of("[10, 25] [scan_10_1]", "[20, 35] [scan_20_2]"), strings(itcomp.overlappers(0, 249)));

		// Waits up to a minute for the peer's "Synced." line, then closes its standard input.
		assertTrue(synced.await(60, TimeUnit.SECONDS));
		peer.getOutputStream().close();
		itcomp.shutdown();
		assertTrue(peer.waitFor(60, TimeUnit.SECONDS));
		// The peer's full output is the failure message, so a bad exit shows what the peer
		// printed.
		assertEquals(output.toString(), 0, peer.exitValue());
		assertTrue(output.toString(), output.toString().contains("Overlappers of [0, 30]:\n  [10, 25] [scan_10_1]"));
	}
}
