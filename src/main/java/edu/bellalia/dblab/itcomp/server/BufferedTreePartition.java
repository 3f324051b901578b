package edu.bellalia.dblab.itcomp.server;

/** The tree of the buffer ids of a partition, with logs of its own. */
public class BufferedTreePartition extends TempPartition {
	public static boolean cacheLogs = true;

	public static final String PREFIX = "bt";

	public BufferedTreePartition(String name, int p, int lb, int ub) {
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
