/*
 * Keeps, per domain name, the handlers for this process's tree, buffered-tree and lock partitions,
 * and routes each call to the handler of its domain along with the partition id. Handlers are
 * created on first lookup, so every method works for a domain that has not been seen before and
 * then finds it empty. Tree calls pass a MemcachedClient down for the partitions' cached logs.
 * Lease calls go to a LockPartition, which may block the caller. Buffer ids live in the buffered
 * trees as one-point intervals.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.client.ITComp;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * The partitions this process holds, per domain name: the calls that ITComp makes
 * for its local partitions and the RequestHandler for remote ones.
 */
public class ITCompServer {
	public static ConcurrentHashMap<String, ITComp> itcomps = new ConcurrentHashMap<String, ITComp>();
	public static ConcurrentHashMap<String, TreeHandler> treeHandlers = new ConcurrentHashMap<String, TreeHandler>();
	public static ConcurrentHashMap<String, BufferedTreeHandler> bufferedTreeHandlers = new ConcurrentHashMap<String, BufferedTreeHandler>();
	public static ConcurrentHashMap<String, LockHandler> lockHandlers = new ConcurrentHashMap<String, LockHandler>();

	public static TreeHandler getTreeHandler(String domainName) {
		// computeIfAbsent builds the handler with the domain name only on the first lookup, so
		// concurrent callers get the same instance; even a stats call creates an empty handler.
		return treeHandlers.computeIfAbsent(domainName, TreeHandler::new);
	}

	public static BufferedTreeHandler getBufferedTreeHandler(String domainName) {
		return bufferedTreeHandlers.computeIfAbsent(domainName, BufferedTreeHandler::new);
	}

	public static LockHandler getLockHandler(String domainName) {
		return lockHandlers.computeIfAbsent(domainName, LockHandler::new);
	}

	public static boolean insertInterval(String domainName, int x, int y, int pId, String cachedKey,
			MemcachedClient mc) {
		// The handler finds partition pId and inserts cachedKey into [x, y]; the boolean is its
		// result.
		return getTreeHandler(domainName).insertInterval(x, y, pId, cachedKey, mc);
	}

	public static List<IntervalData> overlappers(String domainName, int x, int y, int pId, MemcachedClient mc) {
		return getTreeHandler(domainName).overlappers(x, y, pId, mc);
	}

	public static IntervalData deleteInterval(String domainName, int x, int y, int pId, MemcachedClient mc) {
		return getTreeHandler(domainName).deleteInterval(x, y, pId, mc);
	}

	/** @return the lease id, -2 where this process holds no lock for pId, -1 where it is revoked */
	public static int acquireLeaseOnRange(String domainName, int x, int y, int pId, int mode) {
		// getPartitionLock gives null for a partition whose lock is not held in this process.
		LockPartition lock = getLockHandler(domainName).getPartitionLock(pId);
		if (lock == null) {
			return -2;
		}
		// May block until the overlapping holders release; it returns -1 without waiting once the
		// partition is revoked.
		return lock.acquire(x, y, mode);
	}

	public static boolean releaseLeaseOnRange(String domainName, int a, int b, int pId, int lease) {
		LockPartition lock = getLockHandler(domainName).getPartitionLock(pId);
		if (lock == null) {
			return false;
		}
		// A release is passed to the IntervalLock without any revoke check, so it goes through
		// even after a revoke. It fails unless both lease and [a, b] match a held lock.
		return lock.release(lease, a, b);
	}

	public static boolean insertBufferId(String domainName, int pId, int userId, MemcachedClient mc) {
		// A buffer id is stored as the point interval [userId, userId] under its decimal string;
		// for example, 42 becomes [42, 42] with key "42".
		return getBufferedTreeHandler(domainName).insertInterval(userId, userId, pId, String.valueOf(userId), mc);
	}

	public static boolean deleteBufferId(String domainName, int pId, int userId, MemcachedClient mc) {
		// deleteInterval returns the removed data, or null when that point is not in partition
		// pId, which gives false.
		return getBufferedTreeHandler(domainName).deleteInterval(userId, userId, pId, mc) != null;
	}

	/** @return the user ids buffered in [min, max] of partition pId; none where it is not here */
	public static Set<Integer> getBufferIds(String domainName, int pId, int min, int max, MemcachedClient mc) {
		Set<Integer> ids = new HashSet<Integer>();
		// Every buffered entry is a point, so its lower bound is the id itself; the set drops
		// repeats.
		for (IntervalData i : getBufferedTreeHandler(domainName).overlappers(min, max, pId, mc)) {
			ids.add(i.getLower());
		}
		return ids;
	}

	public static int getNumOfTreePartitions(String domainName) {
		return getTreeHandler(domainName).getNumOfPartitions();
	}

	public static int getNumOfLockPartitions(String domainName) {
		// Counts the lock partitions held for the domain, read from the handler's partition
		// collection.
		return getLockHandler(domainName).getPartitions().size();
	}

	public static JSONArray getTreeStats(String domainName) {
		return getTreeHandler(domainName).getStats();
	}

	public static JSONArray getLockStats(String domainName) {
		return getLockHandler(domainName).getStats();
	}
}
