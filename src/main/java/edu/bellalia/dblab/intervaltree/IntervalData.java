package edu.bellalia.dblab.intervaltree;

import java.util.HashSet;
import java.util.Set;

public class IntervalData implements Comparable<IntervalData>{
	public int getLsn() {
		return lsn;
	}

	public void setLsn(int lsn) {
		this.lsn = lsn;
	}

	public Set<String> getKeys() {
		return keys;
	}
	
	public int getLower(){
		return this.interval.min;
	}
	
	public int getUpper(){
		return this.interval.max;
	}

	// to which keys in the table this interval is related
	// an interval can be related to multiple keys
	private Set<String> keys;
	private Interval1D interval;
	// Id of the most recent Log record we created for this range
	// -1 if none has been set
	private int lsn;
	
	public IntervalData(Interval1D i, int lsn1){
		this.interval=i;
		keys=new HashSet<String>();
		lsn = lsn1;
	}
	
	public IntervalData(Interval1D i){
		this.interval=i;
		keys=new HashSet<String>();
		lsn = -1;
	}
	
	public Interval1D getInterval() {
		return interval;
	}

	public void setInterval(Interval1D interval) {
		this.interval = interval;
	}
	
	public void addKey(String k){
		keys.add(k);
	}
	
	@Override
	public String toString() {
		return interval.toString();
	}

	@Override
	public int compareTo(IntervalData o) {
		return this.interval.compareTo(o.interval);
	}
	
}
