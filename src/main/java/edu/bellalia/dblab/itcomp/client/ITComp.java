/*
 * Routes integer key ranges of one domain to the nodes that own them, and sends interval inserts,
 * deletes, overlap searches, buffer-id operations and range leases there. Partitions this node
 * owns are served by calling the in-process ITCompServer; other nodes get PacketFactory messages
 * over pooled sockets. Construction splits the domain into equal partitions, assigns them to nodes
 * in groups, round robin, and registers the local ones with the server handlers. It then starts
 * the socket server, greets each peer and can start a compaction thread. Most routed calls first
 * turn [x, y] into a map from node to partition ids, using the local range cache and waiting while
 * it shows a gap; lease acquisition follows revocations and merges by asking the new owner again.
 */
package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.intervaltree.RangeIntervalTree;
import edu.bellalia.dblab.itcomp.base.AsyncSocketServer;
import edu.bellalia.dblab.itcomp.base.PacketFactory;
import edu.bellalia.dblab.itcomp.base.SockIOPool;
import edu.bellalia.dblab.itcomp.base.SocketIO;
import edu.bellalia.dblab.itcomp.base.Utils;
import edu.bellalia.dblab.itcomp.server.BufferedTreePartition;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.TempPartition;
import edu.bellalia.dblab.itcomp.server.TreePartition;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * One instance serves one named domain on this node and is registered in ITCompServer.itcomps
 * under that name. Many fields are static, so every instance in the process shares them, and each
 * constructor call overwrites values such as hash, coordinator and memcachePoolName.
 */
public class ITComp {
	/** Maps ranges of the domain to the servers that own them. */
	public RangeIntervalTree rangeCache;

	/** total number of partitions */
	private int numOfPartitions;

	/** size of each partition */
	private int partitionSize;

	/**
	 * Key hash handed to every CompactThread this class creates; set from the constructor
	 * argument.
	 */
	public static KeyHashCode hash;

	/** pool of active server connections */
	private static ConcurrentHashMap<String, SockIOPool> sockPools = new ConcurrentHashMap<String, SockIOPool>();
	/**
	 * Binary semaphore that serialises adding new entries to sockPools, so two threads asking for
	 * the same new server end up sharing one pool.
	 */
	private static Semaphore poolsLock = new Semaphore(1);

	/**
	 * Read and reset by sync and shutdown, which wait until it reaches the number of peers,
	 * itcomps.length - 1.
	 */
	public static AtomicInteger syncCounter = new AtomicInteger(0);

	/**
	 * Partition id to range, consulted by the pid-based wait in contactCoord when rangeCache has
	 * no entry for that id.
	 */
	public static ConcurrentHashMap<Integer, RangeData> merged = new ConcurrentHashMap<Integer, RangeData>();

	/**
	 * Nanoseconds per millisecond, used to turn System.nanoTime differences into milliseconds.
	 */
	public static final long MILLIS_NANO = 1000000;

	/** list of hosts */
	private String[] itcomps;

	// boolean parameters
	private static boolean MEASURE_COMPACTION = false;

	// stats
	private static final AtomicInteger numInserts = new AtomicInteger(0);
	/**
	 * These counters only move when Stats.stats is on, and being static they sum calls from every
	 * domain in the process.
	 */
	private static final AtomicInteger numOverlappers = new AtomicInteger(0);
	private static final AtomicInteger numDeletes = new AtomicInteger(0);
	private static final AtomicInteger numAcquireLeases = new AtomicInteger(0);
	private static final AtomicInteger numReleaseLeases = new AtomicInteger(0);

	/** String to connect to my memcache client */
	public static String memcachePoolName;

	/** Memcached client to put logs into memcached*/
	private MemcachedClient mc = null;

	/** my client string */
	public String myClientstr;

	/** my client index */
	public int myIndex;

	static final Logger logger = Logger.getLogger(ITComp.class);

	/**
	 * Lease value handed back by handleRevoked_NotGranted when the partition a refused one now
	 * maps to is already part of the request, so no lease is recorded for it.
	 */
	private static final int PID_EXIST = -3;
	/**
	 * These two strings select BufferedTreePartition or TreePartition in the measurement methods.
	 */
	private static final String STATS_BUFFERED = "buffered";
	private static final String STATS_TREE_PARTITION = "interval tree";

	/**
	 * Coordinator address in host:port form; when it is null the constructor skips the coordinator
	 * handshake.
	 */
	public static String coordinator;

	/**
	 * Compaction worker started by the constructor on request; shutdown asks it to stop and joins
	 * it.
	 */
	public static Thread compaction;

	public static ExecutorService parallelExecutor;

	public static boolean bufferedReplication;

	private String domainName;

