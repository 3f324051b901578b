/*
 * Specializes TempPartition with the fixed "tr" prefix and a shared log-caching switch.
 */
package edu.bellalia.dblab.itcomp.server;

public class TreePartition extends TempPartition {
	/**
	 * Static and mutable, so changing it affects every instance at once.
	 */
	public static boolean cacheLogs = true;

	public static final String PREFIX = "tr";

	public TreePartition(String name, int p, int lb, int ub) {
		super(name, p, lb, ub);
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}

	@Override
	public boolean isCachingLogs() {
		return cacheLogs;
	}
}
