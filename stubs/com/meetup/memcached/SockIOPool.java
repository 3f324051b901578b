/*
 * Replacement for com.meetup.memcached.SockIOPool, part of the memcached client this
 * project was written against, which no package registry serves. It keeps the calls
 * the project makes and hands each one on to the pool of the same name in the Whalin
 * client (com.whalin:Memcached-Java-Client), which picks the i-th server for hash code i.
 */
package com.meetup.memcached;

public class SockIOPool {
	private final com.whalin.MemCached.SockIOPool pool;

	private SockIOPool(com.whalin.MemCached.SockIOPool pool) {
		this.pool = pool;
	}

	public static SockIOPool getInstance(String poolName) {
		return new SockIOPool(com.whalin.MemCached.SockIOPool.getInstance(poolName));
	}

	public void setServers(String[] servers) {
		pool.setServers(servers);
	}

	public void setInitConn(int initConn) {
		pool.setInitConn(initConn);
	}

	public void setMinConn(int minConn) {
		pool.setMinConn(minConn);
	}

	public void setMaxConn(int maxConn) {
		pool.setMaxConn(maxConn);
	}

	public void setMaintSleep(long maintSleep) {
		pool.setMaintSleep(maintSleep);
	}

	public void setNagle(boolean nagle) {
		pool.setNagle(nagle);
	}

	public void initialize() {
		pool.initialize();
	}
}
