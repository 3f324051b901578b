/*
 * Delegates every operation to one IntervalST of IntervalData, keyed by each item's own interval,
 * so callers insert, fetch, search and remove by Interval1D.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.List;

public class IntervalTree{
	public IntervalST<IntervalData> tree;
	
	public IntervalTree(){
		tree=new IntervalST<IntervalData>();
	}
	
	public IntervalData insert(IntervalData i){
		// The key is read from the data itself.
		return tree.insert(i.getInterval(),i);
	}
	
	public IntervalData remove(Interval1D i){
		return tree.remove(i);
	}
	
	public List<IntervalData> searchAll(Interval1D i){
		return tree.searchAll(i);
	}
	
	public List<IntervalData> getAll(){
		return tree.getAll();
	}
	
	public IntervalData get(Interval1D i){
		return tree.get(i);
	}
	
}
