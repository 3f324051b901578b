package edu.bellalia.dblab.itcomp.base;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.RangeData;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.server.ITCompServer;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.TempPartition;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The RequestHandler is one of the communication modes between a server and the
 * user processes. It replies to all requests that are made by a user. It
 * maintains its own socket for communication. It is also used for interacting
 * with the memcached server.
 * 
 * @see ITCompServer
 * 
 */
public class RequestHandler extends Thread {
	/**
	 * continueHandling
	 */
	private boolean continueHandling = true;
	/**
	 * handlerID
	 */
	private int handlerID;
	/**
	 * socket
	 */
	SocketIO socket = null;
	/**
	 * verbose - debugging flag
	 */
	boolean verbose = false;
	/**
	 * request counter
	 */
	public static final AtomicLong count = new AtomicLong(0);
	/**
	 * random
	 */
	private Random random = new Random();
	/**
	 * token worker
	 */
	TokenWorker worker;
	private MemcachedClient mc;
	/**
	 * the itcomp for which the server is
	 */
	private String domainName = null;
	private String myClientstr = null;

	RequestHandler(Socket sock, int handlerID, String domainName, String myClientstr) {
		this.domainName = domainName;
		this.myClientstr = myClientstr;
		try {
			// Without a pool name mc stays null, and that null is what every ITCompServer call
			// below receives.
			if (ITComp.memcachePoolName != null) {
				mc = new MemcachedClient(ITComp.memcachePoolName);
			}
			socket = new SocketIO(sock);
			this.handlerID = handlerID;
		} catch (IOException e) {
			// On failure socket stays null and handlerID keeps its default.
			System.out
					.println("Error: RequestHandler - Unable to establish SocketIO from socket");
		}
	}

