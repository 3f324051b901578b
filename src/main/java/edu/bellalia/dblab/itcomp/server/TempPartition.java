/*
 * Keeps one range partition of intervals in an in-memory interval tree and makes its changes
 * durable as write-ahead log records in memcached, spread across servers by the hash code of each
 * cached key. Inserts are logged at once through a lease-guarded append. Deletes are buffered per
 * server in logsBuffer and appended in batches by flushBuffer or flushALLBuffer. The first insert,
 * delete or overlap query given a client rebuilds the tree by replaying every server's log blocks.
 * merge folds another partition's log blocks into this partition's key space and then replays
 * them. Changes go under treeLock's write lock, except replays, which rely on their caller holding
 * it.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.Interval1D;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.intervaltree.IntervalTree;
import edu.bellalia.dblab.itcomp.base.Utils;
import edu.bellalia.dblab.itcomp.client.ITComp;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

abstract public class TempPartition extends Partition {
	
	
	
	/**
	 * Number of buffered delete records for one server that triggers a partial flush.
	 */
	public static int BUFFER_LIMIT= 10000;
	/**
	 * Number of records a partial flush asks serializeLogs to take from a buffer.
	 */
	public static int NUM_RECORDS_TO_FLUSH = 10000;

	/**
	 * A failed flush puts its records back only while the buffer holds fewer than this many.
	 */
	private static final int MAX_BUFFER_SIZE = 100_000_000;
	
	public static final String KEY_EXTRA = "XXXXXXXXXX";
	
	private int lowerBound, upperBound;

	public int getLowerBound() {
		return lowerBound;
	}

	public void setLowerBound(int lowerBound) {
		this.lowerBound = lowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public void setUpperBound(int upperBound) {
		this.upperBound = upperBound;
	}

	public IntervalTree getTree() {
		return tree;
	}

	int pid;
	private String name;

	Stats stats = null;

	IntervalTree tree;
	/**
	 * Sequence number stamped on the next change; replay raises it above every replayed record.
	 */
	int lsn;
	private ReentrantReadWriteLock treeLock;
	/**
	 * Memcached key of this partition's active log block; numbered older blocks are derived from
	 * it with computeLogKey.
	 */
	String activeKey;
	 /**
	  * Delete records waiting to be appended, keyed by server hash code.
	  */
	 HashMap<Integer, ArrayList<LogRecord>> logsBuffer;
	/**
	 * Volatile so overlappers can test it without a lock before taking the write lock to recover.
	 */
	volatile boolean recovered;

	public int getLsn() {
		return lsn;
	}

	public int getPid() {
		return pid;
	}

	public ReentrantReadWriteLock getTreeLock() {
		return treeLock;
	}

	public TempPartition(String name, int p, int lb, int ub) {
		super();

		this.name = name;
		this.activeKey = getPartitionActiveKey(p);
		pid = p;
		recovered = false;
		logsBuffer = new HashMap<Integer, ArrayList<LogRecord>>();

		this.treeLock = new ReentrantReadWriteLock();
		lsn = 0;

		lowerBound = lb;
		upperBound = ub;

		tree = new IntervalTree();

		if (Stats.stats) {
			stats = new Stats();
		}
	}

	public String getActiveKey() {
		return this.activeKey;
	}

	/**
	 * Joins getPrefix(), the handler name, KEY_EXTRA and the id with dashes; merge uses it to
	 * address another partition's logs.
	 */
	public String getPartitionActiveKey(int id) {
		return String.format("%s-%s-%s-%d", getPrefix(), name, KEY_EXTRA, id);
	}

	abstract public boolean isCachingLogs();

	abstract public String getPrefix();

	/**
	 * Attaches cachedKey to interval [x, y] and returns false when the log append fails, taking a
	 * newly created interval back out. Replays pass logInsert true and a null client, so they
	 * neither lock, recover nor log again.
	 */
	public boolean insert(int x, int y, String cachedKey, MemcachedClient mc,
			boolean logInsert) {
		
		
		Interval1D i = new Interval1D(x, y);

		IntervalData data = new IntervalData(i, lsn);

		data.addKey(cachedKey);

		// if the request is not from log, lock
		if (!logInsert) {
			treeLock.writeLock().lock();

			// Lazy recovery happens under the write lock, so this change is applied to the
			// replayed tree.
			if (!recovered) {
				if (mc != null) {
					recover(mc);
				}
			}
		}

		boolean generatelog = true;
		// For an interval already present, tree.insert hands back the existing entry; the key is
		// merged into it and no new interval is counted.
		IntervalData oldData = tree.insert(data);

		if (oldData != null) {
			if (oldData.getKeys().contains(cachedKey)) {
				// The key is already attached, so a repeated insert writes no second log record.
				generatelog = false;
			}
			oldData.addKey(cachedKey);
			oldData.setLsn(lsn);
		} else {
			if (Stats.stats) {
				stats.incr("tree_num_intervals");
			}
		}

		// write ahead logging
		boolean inserted = true;

		if (isCachingLogs() && mc != null && generatelog && !logInsert) {
			inserted = generateLog('I', x, y, cachedKey, mc, lsn);
		}

		// Only an interval this call created is rolled back; the decrement cancels the increment
		// below, so after a failed insert lsn 7 stays 7.
		if (!inserted && oldData == null) {
			tree.remove(data.getInterval());
			lsn--;
		}

		lsn++;

		if (!logInsert) {
			treeLock.writeLock().unlock();
		}

		return inserted;
	}

	/**
	 * Rebuilds the tree from every server's log and returns {records replayed, blocks counted,
	 * payload bytes}. Each active block starts with an int maxlbn; numbered blocks 0..maxlbn-1 are
	 * read, joined with the active block's own records, sorted and replayed. For example, maxlbn 2
	 * reads blocks 0 and 1 plus the active block and adds 3 to the block total. Callers must hold
	 * the write lock, because the replay does not lock.
	 */
	public long[] recover(MemcachedClient mc) {
		long[] returns = new long[3];

		if (mc == null) {
			return returns;
		}

		int maxlbn = -1;
		long totalmaxlbn = 0;
		long logsCount = 0;
		long totalPayload = 0;
		int[] codes = ITComp.hash.getHashCodes();

		String logKey = activeKey;
		ArrayList<LogRecord> logs = new ArrayList<LogRecord>();
		byte[] payload0 = null;
		byte[] payload = null;

		for (int code : codes) {

			maxlbn = -1;
			payload0 = (byte[]) mc.get(logKey, code, false);
			if (payload0 != null) {
				totalPayload += payload0.length;
				ByteBuffer buff = ByteBuffer.wrap(payload0);
				maxlbn = buff.getInt();
				totalmaxlbn += maxlbn + 1;
				for (int j = 0; j < maxlbn; j++) {
					String key = LogRecordOps.computeLogKey(activeKey, j);

					payload = (byte[]) mc.get(key, code, false);
					if (payload != null) {
						totalPayload += payload.length;
					}
					ArrayList<LogRecord> l = LogRecord.deserializeLogs(payload);
					logsCount += l.size();

					logs.addAll(l);
				}
				ArrayList<LogRecord> l = LogRecord.deserializeLogs(payload0);
				logsCount += l.size();
				logs.addAll(l);
				// Records from all of one server's blocks are put in LogRecord's natural order
				// before replay.
				Collections.sort(logs);

				try {
					// A replay failure is printed, the remaining servers are still replayed, and
					// recovered is set anyway.
					applyLogs(logs, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				logs.clear();
			}

		}
		
		recovered = true;

		returns[0] = logsCount;
		returns[1] = totalmaxlbn;
		returns[2] = totalPayload;
		return returns;
	}

	/**
	 * Replays records through insert and delete in replay mode, taking the write lock only when
	 * lock is true. A record whose lsn exceeds the current one moves lsn to its lsn plus one:
	 * current 4 and record 9 give 10, and the replayed insert then raises it to 11. An unknown
	 * type throws and the rest of the list is not applied.
	 */
	private void applyLogs(ArrayList<LogRecord> logs, boolean lock)
			throws Exception {

		if (lock) {
			treeLock.writeLock().lock();
		}
		try {
			for (LogRecord log : logs) {
				if (log.lsn > lsn) {
					lsn = log.lsn + 1;
				}
				if (log.type == 'I') {
					this.insert(log.lowerBound, log.upperBound, log.key, null, true);
				} else if (log.type == 'D') {
					this.delete(log.lowerBound, log.upperBound, null, true);
				} else {
					throw new Exception("Unkown action type:" + log.type);
				}
			}
		} finally {
			if (lock) {
				treeLock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Appends one record to the active key on the server chosen by cachedKey's hash code; insert
	 * keeps the interval only if this returns true.
	 */
	public boolean generateLog(char type, int x, int y, String cachedKey,
			MemcachedClient mc, int lsn) {
		LogRecord r = new LogRecord(lsn, x, y, type, cachedKey);

		int hashcode = ITComp.hash.getHashCode(cachedKey);
		
		return LogRecordOps.appendWithLease(activeKey, activeKey,
				hashcode, r, mc);
	}

	public List<IntervalData> getAll() {
		this.treeLock.readLock().lock();
		List<IntervalData> result = tree.getAll();
		this.treeLock.readLock().unlock();

		return result;
	}

	/**
	 * Returns the intervals overlapping [x, y], with both bounds narrowed to int, and recovers
	 * first if needed. recovered is checked once without a lock and again under the write lock, so
	 * only one thread replays the log. The search itself runs under the read lock.
	 */
	public List<IntervalData> overlappers(long x, long y,  MemcachedClient mc) {

		if (Stats.stats) {
			stats.incr("tree_num_overlappers");
		}
		
		if (!recovered && mc != null) {
			// recovery changes the tree: one thread at a time
			this.treeLock.writeLock().lock();
			if (!recovered) {
				recover(mc);
			}
			this.treeLock.writeLock().unlock();
		}
		this.treeLock.readLock().lock();
		List<IntervalData> result = tree.searchAll(new Interval1D((int) x,
				(int) y));
		this.treeLock.readLock().unlock();

		return result;
	}
	
	/**
	 * Removes an interval without locking or logging, so callers must already hold treeLock; the
	 * interval counter drops only for an entry that had keys.
	 */
	public IntervalData deleteNoLock(Interval1D interval) {
		IntervalData idata = tree.remove(interval);

		if (Stats.stats && idata != null) {
			Set<String> keys = idata.getKeys();
			if (keys != null && keys.size() > 0) {
				stats.decrBy("tree_num_intervals", 1);
			}
		}

		return idata;
	}
	
	public IntervalData getNoLock(Interval1D interval) {
		return tree.get(interval);
	
	}

	/**
	 * Removes [x, y] and returns the removed entry, or null. The deletion record is buffered
	 * rather than appended, and lsn advances only when a record was made. Stats change after the
	 * lock is released.
	 */
	public IntervalData delete(int x, int y, 
			 MemcachedClient mc, boolean logDelete) {

		if (Stats.stats) {
			stats.incr("tree_num_delete");
		}
		if (!logDelete) {
			this.treeLock.writeLock().lock();

			if (!recovered) {
				if (mc != null) {
					recover(mc);
				}
			}
		}

		IntervalData idata = tree.remove(new Interval1D(x, y));
		
		// write a deletion log
		if (isCachingLogs() && idata != null && mc != null) {
			generateLogForDelete(x, y, mc, idata);
			lsn++;
		}
		if (!logDelete) {
			this.treeLock.writeLock().unlock();

		}

		if (Stats.stats && idata != null) {
			Set<String> keys = idata.getKeys();
			if (keys != null && keys.size() > 0) {
				stats.decrBy("tree_num_intervals", 1);
			}
		}

		return idata;
	}
	
  /**
   * Queues one record for each distinct server among the interval's keys; the HashSet keeps two
   * keys on one server from queueing it twice. A buffer that reaches BUFFER_LIMIT is partly
   * flushed.
   */
  private void generateLogForDelete(int x, int y,
      MemcachedClient mc, IntervalData idata) {
    LogRecord r = new LogRecord(lsn,x, y, 'D', null);
    
    HashSet<Integer> codes = new HashSet<Integer>();
    for (String key: idata.getKeys()) {
    	codes.add(ITComp.hash.getHashCode(key));
    }
    
    for (int code:codes) {
    	ArrayList<LogRecord> logs = logsBuffer.get(code);
    	
        if (logs==null) {
      	logs = new ArrayList<LogRecord>();
      	logsBuffer.put(code, logs);
        }
        
        logs.add(r);
        
        if (logs.size()>=BUFFER_LIMIT) {
      	flushBuffer(mc, logs,code, false);
        }

    }
  }
  
  /**
   * Serializes the whole buffer when flushAll is set, otherwise NUM_RECORDS_TO_FLUSH records, and
   * appends them to the active key on server code. On failure, the records serializeLogs placed in
   * deletedLogs go back to the front of logs, ahead of newer ones.
   */
  public boolean flushBuffer(MemcachedClient mc, ArrayList<LogRecord> logs, int code, boolean flushAll) {
	  ArrayList<LogRecord> deletedLogs = new ArrayList<LogRecord>();
	  
	  int numLogs = logs.size();
	  
	  if (!flushAll) {
		  numLogs = NUM_RECORDS_TO_FLUSH;
	  }
  	byte[] vbuffer = LogRecord.serializeLogs(logs, deletedLogs, numLogs);
  	String logkey = activeKey;
  	boolean success = LogRecordOps.append(logkey, logkey, code, vbuffer, mc);
  	if (!success) {
  	    if (logs.size()<MAX_BUFFER_SIZE) {
  	  	  logs.addAll(0, deletedLogs);
  	    }
  	}
  	
  	return success;
    
  }
  
  /**
   * Layout is a 2-byte action, then int lsn, x, y and key length, then the key bytes: 18 bytes
   * plus the key length, e.g. 21 for a three-character key.
   */
  public static byte[] createInsertLogBytes(char insertAction, int lsn, int x,int y,String cachedKey) {
	  int total = 2+4+4+4+4+cachedKey.length();
	  
	  ByteBuffer buffer = ByteBuffer.allocate(total);
	  
	  buffer.putChar(insertAction);
	  buffer.putInt(lsn);
	  buffer.putInt(x);
	  buffer.putInt(y);
	  byte[] keyBytes = Utils.getBytesFromString(cachedKey);
	  
	  buffer.putInt(cachedKey.length());
	  buffer.put(keyBytes);
	  
	  return buffer.array();
  }

  /**
   * Flushes every server's whole buffer, returns false if any append failed, and prints how many
   * records that server still holds.
   */
  public boolean flushALLBuffer(MemcachedClient mc) {

    int[] codes = ITComp.hash.getHashCodes();

    boolean success = true;
    for (int code : codes) {
    	if (logsBuffer.get(code)!=null) {
    		boolean res = flushBuffer(mc, logsBuffer.get(code), code, true);

      	if (!res) {
      		success = false;
      		System.out.println("Failed to flush "+ logsBuffer.get(code).size() +" logs");
      	}
    	}
    }
    
    return success;
  }
 
  
	/// merging part.
	public void merge(int fpid, MemcachedClient mc) {
		// Works in three steps: read fpid's block count on each server, move this partition's
		// active block into a numbered block and set a header that leaves room for fpid's blocks,
		// then copy fpid's blocks into that room and replay them.
		HashMap<Integer, Integer> flbns = getMaxLBN(fpid,  mc);
		
		HashMap<Integer, Integer> mylbns = updateLBN(flbns, mc);
		
		regeneratelogs(fpid,mylbns,flbns, mc);
		
	}
	
	/**
	 * Copies fpid's block j to this partition's block j+mylbn+1 and fpid's active block to block
	 * maxlbn+mylbn+1, collecting their records for a locked replay. With mylbn 3 and fpid maxlbn
	 * 2, fpid's blocks land at 4 and 5 and its active block at 6. With mylbn -1, when this
	 * partition had no logs on that server, the copies start at block 0.
	 */
	private void regeneratelogs(int fpid, HashMap<Integer, Integer> mylbns,
			HashMap<Integer, Integer> flbns, MemcachedClient mc) {
		int[] codes = ITComp.hash.getHashCodes();

		String fpidKey = getPartitionActiveKey(fpid);
		ArrayList<LogRecord> logs = new ArrayList<LogRecord>();
		byte[] payload0 = null;
		byte[] payload = null;

		for (int code : codes) {
			if (flbns.get(code)!=null) {
				int mylbn = -1;
				if (mylbns.get(code)!=null) {
					mylbn = mylbns.get(code);
				}
				
				payload0 = (byte[]) mc.get(fpidKey, code, false);
				if (payload0 != null) {
					ByteBuffer buff = ByteBuffer.wrap(payload0);
					int maxlbn = buff.getInt();
					
					try {
						String k = LogRecordOps.computeLogKey(activeKey, maxlbn+mylbn+1);
						mc.set(k, payload0, code,true);
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					for (int j = 0; j < maxlbn; j++) {
						String key = LogRecordOps.computeLogKey(activeKey, j+mylbn+1);

						payload = (byte[]) mc.get(LogRecordOps.computeLogKey(fpidKey, j), code, false);
						ArrayList<LogRecord> l = LogRecord.deserializeLogs(payload);
						logs.addAll(l);
						try {
							mc.set(key, payload, code,true);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					ArrayList<LogRecord> l = LogRecord.deserializeLogs(payload0);
					logs.addAll(l);
				}
			}
			// This runs for every server, replaying an empty list where fpid had no logs.
			Collections.sort(logs);

			try {
				applyLogs(logs, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			logs.clear();

		}
		
	}
	
	/**
	 * On each server holding fpid logs, moves this partition's active block to numbered block
	 * maxlbn and resets the active key to a bare header of maxlbn+flbn+2, leaving the slots that
	 * regeneratelogs fills. Own maxlbn 3 and flbn 2 give blocks 0 to 6 and header 7. Returns own
	 * maxlbn per server, absent where this partition had no active block.
	 */
	private HashMap<Integer, Integer> updateLBN(HashMap<Integer, Integer> lbns, MemcachedClient mc) {
		HashMap<Integer, Integer> mylbns = new HashMap<Integer, Integer>();
		this.treeLock.writeLock().lock();

		int[] codes = ITComp.hash.getHashCodes();
		String logKey = activeKey;
		
		byte[] payload0 = null;


		for (int code : codes) {
			if (lbns.get(code) == null) {
				continue;
			}
			payload0 = (byte[]) mc.get(logKey, code, false);
			if (payload0 != null) {
				try {
					ByteBuffer buff = ByteBuffer.wrap(payload0);
					int maxlbn = buff.getInt();
					
					mylbns.put(code, maxlbn);
					
					int flbn = lbns.get(code);
					
					ByteBuffer buffer2 = ByteBuffer.allocate(4);
					buffer2.putInt(maxlbn+flbn+2);
					
					String key = LogRecordOps.computeLogKey(logKey, maxlbn);

					mc.set(key, payload0, code, true);
					mc.set(logKey, buffer2.array(), code, true);

					
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// no logs of mine here yet: the merged blocks start at 0
				try {
					// Header flbn+1 counts fpid's numbered blocks plus its active block: flbn 2
					// gives 3.
					mc.set(logKey, ByteBuffer.allocate(4).putInt(lbns.get(code) + 1).array(), code, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.treeLock.writeLock().unlock();
		return mylbns;
	}

	/**
	 * Reads the leading block count of fpid's active key on each server; servers without that key
	 * are left out, and the later steps skip them.
	 */
	private HashMap<Integer, Integer> getMaxLBN(
			int fpid, MemcachedClient mc) {
		HashMap<Integer, Integer> lbns = new HashMap<Integer, Integer>();
		int[] codes = ITComp.hash.getHashCodes();
		String logKey = getPartitionActiveKey(fpid);
		byte[] payload0 = null;

	
		for (int code : codes) {
			
			payload0 = (byte[]) mc.get(logKey, code, false);
			if (payload0 != null) {
					ByteBuffer buff = ByteBuffer.wrap(payload0);
					int maxlbn = buff.getInt(); 
					lbns.put(code, maxlbn);
			}
		
		}
		return lbns;
	}
	
}
