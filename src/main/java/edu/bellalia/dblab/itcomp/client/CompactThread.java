package edu.bellalia.dblab.itcomp.client;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.server.LockPartition;
import edu.bellalia.dblab.itcomp.server.LogRecord;
import edu.bellalia.dblab.itcomp.server.LogRecordOps;
import edu.bellalia.dblab.itcomp.server.TempPartition;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

// client side compact thread running on intervaltree client
public class CompactThread implements Runnable {
	/**
	 * Pause between compaction passes, in milliseconds.
	 */
	private long sleepMillis;
	
	private ConcurrentHashMap<Integer, TempPartition> treePartitions;
	private ConcurrentHashMap<Integer, LockPartition> lockPartitions;
	
	private MemcachedClient mc;
	private KeyHashCode hashCodes;
	private boolean compactTree;
	private boolean compactLogs;
	
	private long deletedIntervalsCount = 0;
	public long deletedlogsCount =0;
	
	public static final String INTERVAL_KEY_FORMAT = "%d_%d";
	
	/**
	 * Static, so requestStop ends the loop of every instance, not just one.
	 */
	private static volatile boolean stop = false;
	
	
	public CompactThread(ConcurrentHashMap<Integer, TempPartition> treePartitions,
							ConcurrentHashMap<Integer, LockPartition> lockPartitions,
							String poolName,
							long sleepMillis,
							KeyHashCode hashCodes,
							boolean compactTree,
							boolean compactLogs) {
		this.treePartitions = treePartitions;
		this.lockPartitions = lockPartitions;
		this.sleepMillis = sleepMillis;
		this.hashCodes = hashCodes;
		this.compactTree = compactTree;
		this.compactLogs = compactLogs;
		if(poolName != null) {
			this.mc = new MemcachedClient(poolName);
		}
	}
	
	/**
	 * Takes effect only after the current sleep and the current partition finish.
	 */
	public static void requestStop() {
		CompactThread.stop = true;
	}
	
