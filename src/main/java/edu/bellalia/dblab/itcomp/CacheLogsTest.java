/*
 * Runs memcached-backed checks of interval-tree logging against a single TreePartition. main sets
 * up console logging, the socket pool and ITComp.hash from one comma-separated server list, then
 * runs three steps in order: repeated insert and delete of one interval, a random insert/delete
 * workload, and compaction of the cached logs. After the workload and again after compaction, a
 * fresh partition recovers from the cache and its tree is compared with the original. The static
 * counters and the shared Random carry state between generateActions and the reporting code.
 */
package edu.bellalia.dblab.itcomp;

import com.meetup.memcached.MemcachedClient;
import com.meetup.memcached.SockIOPool;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.IntervalTree;
import edu.bellalia.dblab.itcomp.client.CompactThread;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.client.KeyHashCode;
import edu.bellalia.dblab.itcomp.server.BufferedTreePartition;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.TempPartition;
import edu.bellalia.dblab.itcomp.server.TreePartition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class CacheLogsTest {
	/**
	 * Codes returned by operationChooser and tested in generateActions.
	 */
	public static final char INSERT_ACTION = 'I';
	public static final char DELETE_ACTION = 'D';
	/**
	 * Reset at the start of each generateActions call and printed by testCacheLogsGeneration.
	 */
	static int deleteCount = 0;
	static int insertCount = 0;
	static Random random = new Random();
	/**
	 * Unlike the two counters above, generateActions never resets this, so it sums over every
	 * call.
	 */
	private static int deleteKeysCount;

	public static void main(String[] args) {
		ConsoleAppender console = new ConsoleAppender();

		// Prints the date, the level, the logger name, the simple class name and the message.
		String PATTERN = "%d [%p|%c|%C{1}] %m%n";
		console.setLayout(new PatternLayout(PATTERN));
		console.setThreshold(Level.DEBUG);
		console.activateOptions();

		Logger.getRootLogger().addAppender(console);
		Logger.getLogger("com.meetup.memcached").setLevel(Level.OFF);
		String poolName = "test";
		// The first argument is a comma-separated host:port list, used both for the hash codes and
		// for the pool servers.
		String cacheServers = args.length > 0 ? args[0] : "10.0.0.120:11211";

		// Set before any partition or CompactThread uses it; the compaction step passes this same
		// object on.
		ITComp.hash = keyHashCode(cacheServers);
		initPool(poolName, cacheServers);

		// With 0.90, operationChooser returns an insert for 90 of its 100 possible draws.
		float insertRatio = 0.90f;
		int numOperation = 200000;
		int numUsers = 10000000;
		// Built with the same constructor arguments as the partitions rebuilt in the recovery
		// checks.
		TreePartition p = new TreePartition("abc", 0, 1000, 2000);
		boolean warm = false;
		if (warm) {
			insertRatio = 1.0f;
			System.out.println("Warmup insert=1");
		}
		// The client is bound to the pool by name, so initPool must have run first.
		MemcachedClient mc = new MemcachedClient(poolName);

		testCacheLogGenerationSameInterval(numOperation, p, mc);
		HashSet<String> uniqueDel = new HashSet<String>();
		// uniqueDel collects the "lower-upper" strings of deleted intervals.
		testCacheLogsGeneration(numUsers, insertRatio, numOperation, p, mc,
				warm, uniqueDel);

		testCompactionLogs(p, mc, poolName);

	}

	// testing lists always delete and insert to same interval
	private static void testCacheLogGenerationSameInterval(int numOperation,
			TreePartition p, MemcachedClient mc) {
		// Each pass inserts key "1" on [1,2] and deletes that interval again, writing through mc
		// each time.
		for (int i = 0; i < numOperation; i++) {
			if (i % 10000 == 0) {
				System.out.println("Performed " + i + " actions out of "
						+ numOperation);
			}

			p.insert(1, 2, "1", mc, false);
			p.delete(1, 2, mc, false);

		}
	}

	private static HashSet<String> generateActionsBufferedWrites(
			int numUsers,
			float insertRatio,
			int numOperation,
			BufferedTreePartition p,
			MemcachedClient mc) {
		return null;
	}

	/**
	 * Size check first, then containment; for sets, equal size plus containment means equal
	 * contents.
	 */
	private static boolean compare(Set<Integer> orgTree, Set<Integer> newTree) {
		if (orgTree.size() != newTree.size()) {
			System.out.println("Tree sizes not match: org size="
					+ orgTree.size() + ", new size=" + newTree.size());
			return false;
		}
		for (int x : orgTree) {
			if (!newTree.contains(x)) {
				System.out.println("Item " + x + " not exist in new tree");
				return false;
			}
		}
		return true;
	}

	// tests compaction
	private static void testCompactionLogs(TempPartition p,
			MemcachedClient mc, String poolName) 

	{

		// Both maps are keyed by the partition id and hold only this partition and its lock.
		ConcurrentHashMap<Integer, TempPartition> t = new ConcurrentHashMap<Integer, TempPartition>();
		t.put(p.getPid(), p);
		ConcurrentHashMap<Integer, LockPartition> l = new ConcurrentHashMap<Integer, LockPartition>();
		LockPartition lp = new LockPartition();
		l.put(p.getPid(), lp);
		CompactThread thread = new CompactThread(t, l, poolName, 600000L,
				ITComp.hash, true, true);
		// compactLogs is called directly on this thread; the CompactThread is never started here.
		// Element 1 of its result is reported as the recent delete count.
		int recentDeletes = thread.compactLogs(p, lp,
				new HashMap<>(), true)[1];
		System.out.println("Compacted " + thread.deletedlogsCount + " logs");
		System.out.println("Recent Delete Count=" + recentDeletes);

		IntervalTree orgTree = p.getTree();
		TreePartition newp = new TreePartition("abc", 0, 1000, 2000);
		// Element 0 of recover's result is reported as the number of logs read.
		long count = newp.recover(mc)[0];
		System.out.println("Recovery read " + count + " logs");
		IntervalTree newTree = newp.getTree();
		boolean result = compare(orgTree, newTree);
		System.out.println("Test for compacting cached logs returned:" + result);
	}

	private static void testCacheLogsGeneration(int numUsers, float insertRatio,
			int numOperation,
			TempPartition p,
			MemcachedClient mc, boolean warm,
			HashSet<String> uniqueDeletes) {
		uniqueDeletes.addAll(generateActions(numUsers, insertRatio, numOperation, p, mc, warm));
		IntervalTree orgTree = p.getTree();
		List<IntervalData> list = orgTree.getAll();
		System.out.println("Tree size=" + list.size());
		System.out.println("LSN count=" + p.getLsn());
		// Totals the keys held by every interval in the original tree.
		int keyscount = 0;
		for (IntervalData i : list) {
			keyscount += i.getKeys().size();
		}
		System.out.println("Keys count=" + keyscount);
		System.out.println("Insert Count=" + insertCount);
		System.out.println("Delete Count=" + deleteCount);
		System.out.println("Unique Delete Count=" + uniqueDeletes.size());
		System.out.println("Delete Keys Count=" + deleteKeysCount);
		// Flushes p's buffers before a fresh partition recovers from the cache.
		p.flushALLBuffer(mc);
		TreePartition newp = new TreePartition("abc", 0, 1000, 2000);
		long count = newp.recover(mc)[0];
		System.out.println("Recovery read " + count + " logs");
		IntervalTree newTree = newp.getTree();
		boolean result = compare(orgTree, newTree);
		System.out.println("Test for caching tree log records returned:"
				+ result);

	}

	/**
	 * Matches each original interval by lookup in the new tree, then checks bounds and key sets. A
	 * null key set counts as empty, so null on one side and an empty set on the other compare
	 * equal.
	 */
	private static boolean compare(IntervalTree orgTree, IntervalTree newTree) {
		List<IntervalData> orgList = orgTree.getAll();
		List<IntervalData> newList = newTree.getAll();
		if (orgList.size() != newList.size()) {
			System.out.println("Tree sizes not match: org size="
					+ orgList.size() + ", new size=" + newList.size());
			return false;
		}

		for (IntervalData interval : orgList) {
			IntervalData newInterval = newTree.get(interval.getInterval());
			if (newInterval == null) {
				System.out.println(interval.getInterval().toString()
						+ " not found in new tree");
				return false;
			}
			if (newInterval.getLower() != interval.getLower()
					|| newInterval.getUpper() != interval.getUpper()) {
				System.out.println("Bounds not match");
				return false;
			}
			Set<String> keys = interval.getKeys();
			Set<String> newKeys = newInterval.getKeys();
			if (keys == null) {
				keys = new HashSet<String>();
			}
			if (newKeys == null) {
				newKeys = new HashSet<String>();
			}

			if (newKeys.size() != keys.size()) {
				System.out.println("Key sizes not match: org size="
						+ keys.size() + ", new size=" + newKeys.size());
				return false;
			}

			for (String k : keys) {
				if (!newKeys.contains(k)) {
					System.out.println("Key:" + k + " not found in new tree");
					return false;
				}
			}

		}
		return true;
	}

	private static HashSet<String> generateActions(int numUsers,
			float insertRatio, int numOperation, TempPartition p,
			MemcachedClient mc, boolean warm) {

		insertCount = 0;
		deleteCount = 0;
		int treeSize = 0;
		boolean first = true;
		boolean printAlready = false;
		long totalbytes = 0;
		int userCount = 0;
		HashSet<String> deleteIntervals = new HashSet<String>();
		int key = 0;
		// A static limit, so it changes every TreePartition, including the ones rebuilt for
		// recovery.
		TreePartition.BUFFER_LIMIT = 50;
		for (int i = 0; i < numOperation; i++) {
			if (i % 10000 == 0) {
				System.out.println("Performed " + i + " actions out of "
						+ numOperation);
			}

			char op = operationChooser(insertRatio);
			// upper is in [0, numUsers) and lower in [0, upper); upper 0 is special-cased because
			// nextInt(0) throws. For example upper 5 gives lower 0 to 4.
			int upper = random.nextInt(numUsers);
			int lower = 0;
			if (upper == 0)
				lower = 0;
			else
				lower = random.nextInt(upper);
			if (op == INSERT_ACTION) {
				if (warm) {
					// Warm mode replaces the random bounds with consecutive intervals [n, n+4].
					lower = userCount;
					userCount++;
					upper = lower + 4;
				}
				// Estimated bytes: 18 plus the key's decimal digits, so key 123 adds 21; each
				// delete adds 14.
				totalbytes += 18 + String.valueOf(key).length();

				// r starts true, so an exception during insert neither prints the first-failure
				// message nor clears first.
				boolean r = true;
				try {
					r = p.insert(lower, upper, String.valueOf(key), mc, false);
					if (r) {
						treeSize++;
					}
					// first turns false only after a failed insert, so this prints once, on the
					// first later success.
					if (!first && r && !printAlready) {
						printAlready = true;
						System.out
								.println("insert failed and then succeded");
					}
				} catch (Exception ex) {
					System.out.println(String.format(
							"Exception total bytes %d MB", totalbytes
									/ (1024 * 1024)));
					ex.printStackTrace();
				}

				if (!r && first) {
					System.out.println(String.format(
							"First insert fail total bytes %d MB and size %d",
							totalbytes / (1024 * 1024), p.getAll().size()));
					first = false;
				}

				// key advances even when the insert failed or threw, so every attempt uses a new
				// key.
				insertCount++;
				key++;
			} else {
				List<IntervalData> list = p.getTree().getAll();
				// On an empty tree the delete draw does nothing and is not counted.
				if (!list.isEmpty()) {
					int toDel = random.nextInt(list.size());
					deleteCount++;
					IntervalData item = list.get(toDel);
					totalbytes += 14;
					deleteIntervals.add(item.getLower() + "-" + item.getUpper());
					IntervalData data = p.delete(item.getLower(),
							item.getUpper(), mc, false);
					// treeSize is a running estimate that is printed next to the real tree size.
					treeSize--;
					deleteKeysCount = deleteKeysCount + data.getKeys().size();

				}
			}
		}
		System.out.println("Total MB=" + totalbytes / (1024 * 1024));
		System.out.println("Computed tree size=" + treeSize);

		return deleteIntervals;
	}

	private static char operationChooser(float insertRatio) {

		int v = random.nextInt(100);
		// The cast truncates, so 0.90 gives 90; with draws 0 to 99, a ratio of 1.0 inserts every
		// time.
		int insert = (int) (insertRatio * 100);
		if (v < insert)
			return INSERT_ACTION;
		else
			return DELETE_ACTION;

	}

	// one hash code a memcached server, the numeric part of a key picking it
	static KeyHashCode keyHashCode(String cacheServers) {
		// Codes are built lazily on first use as 0..n-1 for n servers; three servers give {0, 1,
		// 2}.
		return new KeyHashCode() {

			int[] cacheCodes = null;

			@Override
			public int[] getHashCodes() {

				if (cacheCodes == null) {
					cacheCodes = new int[cacheServers.split(",").length];
					for (int i = 0; i < cacheCodes.length; i++) {
						cacheCodes[i] = i;
					}
				}
				return cacheCodes;
			}

			@Override
			public Integer getHashCode(String key) {
				// the numeric part sits between the first and last underscore
				String startKey = key;
				if (key.contains("_")) {
					startKey = key.substring(key.indexOf("_") + 1,key.lastIndexOf("_"));
				}

				// For key "a_17_b" the part between the underscores is 17, and 17 % 3 = 2 picks
				// server code 2. A key with no underscore is parsed whole.
				return Integer.parseInt(startKey) % getHashCodes().length;
			}

			@Override
			public int[] getReplicas(int id) {
				return null;
			}
		};
	}

	static void initPool(String poolName, String cacheServers) {
		// All settings must be applied before initialize: 100 initial and minimum connections, 200
		// maximum, Nagle on.
		SockIOPool pool = SockIOPool.getInstance(poolName);
		pool.setServers(cacheServers.split(","));
		pool.setInitConn(100);
		pool.setMinConn(100);
		pool.setMaxConn(200);
		pool.setMaintSleep(0); // Disable maint thread
		pool.setNagle(true);
		pool.initialize();
	}

}
