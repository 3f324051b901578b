package edu.bellalia.dblab.itcomp.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Named counters of one partition. */
public class Stats {
	/** whether statistics are kept at all */
	public static boolean stats = false;

	private final ConcurrentHashMap<String, Integer> counters = new ConcurrentHashMap<String, Integer>();

	public void incr(String name) {
		counters.merge(name, 1, Integer::sum);
	}

	public void decrBy(String name, int by) {
		counters.merge(name, -by, Integer::sum);
	}

	public Map<String, Integer> getStats() {
		return counters;
	}
}