	@Override
	public void run() {
		// Each pass sleeps first, so compaction never starts right at launch. An interrupt only
		// prints and the loop goes on.
		while(!stop) {
			
			try {
				Thread.sleep(sleepMillis);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			//iterate through all active partitions
			for(Integer pid : lockPartitions.keySet()) {
				if(stop) {
					break;
				}
				LockPartition l = lockPartitions.get(pid);
				TempPartition t = treePartitions.get(pid);
				// Skip partitions with no tree or whose lock was revoked.
				if(t != null && t.getTree() !=null && !l.isRevoked()) {
					HashMap<String, Integer> compactDeletes;
					// Delete the intervals from the cache if all its keys are deleted from
					// the backend cache.  
					// intervals that are deleted in the cache, but not in the backed cache are deleted
					// when processing the logs
					if(compactTree) {
						compactDeletes = compactTree(t ,l);
					}
					else {
						compactDeletes = new HashMap<String, Integer>();
					}

					// Delete the logs that are already deleted
					if(compactLogs && !l.isRevoked()) {
						compactLogs(t ,l , compactDeletes, false);
					}
				}
			}
			
		}
		System.out.println("Compaction Thread stats:");
		System.out.println("Deleted Intervals=" + deletedIntervalsCount);
		System.out.println("Deleted logs=" + deletedlogsCount);
	}
	
	/**
	 * Drops log records older than the newest delete of the same interval. Returns [largest
	 * per-code delete map, sum of map sizes].
	 */
	public int []compactLogs(TempPartition t,LockPartition l , 
						HashMap<String, Integer> compactDeletes,
						boolean compactActive) {
		
		int recentDeletesCount =0;
		int maxHashmapSize =0;
		int deleteLSN = -1;
		String key = null;
		String intervalkey =null;
		byte []payload = null;
		
		HashMap<String, Integer> recentDeletes = new HashMap<String, Integer>();
		
		for(int code : hashCodes.getHashCodes()) {
			// Deletes are tracked per hash code, so one code's deletes never prune another code's
			// logs.
			recentDeletes.clear();
		
			//retrieve active record
			byte[] activePayload = (byte [])mc.get( t.getActiveKey(), code, false );
			//if there are no active records, skip to next hash code
			if(activePayload != null) {
				ByteBuffer buff = ByteBuffer.wrap( activePayload );
				// The first 4 bytes of the active record hold its index.
				int maxlbn = buff.getInt();
				
				// Skip the active record itself unless compactActive.
				int startIndex = maxlbn-1;
				if(compactActive) {
					startIndex=maxlbn;
				}
				
				// Walk from the newest log index down to 0.
				for(int logIndex=startIndex; logIndex >=0;logIndex--) {
					if(l.isRevoked())
						break;
					key = LogRecordOps.computeLogKey( t.getActiveKey() , logIndex);
					
					if(logIndex == maxlbn) {
						key = t.getActiveKey();
					}
					
					//get the key from the server
					payload = (byte[]) mc.get( key, code, false );		
					
					//deserialize logs
					ArrayList<LogRecord> logs2  = LogRecord.deserializeLogs( payload );
					
					Collections.sort(logs2, LogRecord.Comparators.REVERSE );
					int sizeBeforeDelete= logs2.size();
					
					Iterator<LogRecord>  it = logs2.iterator();
					while(it.hasNext()) {
						deleteLSN = -1;
						LogRecord r = it.next();
						
						intervalkey = getIntervalKey(r.getLowerBound(), r.getUpperBound());
						
						if(recentDeletes.get(intervalkey) !=null) {
							deleteLSN = recentDeletes.get(intervalkey);
						}
						
						// A record's own delete LSN is compared against earlier deletes, so the
						// delete itself is kept.
						if(r.getType() == 'D') {
							if(r.getLsn() > deleteLSN)
								recentDeletes.put(intervalkey, r.getLsn());
						}
						if(compactDeletes.get(intervalkey) != null) {
							deleteLSN = Math.max(deleteLSN, compactDeletes.get(intervalkey));
						}

						// Example: a delete at LSN 50 removes a record of the same interval at LSN
						// 40.
						if(r.getLsn() < deleteLSN) {
							deletedlogsCount++;
							it.remove();
						}
					}//while
					
					//if logs have changed
					if(sizeBeforeDelete != logs2.size()) {
						payload = null;
						//serialize updated logs list
						if(!logs2.isEmpty()) {
							payload = LogRecord.serializeLogs( logs2, null,logs2.size() );
						}

						//update log object in memcached
						try {
							if(payload != null) {
								// Stored layout is the 4-byte log index followed by the records.
								ByteBuffer buffer = ByteBuffer.allocate(payload.length + 4); // 4 necessary for index
								buffer.putInt(logIndex);
								buffer.put(payload);
								mc.set( key, buffer.array(), code, true);
							}
							else {
								mc.delete(key, code, null);
							}
						} catch ( Exception e) {
							e.printStackTrace();
						}	
					}//if 
				}//for
				
				recentDeletesCount += recentDeletes.size();
				if(recentDeletes.size() > maxHashmapSize) {
					maxHashmapSize = recentDeletes.size();
				}
			}//if
		}//for
		
		int []results = new int[2];
		results[0] = maxHashmapSize;
		results[1] = recentDeletesCount;
		return results;
	}//compact logs
	
	/**
	 * Example: bounds 3 and 10 give "3_10".
	 */
	private String getIntervalKey(int lowerBound,int upperBound) {
		return String.format(INTERVAL_KEY_FORMAT,lowerBound,upperBound);
	}
	
	/**
	 * Removes intervals whose keys are all gone from memcached. Returns interval key to the LSN
	 * read at start, used as a delete threshold for logs.
	 */
	private HashMap<String, Integer> compactTree(TempPartition t, LockPartition l) {
		
		String key;
		int currentLsn;
		HashMap<String, Integer> recentDeletes = new HashMap<String, Integer>();
		HashMap<String,IntervalData> deletedIntervals = new HashMap<String,IntervalData>();
		
	//retrieving current lsn
		currentLsn = t.getLsn();	
		
	//retrieving all tree
		List<IntervalData> treeList = t.getAll();
		
		Iterator<IntervalData> tit = treeList.iterator();
		while(tit.hasNext()) {
			IntervalData v = tit.next();
			boolean deleteInterval = true;
			// An interval with no keys counts as deleted.
			for(String k:v.getKeys()) {
				boolean result = isDeletedFromCache(k);
				if(result == false) {
					//found a key that is not deleted, 
					//skip this interval
					deleteInterval = false;
					break;
				}
			} //for
			if(deleteInterval) {
				//interval is deleted, delete from tree
				key = getIntervalKey(v.getInterval().min , v.getInterval().max);
				recentDeletes.put(key, currentLsn);
				deletedIntervals.put(key, v);
			}
		}//while
		
		//	acquire lock
		t.getTreeLock().writeLock().lock(); //lock tree

	//check all deleted intervals against the current interval tree
		Iterator<IntervalData> iter = deletedIntervals.values().iterator();
		
		
		while(iter.hasNext()) {
			IntervalData v = iter.next();
			IntervalData current = t.getNoLock(v.getInterval());
			//if interval hasnt been updated 
			//since the current lsn was read
			if(current != null) { //interval could have already been deleted
				// Intervals updated after currentLsn was read are kept.
				if(current.getLsn() < currentLsn) { 
					t.deleteNoLock( current.getInterval() );
					deletedIntervalsCount++;
				}
			}
			
		}
		t.getTreeLock().writeLock().unlock(); //unlock tree
		return recentDeletes;
	}
	
	/**
	 * A missing value means the key is deleted.
	 */
	private boolean isDeletedFromCache(String key) {
		byte [ ] payload = (byte [ ]) mc.get( key, hashCodes.getHashCode( key ), false );
		if(payload == null) {
			return true;
		}
		return false;
	}
}
