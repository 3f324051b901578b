package edu.bellalia.dblab.intervallock;

import edu.bellalia.dblab.intervaltree.Interval1D;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The locks held or awaited on one interval, each under an id unique within it. */
public class SemaphoreInterval {
	private Interval1D interval;
	private Map<Integer, Lock> locks;
	private int nextId;

	// each lock keeps its own mode, so the type of the first one is not kept here
	public SemaphoreInterval(int start, int end, int type) {
		this.interval = new Interval1D(start, end);
		locks = new HashMap<Integer, Lock>();
		nextId = 0;
	}

	public Interval1D getInterval() {
		return interval;
	}

	public Collection<Lock> getLocks() {
		return locks.values();
	}

	public int addLock(Lock lock) {
		int id = nextId++;
		locks.put(id, lock);
		return id;
	}

	public Lock removeLock(int id) {
		return locks.remove(id);
	}
}
