package edu.bellalia.dblab.itcomp;

import com.meetup.memcached.MemcachedClient;

import edu.bellalia.dblab.itcomp.client.ITComp;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;

import org.junit.Assume;

/** The memcached of the tests (system property "memcached"), set up as CacheLogsTest does. */
public class TestMemcached {
	public static final String POOL = "test";
	/**
	 * Defaults to a memcached on the local host.
	 */
	public static final String SERVERS = System.getProperty("memcached", "127.0.0.1:11211");
	/** the address of the namespace that test.sh makes */
	public static final String NAMESPACE_ADDRESS = "198.51.100.1";

	static {
		// Runs once per JVM, before any test uses the pool or builds an ITComp.
		CacheLogsTest.initPool(POOL, SERVERS);
		ITComp.hash = CacheLogsTest.keyHashCode(SERVERS);
	}

	/** Skips the test where no memcached answers, unless its address was set (test.sh sets it). */
	public static void assumeMemcached() {
		// Where the property is set, an unreachable memcached fails the test instead of skipping
		// it.
		if (System.getProperty("memcached") == null) {
			String[] hostPort = SERVERS.split(":");
			try (Socket sock = new Socket()) {
				// Waits at most 1 s for the connection.
				sock.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 1000);
			} catch (IOException e) {
				Assume.assumeNoException("no memcached at " + SERVERS + ": bash test.sh starts one", e);
			}
		}
	}

	public static MemcachedClient client() {
		return new MemcachedClient(POOL);
	}

	/** a name that no earlier run has logs under */
	public static String unique(String name) {
		// The nanoTime suffix keeps names from repeating across runs that share one memcached.
		return name + System.nanoTime();
	}

	/** the host's first non-loopback IPv4 address, the one ITComp takes as its own */
	public static String localAddress() throws SocketException {
		// The first match in interface order wins; null where there is none.
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(i.getInetAddresses())) {
				if (!a.isLoopbackAddress() && a instanceof Inet4Address) {
					return a.getHostAddress();
				}
			}
		}
		return null;
	}
}
