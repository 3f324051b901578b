package edu.bellalia.dblab.itcomp;

import edu.bellalia.dblab.intervallock.IntervalLock;
import edu.bellalia.dblab.intervaltree.IntervalData;
import edu.bellalia.dblab.itcomp.client.ITComp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Builds an ITComp and works on the ranges of a partition that the next server owns.
 * Arguments: domain name, own index, servers "ip:port,...", memcached servers
 * "host:port,...", and optionally the coordinator "ip:port".
 */
public class ITCompExample {
	static final int DOMAIN_SIZE = 1000;
	static final int NUM_PARTITIONS = 4;

	public static void main(String[] args) throws IOException {
		String[] servers = args[2].split(",");
		int myIndex = Integer.parseInt(args[1]);
		String poolName = "example";
		CacheLogsTest.initPool(poolName, args[3]);
		ITComp itcomp = new ITComp(args[0], myIndex, DOMAIN_SIZE, NUM_PARTITIONS, 1, servers, true, poolName,
				args.length > 4 ? args[4] : null, CacheLogsTest.keyHashCode(args[3]), true, true, false, false,
				null);

		// partition i is owned by server i: start of the next server's first partition
		int base = (myIndex + 1) % servers.length * (DOMAIN_SIZE / NUM_PARTITIONS);
		for (int i = 1; i <= 3; i++) {
			int x = base + 10 * i;
			System.out.println("Insert [" + x + ", " + (x + 15) + "]: "
					+ itcomp.insertInterval(x, x + 15, "scan_" + x + "_" + i));
		}
		System.out.println("Overlappers of [" + base + ", " + (base + 30) + "]:");
		for (IntervalData i : itcomp.overlappers(base, base + 30)) {
			System.out.println("  " + i + " " + i.getKeys());
		}
		System.out.println("Delete [" + (base + 30) + ", " + (base + 45) + "]: "
				+ itcomp.deleteInterval(base + 30, base + 45));

		Map<Integer, Integer> leases = itcomp.acquireLeaseOnRange(base, base + 50, IntervalLock.READ);
		System.out.println("READ lease on [" + base + ", " + (base + 50) + "] (partition=lease): " + leases);
		itcomp.releaseLeaseOnRange(leases, base, base + 50);
		leases = itcomp.acquireLeaseOnRange(base, base + 50, IntervalLock.WRITE);
		System.out.println("WRITE lease on [" + base + ", " + (base + 50) + "] (partition=lease): " + leases);
		itcomp.releaseLeaseOnRange(leases, base, base + 50);

		itcomp.insertBufferId(base + 5);
		itcomp.insertBufferId(base + 7);
		System.out.println("Buffer ids in [" + base + ", " + (base + 50) + "]: " + itcomp.getBufferIds(base, base + 50));
		itcomp.deleteBufferId(base + 5);
		System.out.println("Buffer ids after deleting " + (base + 5) + ": " + itcomp.getBufferIds(base, base + 50));

		System.out.println("Stats: " + itcomp.getStats());
		itcomp.sync();
		System.out.println("Synced. Press Enter to shut down.");
		new BufferedReader(new InputStreamReader(System.in)).readLine();
		itcomp.shutdown();
		// the peers' connections keep this process's request handlers waiting
		System.exit(0);
	}
}
