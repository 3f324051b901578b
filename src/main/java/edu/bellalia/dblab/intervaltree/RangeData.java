/*
 * Pairs an Interval1D with a client string and a pid, ordering by the interval's own compareTo or,
 * through Comparators.LOWER, by lower bound alone.
 */
package edu.bellalia.dblab.intervaltree;

import java.util.Comparator;

public class RangeData implements Comparable<RangeData>{
	public String getClient() {
		return client;
	}
	
	public int getLower(){
		return this.interval.min;
	}
	
	public int getUpper(){
		return this.interval.max;
	}

	private String client;
	private Interval1D interval;
	private int pid;
	
	public RangeData(Interval1D i, String c, int p){
		this.interval=i;
		client = c;
		pid=p;
	}
	
	public Interval1D getInterval() {
		return interval;
	}

	public void setInterval(Interval1D interval) {
		this.interval = interval;
	}
	
	public int getPid(){
		return pid;
	}
	
	@Override
	public String toString() {
		return interval.toString();
	}

	@Override
	public int compareTo(RangeData o) {
		// Only the interval counts, so items differing just in client or pid compare as equal.
		return this.interval.compareTo(o.interval);
	}
	
	public static class Comparators {
		public static Comparator<RangeData> LOWER = new Comparator<RangeData>() {
			@Override
			public int compare(RangeData o1, RangeData o2) {
				// Integer.compare avoids subtraction overflow; equal lower bounds tie whatever the
				// upper bounds.
				return Integer.compare(o1.interval.min, o2.interval.min);
			};
		};
	}
	
	
}
