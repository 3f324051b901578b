/*
 * Routes interval operations to tree partitions kept by id in a concurrent map, so partitions can
 * be added and removed while requests run. An unknown id gives an empty overlap list or a null
 * delete result. getStats gathers each partition's counters into JSON.
 */
package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.stats.Stats;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TreeHandler extends Handler {
  
  protected final ConcurrentHashMap<Integer, TempPartition> treePartitions;
  
  public TreeHandler(String name) {
    super(name);
    treePartitions = new ConcurrentHashMap<Integer, TempPartition>();
  }
  
  public TempPartition getTreePartition(int pid) {
    return treePartitions.get(pid);
  }
  
  public int getNumOfPartitions() {
    return treePartitions.size();
  }
  
  /**
   * Returns null when stats are off; otherwise builds one object per partition holding its id and
   * counters, skipping a partition removed between keySet and get.
   */
  public JSONArray getStats() {
    if (!Stats.stats) return null;
    
    JSONArray jarray = new JSONArray();
    for (Integer pId: treePartitions.keySet()) {
      JSONObject jobj = new JSONObject();
      jobj.put("tree_partition_id", pId.intValue());
      TempPartition tp = treePartitions.get(pId);
      if (tp == null) {
        continue;
      }
      Map<String, Integer> stats = tp.stats.getStats();
      stats.forEach((k, v) -> jobj.put(k, v));
      jarray.put(jobj);
    }
    
    return jarray;
  }
  
  /**
   * A TreePartition replaces any partition already stored under pid.
   */
  public void addTree(int pid, int lb, int ub) {
    TreePartition tp = new TreePartition(name, pid, lb, ub);
    treePartitions.put(pid, tp);
  }
  
  /**
   * Runs a normal insert, logged and locked, because logInsert is false.
   */
  public boolean insertInterval(int x, int y, int pId, String cachedKey,
   MemcachedClient mc){
    return treePartitions.get(pId).insert(x, y, cachedKey, mc, false);
  }
  
  public List<IntervalData> overlappers(long x, long y, int pId, MemcachedClient mc) {
    TempPartition tp = treePartitions.get(pId);
    if (tp==null) {
    	return new LinkedList<IntervalData>();
    }
    return tp.overlappers(x, y, mc);
  }
  
  public IntervalData deleteInterval(int x, int y, int pId, MemcachedClient mc) {
    TempPartition tp = treePartitions.get(pId);
    if (tp==null) {
    	return null;
    }
    return tp.delete(x, y, mc, false);
  }
  
  
  public TempPartition removeTree(int pid) {
    return treePartitions.remove(pid);
  }
  public ConcurrentHashMap<Integer, TempPartition> getPartitions() {
    return treePartitions;
  }
}
