/*
 * Holds RangeData entries indexed two ways: by interval in an IntervalST and by pid in a
 * ConcurrentHashMap. Every tree call synchronizes on the tree object. The two indexes are updated
 * in separate steps, so another thread can briefly see an entry in one index but not the other.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class RangeIntervalTree{
	private IntervalST<RangeData> tree;
	private ConcurrentHashMap<Integer, RangeData> pIdToRange;
	
	public RangeIntervalTree(){
		pIdToRange =new ConcurrentHashMap<Integer, RangeData>();
		tree=new IntervalST<RangeData>();
	}
	
	public RangeData insert(RangeData i){
		pIdToRange.put(i.getPid(), i);
		synchronized (tree) {
			return tree.insert(i.getInterval(),i);
		}
	}
	
	public RangeData remove(Interval1D i){
		RangeData r=null;
		synchronized (tree) {
			r = tree.remove(i);
		}
		if (r != null) {
			pIdToRange.remove(r.getPid());
		}
		return r;
	}
	
	public List<RangeData> searchAll(Interval1D i){
		synchronized (tree) {
			return tree.searchAll(i);
		}
	}
	
	public Iterable<RangeData> getAll(){
		synchronized (tree) {
			return tree.getAll();
		}
	}
	
	public RangeData get(IntervalData i){
		synchronized (tree) {
			return tree.get(i.getInterval());
		}
	}
	
	/**
	 * Reads only the pid map, without locking the tree.
	 */
	public RangeData get(int pid){
		RangeData range = pIdToRange.get(pid);
		return range;
	}
	
	public RangeData remove(int pid){
		RangeData range =pIdToRange.remove(pid);
		if (range!=null) {
			synchronized (tree) {
				tree.remove(range.getInterval());
			}
		}
		return range;
	}
	
	/**
	 * The pid map entry is left in place, so get(pid) can still return the range.
	 */
	public void removeIntervalOnly(Interval1D interval){
		synchronized (tree) {
			tree.remove(interval);
		}
	}
}