	@Override
	public void run() {
		byte[] request = null;
		int command = -1;
		try {
			while (continueHandling) {
				try {
					if (socket == null && socket.getSocket().isConnected()
							&& socket.getSocket().isClosed()) {
						System.out
								.println("Error: RequestHandler - Socket is null.");
					} else {
						// Any read failure ends this handler for good: continueHandling is cleared
						// and run returns through the finally block.
						request = socket.readBytes();
					}
				} catch (Exception e) {
					if (verbose) {
						e.printStackTrace(System.out);
					}
					continueHandling = false;
					return;
				}

				// Every request starts with a 4-byte command; the rest of the buffer is that
				// command's payload.
				ByteBuffer buff = ByteBuffer.wrap(request);
				command = buff.getInt();

				byte[] response;

				switch (command) {
				case PacketFactory.CMD_INSERT_INTERVAL:
					response = handleRequestInsertInterval(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_OVERLAPPERS:
					response = handleRequestOverlappers(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_DELETE_INTERVAL:
					response = handleDeleteInterval(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_RANGE_LEASE:
					response = handleRangeLease(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_RANGE_UNLEASE:
					response = handleRangeUnlease(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_GRANT_LEASE:
					response = handleGrantLease(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_REVOKE_LEASE:
					response = handleRevokeLease(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_CHANGE_BOUNDS:
					response = handleChangeBounds(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_MERGE:
					System.out.println("Received MERGE command");
					response = handleMerge(buff);
					System.out.println("Done processing MERGE");
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_BUFFER_INSERT:
					response = handleBufferInsert(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_BUFFER_DELETE:
					response = handleBufferDelete(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_BUFFER_GETS:
					response = handleBufferGets(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_STATS:
					response = handleRequestStats(buff);
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_HAND_SHAKE:
					// If close, just sends us an acknowledgement.
					response = ByteBuffer.allocate(4).putInt(0).array();
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_SYNC:
					ITComp.syncCounter.incrementAndGet();
					response = ByteBuffer.allocate(4).putInt(0).array();
					socket.writeBytes(response);
					break;

				case PacketFactory.CMD_DUMP:
					// don't care about response for this one.
					try {
						String dump = generateThreadDump();
						System.out.println(dump);
					} catch (Exception e) {
						System.out.println("exception in dumping threads ");
						e.printStackTrace(System.out);

					}
					break;

				// An unknown command is read and dropped, and no reply is written for it.
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			try {
				// The socket is closed on every exit, whether the read loop ended normally or by
				// an exception.
				socket.closeAll();

				// check whether all handlers have stopped
				boolean reinit = true;
				for (int i : AsyncSocketServer.handlers.keySet()) {
					if (AsyncSocketServer.handlers.get(i).continueHandling) {
						reinit = false;
					}
				}
			} catch (Exception e) {
				System.out.println("Error: RequestHandler - Failed to close streams");
				e.printStackTrace(System.out);
			}

			if (AsyncSocketServer.verbose) {
				System.out.println("RequestHandler "
						+ " shut down. I/O cleanup complete.");
			}
		}
	}

	/**
	 * This API is used to lookup the buffers for a particular user id, over a
	 * time window The time is specified using a lower and upper bound. pIds is
	 * the partition id in which the user profile is. If the user profile itself
	 * spans multiple timelines, all the timelines from pIds are checked.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleBufferGets(ByteBuffer buff) {
		// Payload: pid count, pids, then min and max; duplicate pids are queried once.
		Set<Integer> pIds = new HashSet<Integer>();
		int size = buff.getInt();
		for (int i = 0; i < size; i++) {
			pIds.add(buff.getInt());
		}
		int min = buff.getInt();
		int max = buff.getInt();

		Set<Integer> set = new HashSet<Integer>();
		for (int pId : pIds) {
			set.addAll(ITCompServer.getBufferIds(domainName, pId, min, max, mc));
		}

		// Reply: status 0, id count, then the ids, e.g. 3 ids give 8 + 12 = 20 bytes. Ids found
		// under several pids appear only once.
		buff = ByteBuffer.allocate(8 + (set.size() * 4));
		buff.putInt(0);
		buff.putInt(set.size());
		for (int pId : set) {
			buff.putInt(pId);
		}
		return buff.array();
	}

	/**
	 * To delete the entry that user with delete user id receives a buffer from
	 * a list in the tree.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleBufferDelete(ByteBuffer buff) {
		int pId = buff.getInt();
		int userId = buff.getInt();

		ITCompServer.deleteBufferId(domainName, pId, userId, mc);

		return ByteBuffer.allocate(4).putInt(0).array();
	}

	private byte[] handleBufferInsert(ByteBuffer buff) {
		int pId = buff.getInt();
		int userId = buff.getInt();

		ITCompServer.insertBufferId(domainName, pId, userId, mc);

		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Merges two range objects, creates a new range in the memory.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleMerge(ByteBuffer buff) {
		int mypid = buff.getInt();
		int mylb = buff.getInt();
		int myub = buff.getInt();
		int fpid = buff.getInt();
		int flb = buff.getInt();
		int fub = buff.getInt();

		int result = 0;

		// The merge is refused with 1 unless this client holds the lease on mypid with exactly the
		// bounds mylb..myub it sent.
		RangeData range = ITCompServer.itcomps.get(domainName).rangeCache
				.get(mypid);
		if (range == null || !range.getClient().equals(myClientstr)) {
			result = 1;
		} else if (mypid != range.getPid() || mylb != range.getLower()
				|| myub != range.getUpper()) {
			result = 1;
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// check if valid
		List<RangeData> ranges = ITCompServer.itcomps.get(domainName).rangeCache
				.searchAll(new Interval1D(flb, fub));
		if (ranges != null) {
			// The absorbed range must not already be held by this client, and a cached range whose
			// bounds equal flb..fub must carry fpid; any other overlapping range is simply dropped
			// below.
			for (RangeData range2 : ranges) {
				if (range2.getClient().equals(myClientstr)) {
					result = 1;
					break;
				}
				if (range2.getLower() == flb && range2.getUpper() == fub) {
					if (fpid != range2.getPid()) {
						result = 1;
						break;
					}
				}
			}
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}
		for (RangeData range2 : ranges) {
			ITCompServer.itcomps.get(domainName).rangeCache.remove(range2
					.getInterval());
		}

		// Overlapping leases are removed from the cache before the trees are merged and the bounds
		// widened, so the old entries are gone before the combined range is inserted.
		processMerge(mypid, fpid);

		// The merged range spans both inputs, e.g. 0..9 merged with 10..19 gives 0..19.
		int min = Math.min(mylb, flb);
		int max = Math.max(myub, fub);
		TempPartition t = ITCompServer.treeHandlers.get(domainName)
				.getTreePartition(mypid);
		t.setLowerBound(min);
		t.setUpperBound(max);
		ITCompServer.itcomps.get(domainName).rangeCache
				.removeIntervalOnly(range.getInterval());
		ITCompServer.itcomps.get(domainName).rangeCache.insert(new RangeData(
				new Interval1D(min, max), myClientstr, mypid));
		// Requests for fpid can find the range that absorbed it through this map.
		ITComp.merged.put(fpid,
				ITCompServer.itcomps.get(domainName).rangeCache.get(mypid));
		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * Actual merge logic for the intervals tree nodes.
	 * 
	 * Merge is done both for the interval tree and for the buffered tree of
	 * the partition.
	 * 
	 * @param mypid
	 * @param fpid
	 */
	private void processMerge(int mypid, int fpid) {
		ITCompServer.treeHandlers.get(domainName).getTreePartition(mypid)
				.merge(fpid, mc);
		ITCompServer.bufferedTreeHandlers.get(domainName)
				.getTreePartition(mypid).merge(fpid, mc);
	}

	/**
	 * changes the bounds of a node of the tree
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleChangeBounds(ByteBuffer buff) {
		// Payload: pid, current lb and ub for the ownership check, then new nlb and nub.
		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();
		int nlb = buff.getInt();
		int nub = buff.getInt();

		int result = 0;
		RangeData range = ITCompServer.itcomps.get(domainName).rangeCache
				.get(pid);
		// The same ownership and bounds check as in handleMerge; a mismatch returns 1 and changes
		// nothing.
		if (range == null || !range.getClient().equals(myClientstr)) {
			result = 1;
		} else if (pid != range.getPid() || lb != range.getLower()
				|| ub != range.getUpper()) {
			result = 1;
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// actually change bounds here
		TempPartition t = ITCompServer.treeHandlers.get(domainName)
				.getTreePartition(pid);
		t.setLowerBound(nlb);
		t.setUpperBound(nub);
		ITCompServer.itcomps.get(domainName).rangeCache.remove(range
				.getInterval());
		ITCompServer.itcomps.get(domainName).rangeCache
				.insert(new RangeData(new Interval1D(nlb, nub), myClientstr,
						pid));
		return ByteBuffer.allocate(4).putInt(0).array();
	}

	/**
	 * revokes the lease on a partition
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRevokeLease(ByteBuffer buff) {
		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();
		System.out.println("Received REVOKE command for partition:" + pid);

		String ip = null;
		int port = -1;
		String clientstr = null;
		// The ip and port of the next owner are optional; when present, a lease record for
		// "ip:port" is cached before the partition is revoked.
		if (buff.hasRemaining()) {
			byte[] ipbytes = new byte[buff.getInt()];
			buff.get(ipbytes);
			ip = Utils.getStringFromBytes(ipbytes);
			port = buff.getInt();
			clientstr = ip + ":" + port;
		}

		// now check if the revoke is ok
		int result = 0;
		RangeData range = ITCompServer.itcomps.get(domainName).rangeCache
				.get(pid);

		// The reply is 1 when no lease or no lock exists for pid, or when owner, pid or bounds
		// differ from the request; 0 only after a full revoke.
		if (range != null
				&& ITCompServer.lockHandlers.get(domainName).getPartitionLock(
						pid) != null) {
			if (!range.getClient().equals(myClientstr)) {
				result = 1;
			}

			if (pid != range.getPid()) {
				result = 1;
			}
			if (lb != range.getLower() || ub != range.getUpper()) {
				result = 1;
			}

			if (result == 1) {
				return ByteBuffer.allocate(4).putInt(result).array();
			}

			if (clientstr != null) {
				ITCompServer.itcomps.get(domainName).rangeCache
						.insert(new RangeData(new Interval1D(lb, ub),
								clientstr, pid));
			}
			processRevoke(pid);
		} else {
			return ByteBuffer.allocate(4).putInt(1).array();
		}

		return ByteBuffer.allocate(4).putInt(result).array();
	}

	/**
	 * the revoke logic for a partition.
	 * 
	 * we need to flush all the buffered leases, and flush all the buffered
	 * buffers.
	 * 
	 * we need to do the revoke for both the normal tree and the buffered(for
	 * FIFO) trees for a partition.
	 * 
	 * @param pid
	 */
	private void processRevoke(int pid) {
		// 1. block any current requests
		LockPartition lock = ITCompServer.lockHandlers.get(domainName)
				.getPartitionLock(pid);
		lock.revoke();
		System.out.println("Revoke got the lock");
		// 2. flush buffers for partition, and partitions data to memcache
		TempPartition tree = ITCompServer.treeHandlers.get(domainName)
				.removeTree(pid);
		TempPartition tree2 = ITCompServer.bufferedTreeHandlers.get(domainName)
				.removeTree(pid);

		tree.flushALLBuffer(mc);
		tree2.flushALLBuffer(mc);

		// 3. remove lease, i.e. permanently remove the partition
		ITCompServer.itcomps.get(domainName).rangeCache.remove(pid);

		// 4. unblock all the requests waiting for the above pause.
		lock.completeRevoke();
		ITCompServer.lockHandlers.get(domainName).removePartitionLock(pid);
		System.out.println("Revoke completed");
	}

	/**
	 * grants the lease on a partition
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleGrantLease(ByteBuffer buff) {
		int pid = buff.getInt();
		int lb = buff.getInt();
		int ub = buff.getInt();

		int result = 0;

		// check if valid
		List<RangeData> ranges = ITCompServer.itcomps.get(domainName).rangeCache
				.searchAll(new Interval1D(lb, ub));
		// The grant is refused with 1 when pid already has a lock while an overlapping range is
		// cached, or when a range with exactly lb..ub belongs to another pid.
		for (RangeData range : ranges) {
			if (ITCompServer.lockHandlers.get(domainName).getPartitionLock(pid) != null) {
				result = 1;
				break;
			}
			if (range.getLower() == lb && range.getUpper() == ub) {
				if (pid != range.getPid()) {
					result = 1;
					break;
				}
			}
		}

		if (result == 1) {
			return ByteBuffer.allocate(4).putInt(result).array();
		}

		// All overlapping leases are dropped, then both trees, the lock and the new lease are
		// registered for pid.
		for (RangeData range : ranges) {
			ITCompServer.itcomps.get(domainName).rangeCache.remove(range
					.getInterval());
		}

		// now the cache contains no previous leases for the partition range.
		ITCompServer.treeHandlers.get(domainName).addTree(pid, lb, ub);

		// register the lock for the partition
		ITCompServer.lockHandlers.get(domainName).addPartitionLock(pid);

		// now add the buffer tree for the FIFO buffers
		ITCompServer.bufferedTreeHandlers.get(domainName).addTree(pid, lb, ub);
		// add the lease to the leases cache
		ITCompServer.itcomps.get(domainName).rangeCache
				.insert(new RangeData(new Interval1D(lb, ub), myClientstr, pid));

		return ByteBuffer.allocate(4).putInt(result).array();
	}

	/**
	 * handles requests for statistics, just returns a string.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRequestStats(ByteBuffer buff) {
		// Reply: status 0, byte length, then the stats string bytes.
		String stats = String.valueOf(ITCompServer.itcomps.get(domainName).getStats());
		byte[] bytes = Utils.getBytesFromString(stats);
		bytes = ByteBuffer.allocate(8 + bytes.length).putInt(0)
				.putInt(bytes.length).put(bytes).array();
		return bytes;
	}

	/**
	 * handles the code to insert an interval into m intervals for clients.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRequestInsertInterval(ByteBuffer buff) {
		// Payload: pid count, pids, x, y, key length, key bytes.
		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i = 0; i < size; i++) {
			pids.add(buff.getInt());
		}
		int x = buff.getInt();
		int y = buff.getInt();
		byte[] keybytes = new byte[buff.getInt()];
		buff.get(keybytes);
		String key = Utils.getStringFromBytes(keybytes);
		boolean success = true;
		// Every pid is tried even after a failure; one failed insert makes the reply 1.
		for (Integer pid : pids) {
			boolean r = ITCompServer.insertInterval(domainName, x, y, pid, key, mc);
			if (!r) {
				success = false;
			}
		}
		if (success) {
			return ByteBuffer.allocate(4).putInt(0).array();
		} else {
			return ByteBuffer.allocate(4).putInt(1).array();
		}
	}

	/**
	 * for communication with the the client library to return an array of the
	 * int ranges, with their appropriate id listings.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRequestOverlappers(ByteBuffer buff) {
		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i = 0; i < size; i++) {
			pids.add(buff.getInt());
		}
		int x = buff.getInt();
		int y = buff.getInt();
		List<IntervalData> list = new LinkedList<IntervalData>();
		// find size of buffer.
		size = 4;
		for (Integer pid : pids) {
			List<IntervalData> data = ITCompServer.overlappers(domainName, x, y, pid, mc);
			for (IntervalData i : data) {
				size += 8;
				Set<String> keys = i.getKeys();
				size += 4;
				for (String k : keys) {
					size += 4;
					size += k.length();
				}
			}
			list.addAll(data);
		}

		// This sizing holds only if getBytesFromString returns k.length() bytes for each key; more
		// bytes would overflow the buffer on put. The reply starts with the interval count, with
		// no status int.
		buff = ByteBuffer.allocate(size);
		buff.putInt(list.size());
		for (IntervalData i : list) {
			buff.putInt(i.getInterval().min);
			buff.putInt(i.getInterval().max);
			Set<String> keys = i.getKeys();
			buff.putInt(keys.size());
			for (String k : keys) {
				buff.putInt(k.length());
				buff.put(Utils.getBytesFromString(k));
			}
		}
		return buff.array();
	}

	/**
	 * delete an interval starting at startX and ending at endY
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleDeleteInterval(ByteBuffer buff) {
		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i = 0; i < size; i++) {
			pids.add(buff.getInt());
		}
		int x = buff.getInt();
		int y = buff.getInt();
		int status = 0;
		// Every pid is tried; a null result from any of them makes the reply 1.
		for (Integer pid : pids) {
			IntervalData i = ITCompServer.deleteInterval(domainName, x, y, pid, mc);
			if (i == null) {
				status = 1;
			}
		}
		return ByteBuffer.allocate(4).putInt(status).array();
	}

	/**
	 * acquire the leases, for all the itcomp locations that correspond to the
	 * range specified here.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRangeLease(ByteBuffer buff) {
		int size = buff.getInt();
		Set<Integer> pids = new HashSet<Integer>();
		for (int i = 0; i < size; i++) {
			pids.add(buff.getInt());
		}
		int x = buff.getInt();
		int y = buff.getInt();
		// The mode is passed unchanged to acquireLeaseOnRange for each pid.
		int mode = buff.getInt();

		// Reply order follows this map's key order, not the order of pids in the request.
		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();
		for (Integer pid : pids) {
			int lease = ITCompServer.acquireLeaseOnRange(domainName, x, y, pid, mode);
			leases.put(pid, lease);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			out.writeInt(0);
			out.writeInt(leases.size());
			for (Integer pid : leases.keySet()) {
				out.writeInt(pid);
				int lease = leases.get(pid);
				out.writeInt(lease);
				// A lease of -1 is followed by a flag: 0 means no revoke info, 1 means ip length,
				// ip, port, lower and upper follow so the caller can retry with the new owner.
				if (lease == -1) {
					RangeData r = ITCompServer.itcomps.get(domainName).getRevokedInfo(pid);
					if (r == null) {
						out.writeInt(0);
					} else {
						out.writeInt(1);
						// send the info for the caller to talk to again
						String client = r.getClient();
						// The client string must have the form "ip:port" as built in
						// handleRevokeLease; the port must parse as an int.
						String[] tokens = client.split(":");
						String ip = tokens[0];
						int port = Integer.parseInt(tokens[1]);
						out.writeInt(ip.length());
						// DataOutputStream.writeBytes writes the low byte of each char, so the
						// length written above equals the byte count.
						out.writeBytes(ip);
						out.writeInt(port);
						// send the bounds for the original caller
						out.writeInt(r.getLower());
						out.writeInt(r.getUpper());
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		return bos.toByteArray();
	}

	/**
	 * unleases all the itcomps for the range pids specified.
	 * 
	 * @param buff
	 * @return
	 */
	private byte[] handleRangeUnlease(ByteBuffer buff) {
		int size = buff.getInt();
		// Payload: count, then pid and lease pairs, then the range bounds a and b; a repeated pid
		// keeps its last lease.
		Map<Integer, Integer> leases = new HashMap<Integer, Integer>();
		for (int i = 0; i < size; i++) {
			int pid = buff.getInt();
			int lease = buff.getInt();
			leases.put(pid, lease);
		}

		int a = buff.getInt();
		int b = buff.getInt();
		int status = 0;
		for (int pid : leases.keySet()) {
			// Every lease is released even after a failure; any failure makes the reply 1.
			boolean success = ITCompServer.releaseLeaseOnRange(domainName, a, b, pid, leases.get(pid));
			if (!success) {
				status = 1;
			}
		}
		return ByteBuffer.allocate(4).putInt(status).array();
	}

	/**
	 * An API to sum the number of shutdown requests.
	 * 
	 * @return
	 */
	public int sumShutdownReqs() {
		int sum = 0;
		// This assumes handlers holds an entry for every id from 0 up to handlercount - 1.
		for (int i = 0; i < AsyncSocketServer.handlercount.get(); i++) {
			if (!AsyncSocketServer.handlers.get(i).continueHandling) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Picks a random semaphore index.
	 * 
	 * @return
	 */
	public synchronized int getIndexForWorkToDo() {
		if (AsyncSocketServer.NumSemaphores == 1) {
			return 0;
		}
		// The result always lies in 0 .. NumSemaphores - 1.
		return random.nextInt(AsyncSocketServer.NumSemaphores)
				% AsyncSocketServer.NumSemaphores;
	}

	public SocketIO getSocket() {
		return socket;
	}

	public void setSocket(SocketIO socket) {
		this.socket = socket;
	}

	public void stopHandling() {
		this.continueHandling = false;
	}

	/**
	 * we iterate the handlers map, generate a thread dump for each of the
	 * threads.
	 * 
	 */
	public static String generateThreadDump() {
		final StringBuilder dump = new StringBuilder();
		// Any exception is printed and whatever was collected up to that point is still returned.
		try {
			Enumeration<RequestHandler> e = AsyncSocketServer.handlers
					.elements();
			RequestHandler rq = null;
			while (e.hasMoreElements()) {
				rq = e.nextElement();
				dump.append('"');
				dump.append(rq.getName());
				dump.append("\" ");
				final Thread.State state = rq.getState();
				dump.append("\n   java.lang.Thread.State: ");
				dump.append(state);
				for (final StackTraceElement stackTraceElement : rq
						.getStackTrace()) {
					dump.append("\n        at ");
					dump.append(stackTraceElement);
				}
				dump.append("\n\n");
			}

			// lets print stack traces for the tokenworkers.
			for (TokenWorker w : AsyncSocketServer.tokenWorkers) {
				dump.append('"');
				dump.append(w.getName());
				dump.append("\" ");
				final Thread.State state = w.getState();
				dump.append("\n   java.lang.Thread.State: ");
				dump.append(state);
				for (final StackTraceElement stackTraceElement : w
						.getStackTrace()) {
					dump.append("\n        at ");
					dump.append(stackTraceElement);
				}
				dump.append("\n\n");
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		return dump.toString();
	}

}