	/** 
	 * Constructor for ITComp client library. 	
	 * @param domainSize  Size of the domain of the data.
	 * @param numOfPartitions  Total number of partitions.
	 * @param groupFactor Number of consecutive partitions assigned to the same server.
	 * @param itcomps  The list of ITcomp servers. 
	 */
	public ITComp(String domainName, int itcompindex, int domainSize, int numOfPartitions, int groupFactor,
			String[] itcomps, boolean statsIn, String memcache, String coord, KeyHashCode hashcode, boolean cacheLog,
			boolean cacheBufferLog, boolean compactionThread, boolean bufferedLog, ExecutorService parallelExecutor) {
		// The order below matters: myClientstr must be known before populateCache, because
		// partitions are registered locally only when their owner string equals it. The socket
		// server starts only after the local partitions exist, and the peer handshakes follow it.
		this.domainName = domainName;
		this.myIndex = itcompindex;
		this.rangeCache = new RangeIntervalTree();
		hash = hashcode;
		coordinator = coord;
		this.bufferedReplication = bufferedLog;
		this.parallelExecutor = parallelExecutor;
		Stats.stats = statsIn;
		TreePartition.cacheLogs = cacheLog;
		BufferedTreePartition.cacheLogs = cacheBufferLog;
		memcachePoolName = memcache;
		// Memcached is needed only when one of the partition types caches its logs; otherwise the
		// pool name is dropped and mc stays null, which is what local server calls then receive as
		// their cache client.
		if (!cacheLog && !cacheBufferLog) {
			memcachePoolName = null;
		}

		if (memcachePoolName != null) {
			System.out.println("ITComp is caching logs");
			mc = new MemcachedClient(memcachePoolName);
		} else {
			System.out.println("ITComp is NOT caching logs");
		}

		if (Stats.stats) {
			resetStats();
		}

		this.itcomps = itcomps; // list of client strings
		int port = Integer.parseInt(itcomps[itcompindex].split(":")[1]);

		this.numOfPartitions = numOfPartitions;
		// Integer division; populateCache lets the last partition absorb the remainder.
		this.partitionSize = domainSize / numOfPartitions;

		// determine my client string
		try {
			// Node identity is the first non-loopback IPv4 address plus the port, so itcomps
			// entries must use that same address text for isLocal and populateCache to recognise
			// this node.
			String localIP = getFirstNonLoopbackAddress(true, false).getHostAddress();
			this.myClientstr = localIP + ":" + port;

		} catch (SocketException e) {
			e.printStackTrace();
		}

		try {
			if (coordinator != null) {
				handshakeCoord();
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		populateCache(domainName, domainSize, groupFactor);

		// need to create one server handler for each client, once it has its partitions
		if (itcomps.length > 1) {
			// Started only when there is more than one node; a single node serves every partition
			// in process.
			new AsyncSocketServer<>(itcomps.length, 10, port, RequestTokenWorker.class, domainName, myClientstr);
		}

		if (itcomps.length > 1) {
			System.out.println("Doing handshake.");
			for (String itcomp : itcomps) {
				try {
					// handShake skips this node's own entry, and a failed peer is only printed
					// before the loop moves on.
					handShake(itcomp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println("Handshake completed");
		}

		if (compactionThread) {
			long sleepMillis = 60000;
			// The constructor always compacts trees and polls every 60 seconds; the last argument
			// tells the thread whether any logs are cached.
			boolean compactTree = true;
			this.compaction = startCompactionThread(domainName, memcache, sleepMillis, compactTree,
					(cacheLog || cacheBufferLog));
		}

		// update ServerClient handler
		ITCompServer.itcomps.put(domainName, this);
	}

	/**
	 * Hands the thread this domain's tree and lock partition maps, so populateCache must have run
	 * first; the thread starts at once and is returned for shutdown to join.
	 */
	private Thread startCompactionThread(String domainName, String poolName, long sleepMillis, boolean compactTree,
			boolean original) {
		// check for dirty lock partitions
		CompactThread t = new CompactThread(ITCompServer.treeHandlers.get(domainName).getPartitions(),
				ITCompServer.lockHandlers.get(domainName).getPartitions(), poolName, sleepMillis, hash,
				compactTree, original);
		System.out.println("Starting compaction thread...");
		Thread thread = new Thread(t);
		thread.start();
		return thread;

	}

	/**
	 * Example: domainSize 1000, 4 partitions, groupFactor 2 and three nodes give partitionSize 250
	 * and ranges [0,249], [250,499], [500,749], [750,1000], owned by nodes 0, 0, 1, 1. With more
	 * partitions the owner index wraps modulo the node count. Every node builds the same full
	 * cache but creates lock, tree and buffered-tree partitions only for those it owns.
	 */
	private void populateCache(String domainName, int domainSize, int groupFactor) {
		for (int i = 0; i < numOfPartitions; i++) {
			int idx = (i / groupFactor) % itcomps.length;

			int lb = i * partitionSize;
			int ub = (i + 1) * partitionSize - 1;
			// The last partition ends at domainSize itself, inclusive, so it covers both the
			// remainder of the division and the value domainSize.
			if (i == numOfPartitions - 1) {
				ub = domainSize;
			}
			rangeCache.insert(new RangeData(new Interval1D(lb, ub), itcomps[idx], i));
			// add partitions to handlers
			if (itcomps[idx].equals(myClientstr)) {
				// initialize the partition locks for myIndex
				ITCompServer.getLockHandler(domainName).addPartitionLock(i);
				ITCompServer.getTreeHandler(domainName).addTree(i, lb, ub);
				ITCompServer.getBufferedTreeHandler(domainName).addTree(i, lb, ub);
			}
		}
	}

	/**
	 * Sends this node's identity to the coordinator and reads one int status, 0 meaning success; a
	 * failure is only printed and construction carries on.
	 */
	private void handshakeCoord() throws IOException {
		System.out.println(myClientstr + " tries to connect to Coord:" + coordinator);
		byte[] bytes = PacketFactory.createMessageHandShakeCoord(myClientstr);
		SocketIO sock = getConnection(coordinator);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(coordinator).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Handshake with Coord " + coordinator + " succeeded.");
		} else {
			System.out.println("Handshake with Coord " + coordinator + " failed.");
		}
	}

	private void resetStats() {
		numInserts.set(0);
		numOverlappers.set(0);
		numDeletes.set(0);
		numAcquireLeases.set(0);
		numReleaseLeases.set(0);
	}

	private void handShake(String itcomp) throws IOException {
		if (itcomp.equals(myClientstr)) {
			return;
		}
		System.out.println(myClientstr + "tries to connect to " + itcomp);
		byte[] bytes = PacketFactory.createMessageHandShake();
		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Handshake with " + itcomp + " succeeded.");
		} else {
			System.out.println("Handshake with " + itcomp + " failed.");
		}
	}

	/**
	 * Walks the interfaces in platform order and returns the first non-loopback address of the
	 * wanted family. With preferIpv4 true, IPv6 addresses are skipped; with preferIPv6 true, IPv4
	 * ones are; with both false, the first of either kind wins. Returns null when no such address
	 * exists.
	 */
	private static InetAddress getFirstNonLoopbackAddress(boolean preferIpv4, boolean preferIPv6) throws SocketException {
		Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		while (en.hasMoreElements()) {
			NetworkInterface i = en.nextElement();
			for (Enumeration<InetAddress> en2 = i.getInetAddresses(); en2.hasMoreElements();) {
				InetAddress addr = en2.nextElement();
				if (!addr.isLoopbackAddress()) {
					if (addr instanceof Inet4Address) {
						if (preferIPv6) {
							continue;
						}
						return addr;
					}
					if (addr instanceof Inet6Address) {
						if (preferIpv4) {
							continue;
						}
						return addr;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Return a set of servers that own any intervals from [x, y]
	 * @param x
	 * @param y
	 * @return a list of servers.
	 */
	private Map<String, Set<Integer>> getServers(int x, int y) {
		// The result maps each owner string to the ids of its partitions that touch [x, y]. A
		// reversed interval yields null, which each caller logs and turns into false or null.
		// While the cached pieces are empty or not contiguous it keeps waiting through
		// contactCoord and checking again, and the map keeps the entries added by earlier
		// attempts.
		if (x > y) {
			logger.fatal("Expect x <= y");
			return null;
		}

		List<RangeData> ranges = rangeCache.searchAll(new Interval1D(x, y));
		Map<String, Set<Integer>> map = new HashMap<String, Set<Integer>>();

		boolean hasGap = checkResults(ranges, map);
		while (hasGap) {
			ranges = contactCoord(x, y);
			hasGap = checkResults(ranges, map);
		}

		return map;

	}

	/**
	 * Sends no message: it pauses ten seconds and searches the local range cache again, picking up
	 * any entries added to rangeCache meanwhile, such as those inserted from lease replies.
	 */
	private List<RangeData> contactCoord(int x, int y) {
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rangeCache.searchAll(new Interval1D(x, y));
	}

	/**
	 * Sorts the ranges by lower bound and requires each to start right after the previous one
	 * ends: [0,99] then [100,199] passes because 100 - 99 = 1, while [0,99] then [150,199] is a
	 * gap. Only neighbours are compared, not the ends of the queried interval. Owners and pids met
	 * before a gap are still added to the map, and an empty list counts as a gap.
	 */
	private boolean checkResults(List<RangeData> ranges, Map<String, Set<Integer>> map) {
		boolean hasGap = false;
		int lastmax = -1;
		boolean first = true;

		if (ranges.isEmpty()) {
			hasGap = true;
			return hasGap;
		}

		Collections.sort(ranges, RangeData.Comparators.LOWER);
		for (RangeData range : ranges) {
			// check continiuty
			if (first) {
				first = false;
			} else {
				if ((range.getInterval().min - lastmax) != 1) {
					hasGap = true;
					break;
				}
			}
			lastmax = range.getInterval().max;

			// add the server to the map
			String s = range.getClient();
			Set<Integer> set = map.get(s);
			if (set == null) {
				set = new HashSet<Integer>();
				map.put(s, set);
			}
			set.add(range.getPid());
		}

		return hasGap;
	}

	/**
	 * Return socket from the pool for the server.
	 * @param server
	 * @return
	 */
	private SocketIO getConnection(String server) {
		// Double-checked creation: the lock-free lookup covers the common case, and the second
		// lookup under poolsLock keeps two threads from each creating a pool for the same server.
		// Callers return the socket with checkIn on that pool after reading the reply.
		SockIOPool pool = sockPools.get(server);
		if (pool == null) {
			try {
				poolsLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pool = sockPools.get(server);
			if (pool == null) {
				pool = new SockIOPool(server, 10);
				sockPools.put(server, pool);
			}
			poolsLock.release();
		}

		return pool.getConnection();
	}

	/**
	 * Return true if the server is local. Otherwise, return false.	 
	 * @param server
	 * @return true if the server is local. Otherwise, return false.	
	 */
	private boolean isLocal(String server) {
		// Plain string equality with myClientstr, so both must use exactly the same host:port
		// text.
		return server.equals(this.myClientstr);
	}

	/**
	 * A single id [userId, userId] lies in exactly one partition, so the map holds one owner with
	 * one pid, and the loop keeps the last entry it sees. A local owner is served in process; a
	 * remote one gets one request and replies with an int that is 0 on success.
	 */
	public boolean insertBufferId(int userId) throws IOException {
		Map<String, Set<Integer>> mapServers = getServers(userId, userId);
		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		// one server and one partition.
		assert (mapServers.size() == 1);
		String server = null;
		int pId = 0;
		for (String key : mapServers.keySet()) {
			assert (mapServers.get(key).size() == 1);
			server = key;
			pId = mapServers.get(server).toArray(new Integer[0])[0];
		}
		if (isLocal(server)) {
			return ITCompServer.insertBufferId(domainName, pId, userId, mc);
		}

		byte[] bytes = PacketFactory.createMessageInsertBufferId(pId, userId);
		SocketIO sock = getConnection(server);
		sock.writeBytes(bytes);
		bytes = sock.readBytes();
		sockPools.get(server).checkIn(sock);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		int res = buff.getInt();
		if (res != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Same routing as insertBufferId but sends a delete request; any non-zero status from a remote
	 * owner becomes false.
	 */
	public boolean deleteBufferId(int userId) throws IOException {
		Map<String, Set<Integer>> mapServers = getServers(userId, userId);
		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		// one server and one partition.
		assert (mapServers.size() == 1);
		String server = null;
		int pId = 0;
		for (String key : mapServers.keySet()) {
			assert (mapServers.get(key).size() == 1);
			server = key;
			pId = mapServers.get(server).toArray(new Integer[0])[0];
		}
		if (isLocal(server)) {
			return ITCompServer.deleteBufferId(domainName, pId, userId, mc);
		}

		byte[] bytes = PacketFactory.createMessageDeleteBufferId(pId, userId);
		SocketIO sock = getConnection(server);
		sock.writeBytes(bytes);
		bytes = sock.readBytes();
		sockPools.get(server).checkIn(sock);
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		int res = buff.getInt();
		if (res != 0) {
			return false;
		}

		return true;
	}

	/**
	 * Unions the buffered ids in [min, max] from every owning partition. A remote reply is a
	 * status int, then a count and that many ids; a non-zero status adds nothing. Null comes back
	 * only when routing fails, while a server error just leaves that server's ids out.
	 */
	public Set<Integer> getBufferIds(int min, int max) throws IOException {
		Map<String, Set<Integer>> mapServers = getServers(min, max);

		Set<Integer> set = new HashSet<Integer>();

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		for (String server : mapServers.keySet()) {
			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					set.addAll(ITCompServer.getBufferIds(domainName, pId, min, max, mc));
				}
				continue;
			}

			byte[] bytes = PacketFactory.createMessageGetBufferIds(mapServers.get(server), min, max);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			ByteBuffer buff = ByteBuffer.wrap(bytes);
			int res = buff.getInt();
			if (res == 0) {
				int size = buff.getInt();
				for (int i = 0; i < size; i++) {
					set.add(buff.getInt());
				}
			}

		}

		return set;
	} // end getBufferIds

	/** 
	 * Insert the interval [x,y] in the servers. It will add the interval into both interval tree and the lock partitions.
	 * @param x  Interval min.
	 * @param y  Interval max.
	 * @throws IOException 
	 */
	public boolean insertInterval(int x, int y, String scanKey) throws IOException {
		// Local partitions are updated one call at a time, while each remote owner gets one
		// message carrying all its partition ids. A failure on one partition or server makes the
		// result false but does not stop the rest, so after false some partitions may already hold
		// the interval.
		if (Stats.stats)
			numInserts.incrementAndGet();
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		boolean success = true;
		// send messages to severs
		for (String server : mapServers.keySet()) {

			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					boolean res = ITCompServer.insertInterval(domainName, x, y, pId, scanKey, mc);
					if (!res) {
						success = false;
					}
				}
				continue;
			}

			byte[] bytes = PacketFactory.createMessageInsertInterval(mapServers.get(server), x, y, scanKey);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			ByteBuffer buff = ByteBuffer.wrap(bytes);
			int res = buff.getInt();
			if (res != 0) {
				logger.fatal(String.format("Error in inserting interval [%s,%s] %s", x, y, scanKey));
				success = false;
			}

		}
		return success;

	}

	/** 
	 * Search an interval [x,y] and return all the overlapping intervals.
	 * @param x  Interval min.
	 * @param y  Interval max.
	 * @return a list of intervals that overlaps [x,y]. An interval will appear a few times if it overlaps [x,y] for a couple of times. 
	 * @throws IOException 
	 */
	public List<IntervalData> overlappers(int x, int y) throws IOException {
		// Results are appended partition by partition with no removal of duplicates. A remote
		// reply is a count followed, for each interval, by min, max, a key count and each key as a
		// length-prefixed byte string; unlike the other replies it has no leading status.
		if (Stats.stats)
			numOverlappers.incrementAndGet();
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}

		List<IntervalData> list = new LinkedList<IntervalData>();

		// send messages to severs
		for (String server : mapServers.keySet()) {

			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					list.addAll(ITCompServer.overlappers(domainName, x, y, pId, mc));
				}
				continue;
			}

			byte[] bytes = PacketFactory.createMessageOverlappers(mapServers.get(server), x, y);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			bytes = sock.readBytes();
			sockPools.get(server).checkIn(sock);
			ByteBuffer buff = ByteBuffer.wrap(bytes);
			int size = buff.getInt();
			for (int i = 0; i < size; i++) {
				int min = buff.getInt();
				int max = buff.getInt();
				Interval1D interval = new Interval1D(min, max);
				IntervalData idata = new IntervalData(interval);

				int ksize = buff.getInt();
				for (int j = 0; j < ksize; j++) {
					byte[] kbytes = new byte[buff.getInt()];
					buff.get(kbytes);
					String key = Utils.getStringFromBytes(kbytes);
					idata.addKey(key);
				}
				list.add(idata);
			}

		}
		return list;
	}

	/** 
	 * Delete an interval from the system. Make sure the interval exists prior to invoking this call. 
	 * @param x  Interval min.
	 * @param y  Interval max.
	 * @return true if the interval was deleted from all its partitions.
	 * @throws IOException 
	 */
	public boolean deleteInterval(int x, int y) throws IOException {
		// A local partition signals failure by returning null, a remote one by a non-zero status.
		// As with inserts, the remaining partitions are still processed after a failure.
		if (Stats.stats)
			numDeletes.incrementAndGet();
		Map<String, Set<Integer>> mapServers = getServers(x, y);

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return false;
		}

		boolean success = true;
		// send messages to severs
		for (String server : mapServers.keySet()) {

			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					IntervalData idata = ITCompServer.deleteInterval(domainName, x, y, pId, mc);
					if (idata == null) {
						success = false;
					}
				}
				continue;
			}

			byte[] bytes = PacketFactory.createMessageDeleteInterval(mapServers.get(server), x, y);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);
			int res = buff.getInt();
			if (res != 0) {
				logger.fatal(String.format("Error in deleting interval [%s,%s]", x, y));
				success = false;
			}

		}
		return success;
	}

