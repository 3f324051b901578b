/*
 * Keeps one LockPartition per partition id in a concurrent map, added and removed by partition id,
 * and reports each partition's counters as JSON when statistics are on.
 */
package edu.bellalia.dblab.itcomp.server;

import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The range leases of the partitions of one domain in this process. */
public class LockHandler extends Handler {

  private final ConcurrentHashMap<Integer, LockPartition> lockPartitions;

  public LockHandler(String name) {
    super(name);
    lockPartitions = new ConcurrentHashMap<Integer, LockPartition>();
  }

  public void addPartitionLock(int pid) {
    lockPartitions.put(pid, new LockPartition());
  }

  public LockPartition getPartitionLock(int pid) {
    return lockPartitions.get(pid);
  }

  public LockPartition removePartitionLock(int pid) {
    return lockPartitions.remove(pid);
  }

  public ConcurrentHashMap<Integer, LockPartition> getPartitions() {
    return lockPartitions;
  }

  public JSONArray getStats() {
    // With statistics off this returns null, not an empty array.
    if (!Stats.stats) return null;

    JSONArray jarray = new JSONArray();
    lockPartitions.forEach((pId, lp) -> {
      JSONObject jobj = new JSONObject();
      // Each object holds the partition id next to that partition's counters.
      // ConcurrentHashMap.forEach follows no set order, so the array order is not fixed.
      jobj.put("lock_partition_id", pId.intValue());
      lp.stats.getStats().forEach((k, v) -> jobj.put(k, v));
      jarray.put(jobj);
    });
    return jarray;
  }
}