	/** 
	 * Acquire the read or write lock on the interval [min,max].
	 * @param min  Interval min.
	 * @param max  Interval max.
	 * @param mode  mode of the lock (READ | WRITE).
	 * @return a map from partition id to the lease acquired on that partition.
	 * @throws IOException 
	 */
	public Map<Integer, Integer> acquireLeaseOnRange(int min, int max, int mode) throws IOException {
		// Only this overload counts toward the lease statistic; the retries made by
		// handleRevoked_NotGranted call the five-argument form directly and are not counted.
		if (Stats.stats)
			numAcquireLeases.incrementAndGet();
		return acquireLeaseOnRange(min, max, mode, null, -1);
	}

	public Map<Integer, Integer> acquireLeaseOnRange(int min, int max, int mode, String requestedClient,
			int requestedPid) throws IOException {
		// With a requested client, routing is skipped and only that one partition is asked of that
		// node; handleRevoked_NotGranted uses this to retry a partition at its new owner. A lease
		// of -1 may come with new owner details and leads to a retry at that owner; -2 leads to a
		// retry after looking the owner up again. The retry's pid and lease replace the old ones.
		Map<String, Set<Integer>> mapServers = null;
		if (requestedClient == null) {
			mapServers = getServers(min, max);
		} else {
			mapServers = new HashMap<String, Set<Integer>>();
			HashSet<Integer> id = new HashSet<Integer>();
			id.add(requestedPid);
			mapServers.put(requestedClient, id);

		}

		if (mapServers == null) {
			logger.fatal("Could not find any server for the interval.");
			return null;
		}
		// sort servers and acquire lease in order.
		// TODO: store the list of servers in a TreeSet
		String[] servers = mapServers.keySet().toArray(new String[0]);
		Arrays.sort(servers);

		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();

		// send messages to severs
		for (String server : servers) {

			if (isLocal(server)) {
				for (int pId : mapServers.get(server)) {
					int lease = ITCompServer.acquireLeaseOnRange(domainName, min, max, pId, mode);
					// For a local -1, the current owner is read from rangeCache; if it has no
					// entry, client stays null and handleRevoked_NotGranted looks the owner up,
					// waiting if needed.
					if (lease == -1) {
						RangeData r = getRevokedInfo(pId);
						String client = null;
						if (r != null) {
							client = r.getClient();
						}
						int[] pid_lease = handleRevoked_NotGranted(min, max, mode, client, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];

					}

					if (lease == -2) {
						int[] pid_lease = handleRevoked_NotGranted(min, max, mode, null, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];
					}

					// PID_EXIST means the remapped pid is already in mapServers for this call, so
					// skipping it avoids storing a second lease for the same pid.
					if (lease != PID_EXIST)
						leases.put(pId, lease);
				}
				continue;
			}

			Set<Integer> pidList = mapServers.get(server);
			byte[] bytes = PacketFactory.createMessageRangeLease(pidList, min, max, mode);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);
			int code = buff.getInt();
			if (code == 0) {
				int size = buff.getInt();
				for (int i = 0; i < size; i++) {
					int pId = buff.getInt();
					int lease = buff.getInt();
					// Each reply entry holds pid and lease, and for -1 also a flag. A flag of 1 is
					// followed by the new owner's length-prefixed IP, its port and the partition's
					// bounds, which go into rangeCache before the retry at that owner.
					if (lease == -1) {

						int provided = buff.getInt();
						String client = null;
						if (provided == 1) {
							byte[] ipbytes = new byte[buff.getInt()];
							buff.get(ipbytes);
							String ip = Utils.getStringFromBytes(ipbytes);
							int port = buff.getInt();
							client = ip + ":" + port;

							int lb = buff.getInt();
							int ub = buff.getInt();
							rangeCache.insert(new RangeData(new Interval1D(lb, ub), client, pId));
						}

						int[] pid_lease = handleRevoked_NotGranted(min, max, mode, client, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];

					}

					if (lease == -2) {
						int[] pid_lease = handleRevoked_NotGranted(min, max, mode, null, pId, server, mapServers);
						pId = pid_lease[0];
						lease = pid_lease[1];
					}

					if (lease != PID_EXIST) {
						leases.put(pId, lease);
					}
				}
				continue;
			}

			// A non-zero reply code is only logged, and that server's partitions get no entry in
			// the returned map.
			logger.fatal("Server replied with error " + code);

		}

		return leases;
	}

	/**
	 * Helper method to handle the revoke, denied, or expected not granted message. 
	 * @param a
	 * @param b
	 * @param mode
	 * @param client
	 * @param pId
	 * @param mapServers
	 * @return pid, lease
	 * @throws IOException
	 */
	private int[] handleRevoked_NotGranted(int a, int b, int mode, String client, int pId, String oldClient,
			Map<String, Set<Integer>> mapServers) throws IOException {

		// Returns {pid, lease}. With no new owner given, it reads the cached range for pId and, if
		// there is none or it still names the server that refused, waits through the pid-based
		// contactCoord. If that range carries another pid the request moves to it: say partition
		// 5, refused by A, now maps to pid 4 on B and B's set already holds 4, the result is {4,
		// PID_EXIST} and no request is sent. Otherwise the recursive call takes exactly one lease
		// from the chosen owner.
		int[] pid_lease = new int[2];
		pid_lease[0] = pId;
		if (client == null) {
			RangeData range = rangeCache.get(pId);
			// If the cached range still names the refusing server, contactCoord(pId) sleeps one
			// second and returns that same entry, so the retry goes back to that server after the
			// pause.
			if (range == null || range.getClient().equals(oldClient))
				range = contactCoord(pId);
			client = range.getClient();
			if (range.getPid() != pId) {
				System.out.println("PID " + pId + " changed to " + range.getPid());
				pId = range.getPid();
				pid_lease[0] = pId;
				// check if the pid exists: returns pid_exist if so. 
				Set<Integer> pIds = mapServers.get(range.getClient());
				if (pIds != null && pIds.contains(pId)) {
					System.out.println("PID " + pId + " already in the list");
					pid_lease[1] = PID_EXIST;
					return pid_lease;
				}
			}

		}

		Map<Integer, Integer> map = acquireLeaseOnRange(a, b, mode, client, pId);
		// The recursive call may itself follow further revocations before it returns.
		assert (map.size() == 1) : "expecting one lease for pid=" + pId + " but got " + map.size() + " leases";
		pid_lease[1] = map.values().iterator().next();

		return pid_lease;
	}

	/**
	 * Waits one second, then keeps polling once a second until rangeCache or, from the second look
	 * on, merged has an entry for pId; it returns null only when interrupted.
	 */
	private RangeData contactCoord(int pId) {
		try {
			Thread.sleep(1000);
			RangeData range = rangeCache.get(pId);
			while (range == null) {
				Thread.sleep(1000);
				range = rangeCache.get(pId);
				if (range == null) {
					range = merged.get(pId);
				}
			}
			return range;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Current cached owner range of a partition, or null when rangeCache holds no entry for that
	 * pid.
	 */
	public RangeData getRevokedInfo(Integer pid) {
		return rangeCache.get(pid);

	}

	/** 
	 * Release the leases acquired for some interval.
	 * @param leases  the leases returned by acquireLeaseOnRange.
	 * @return false where a partition of the leases is not in the range cache; failures of a server are logged.
	 * @throws IOException 
	 */
	public boolean releaseLeaseOnRange(Map<Integer, Integer> leases, int a, int b) throws IOException {
		// Leases are grouped by each partition's owner as cached now in rangeCache. Every pid is
		// checked before any release is sent, so one missing entry means nothing is released.
		// Otherwise the result is true: remote failures are only logged and local release results
		// are not checked.
		if (Stats.stats) {
			numReleaseLeases.incrementAndGet();
		}
		Map<String, Map<Integer, Integer>> mapServers = new HashMap<String, Map<Integer, Integer>>();

		// get list of servers to contact
		for (Integer pId : leases.keySet()) {

			if (rangeCache.get(pId) == null) {
				System.out.println("pid:" + pId + " is null");
				return false;
			}
			String s = rangeCache.get(pId).getClient();
			Map<Integer, Integer> set = mapServers.get(s);
			if (set == null) {
				set = new HashMap<Integer, Integer>();
				mapServers.put(s, set);
			}
			set.put(pId, leases.get(pId));
		}

		for (String server : mapServers.keySet()) {

			if (isLocal(server)) {
				Map<Integer, Integer> pIdMap = mapServers.get(server);
				for (int pId : pIdMap.keySet()) {
					ITCompServer.releaseLeaseOnRange(domainName, a, b, pId, pIdMap.get(pId));
				}
				continue;
			}

			byte[] bytes = PacketFactory.createMessageRangeUnlease(mapServers.get(server), a, b);
			SocketIO sock = getConnection(server);
			sock.writeBytes(bytes);
			ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
			sockPools.get(server).checkIn(sock);
			if (buff.getInt() != 0) {
				logger.fatal(String.format("Fail to release lease for [%s,%s] at server %s", a, b, server));
			}

		}

		return true;
	}

	/**
	 * Barrier across all nodes: each peer is sent a sync message, then this thread polls every ten
	 * seconds until syncCounter reaches the peer count and resets it for the next round. With a
	 * single node the count is 0 and there is no wait.
	 */
	public void sync() {
		for (String itcomp : itcomps) {
			try {
				sendSyncMessage(itcomp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		while (syncCounter.get() < (this.itcomps.length - 1)) {
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		syncCounter.set(0);

	}

	/**
	 * Runs the same barrier as sync, without resetting syncCounter and only when there are peers,
	 * before stopping the socket server. The compaction thread is then asked to stop and joined,
	 * so this call waits for that thread to end. The timing blocks run only when
	 * MEASURE_COMPACTION is set, and only node 0 runs the all-partition pass.
	 */
	public void shutdown() {
		if (this.itcomps.length > 1) {
			for (String itcomp : itcomps) {
				try {
					System.out.println(myClientstr + " tries to connect to " + itcomp);
					sendSyncMessage(itcomp);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			while (syncCounter.get() < (this.itcomps.length - 1)) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			AsyncSocketServer.shutdown();

		}
		// Flushing pending buffers first leaves complete logs in memcached for the rebuild and
		// compaction timings below.
		if (MEASURE_COMPACTION)
			flushAllBufferedLogs();

		CompactThread.requestStop();
		if (compaction != null) {
			System.out.println("waiting for compaction thread...");
			try {
				compaction.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (mc != null && MEASURE_COMPACTION) {
			System.out.println("###Doing for My Partitions###");

			HashSet<Integer> partitions = new HashSet<Integer>();
			// Collects the ids of the partitions this node owns.
			for (int i : ITCompServer.treeHandlers.get(domainName).getPartitions().keySet()) {
				partitions.add(i);
			}
			measureTreeConstructTime(STATS_TREE_PARTITION, partitions);
			measureTreeConstructTime(STATS_BUFFERED, partitions);
			CompactThread ct = new CompactThread(null, null, memcachePoolName, 0, hash, true, true);
			measureCompactionTime(STATS_BUFFERED, ct, partitions);
			measureTreeConstructTime(STATS_BUFFERED, partitions);
		}

		if (myIndex == 0 && mc != null && MEASURE_COMPACTION) {
			System.out.println("###Doing for ALL###");

			HashSet<Integer> partitions = new HashSet<Integer>();
			for (int i = 0; i < this.numOfPartitions; i++) {
				partitions.add(i);
			}
			measureTreeConstructTime(STATS_TREE_PARTITION, partitions);
			measureTreeConstructTime(STATS_BUFFERED, partitions);
			CompactThread ct = new CompactThread(null, null, memcachePoolName, 0, hash, true, true);
			measureCompactionTime(STATS_BUFFERED, ct, partitions);
			measureTreeConstructTime(STATS_BUFFERED, partitions);
			return;
		}

	}

	/**
	 * Creates an empty partition object for each id, with bounds 0 and 0, and runs compactLogs on
	 * it, sharing one lock partition and one deletes map across all ids. It then prints the
	 * elapsed time, the largest res[0], the sum of res[1] and the thread's deleted-log count.
	 */
	private void measureCompactionTime(String type, CompactThread ct, HashSet<Integer> partitions) {
		System.out.println("############################################################");
		System.out.println("Doing compaction for:" + type);
		long st = System.nanoTime();
		int totalKeptDeletes = 0;
		int maxHashmap = 0;
		int[] res = null;
		LockPartition l = new LockPartition();
		HashMap<String, Integer> compactDeletes = new HashMap<String, Integer>();
		for (int i : partitions) {
			TempPartition p;
			if (type.equals(STATS_BUFFERED)) {
				p = new BufferedTreePartition(domainName, i, 0, 0);
			} else {
				p = new TreePartition(domainName, i, 0, 0);
			}
			res = ct.compactLogs(p, l, compactDeletes, true);
			if (res[0] > maxHashmap)
				maxHashmap = res[0];
			totalKeptDeletes += res[1];
		}
		long et = System.nanoTime();
		double durationMillis = (double) (et - st) / MILLIS_NANO;
		System.out.println(String.format(
				"Compaction took %.2f ms, Max Hashmap=%d, total kept deletes=%d, number of deleted logs=%d",
				durationMillis, maxHashmap, totalKeptDeletes, ct.deletedlogsCount));

	}

	/**
	 * Rebuilds each partition from its logs through recover(mc), timing each partition and the
	 * whole pass; results[0], [1] and [2] are summed as logs, batches and payload bytes. For
	 * partitions this node owns, the rebuilt key count is checked against the live partition and
	 * any mismatch is printed.
	 */
	private void measureTreeConstructTime(String type, HashSet<Integer> partitions) {
		System.out.println("############################################################");
		System.out.println("Measuring the time to construct all subranges for " + type);
		HashMap<Integer, Double> times = new HashMap<Integer, Double>();
		HashMap<Integer, Long> logs = new HashMap<Integer, Long>();
		HashMap<Integer, Long> lbns = new HashMap<Integer, Long>();
		HashMap<Integer, TempPartition> trees = new HashMap<Integer, TempPartition>();
		long totalLogsCount = 0;
		long lbnCount = 0;
		long totalPayloads = 0;
		long totalmaxlbn = 0;
		long stAll = System.nanoTime();
		for (Integer i : partitions) {
			TempPartition p;
			if (type.equals(STATS_BUFFERED)) {
				p = new BufferedTreePartition(domainName, i, 0, 0);
			} else {
				p = new TreePartition(domainName, i, 0, 0);
			}

			long stItem = System.nanoTime();
			long[] results = p.recover(mc);
			long etItem = System.nanoTime();

			long logsCount = results[0];
			// lbnCount holds only the current partition's value; totalmaxlbn carries the running
			// total.
			lbnCount = results[1];
			totalPayloads += results[2];
			totalmaxlbn += lbnCount;
			totalLogsCount += logsCount;
			trees.put(i, p);

			double durationMillis = (double) (etItem - stItem) / MILLIS_NANO;
			times.put(i, durationMillis);
			logs.put(i, logsCount);
			lbns.put(i, lbnCount);
		}

		long etAll = System.nanoTime();
		double durationMillis = (double) (etAll - stAll) / MILLIS_NANO;

		int totalKeys = 0;
		for (Integer i : partitions) {
			int numKeys = trees.get(i).getAll().size();
			// Ownership is tested with the plain tree handler for both types; the live partition
			// compared is then taken from the handler of the requested type.
			if (ITCompServer.treeHandlers.get(domainName).getTreePartition(i) != null) {
				TempPartition tree = null;
				if (type.equals(STATS_BUFFERED)) {
					tree = ITCompServer.bufferedTreeHandlers.get(domainName).getTreePartition(i);
				} else {
					tree = ITCompServer.treeHandlers.get(domainName).getTreePartition(i);
				}
				int orgNumKeys = tree.getAll().size();
				if (numKeys != orgNumKeys) {
					System.out.println(String.format(
							"STATS ERROR: partition %d is constructed with %d keys while the orginal has %d keys ", i,
							numKeys, orgNumKeys));
				}
			}

			totalKeys += numKeys;
		}

		// Payload is shown in MiB, e.g. 3,145,728 bytes / 1,048,576 = 3.00.
		System.out.println(String.format("Constructing All trees took %.2f ms, %d logs, %d batches, %.2f MB payload",
				durationMillis, totalLogsCount, totalmaxlbn, ((double) totalPayloads / (1024 * 1024))));
		System.out.println("Total Keys:" + totalKeys);
	}

	/**
	 * For each local partition, pushes any buffered log entries of both partition kinds into
	 * memcached; without a client it does nothing.
	 */
	private void flushAllBufferedLogs() {
		if (mc != null) {
			for (int p : ITCompServer.treeHandlers.get(domainName).getPartitions().keySet()) {
				TempPartition tree = ITCompServer.treeHandlers.get(domainName).getTreePartition(p);
				TempPartition tree2 = ITCompServer.bufferedTreeHandlers.get(domainName).getTreePartition(p);
				tree.flushALLBuffer(mc);
				tree2.flushALLBuffer(mc);
			}
		}
	}

	/**
	 * Skips this node's own entry; the peer answers with one int, 0 meaning it accepted the sync.
	 */
	private void sendSyncMessage(String itcomp) throws IOException {
		if (itcomp.equals(myClientstr)) {
			return;
		}
		byte[] bytes = PacketFactory.createMessageSync();
		SocketIO sock = getConnection(itcomp);
		sock.writeBytes(bytes);
		ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
		sockPools.get(itcomp).checkIn(sock);
		int res = buff.getInt();
		if (res == 0) {
			System.out.println("Sync message with " + itcomp + " succeeded.");
		} else {
			System.out.println("Sync message with " + itcomp + " failed.");
		}
	}

	/**
	 * Returns null when statistics are off. Partition counts and tree and lock stats are per
	 * domain, while the call counters are shared by the whole process.
	 */
	public JSONObject getStats() {
		if (!Stats.stats)
			return null;
		JSONObject jobj = new JSONObject();
		jobj.put("itcomp_num_tree_partitions", ITCompServer.getNumOfTreePartitions(domainName));
		jobj.put("itcomp_num_lock_partitions", ITCompServer.getNumOfLockPartitions(domainName));
		jobj.put("itcomp_num_inserts", numInserts.get());
		jobj.put("itcomp_num_overlappers", numOverlappers.get());
		jobj.put("itcomp_num_delete", numDeletes.get());
		jobj.put("itcomp_num_leases_acquired", numAcquireLeases.get());
		jobj.put("itcomp_num_leases_released", numReleaseLeases.get());
		jobj.put("tree", ITCompServer.getTreeStats(domainName));
		jobj.put("lock", ITCompServer.getLockStats(domainName));
		return jobj;
	}

}
