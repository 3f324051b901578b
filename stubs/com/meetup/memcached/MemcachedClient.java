/*
 * Replacement for com.meetup.memcached.MemcachedClient, the memcached client this project
 * was written against, which no package registry serves. It keeps the calls the project
 * makes, in their argument order, and hands each one on to the Whalin client
 * (com.whalin:Memcached-Java-Client) over the pool of the same name: the hash code picks
 * the server. The project stores byte[] values only, so the string flags it passes change nothing.
 */
package com.meetup.memcached;

import com.whalin.MemCached.MemCachedClient;

import java.io.IOException;
import java.util.Date;

public class MemcachedClient {
	private final MemCachedClient client;

	public MemcachedClient(String poolName) {
		client = new MemCachedClient(poolName);
	}

	public Object get(String key, Integer hashCode, boolean asString) {
		return client.get(key, hashCode, asString);
	}

	public boolean set(String key, Object value, Integer hashCode) {
		return client.set(key, value, hashCode);
	}

	public boolean set(String key, Object value, Integer hashCode, boolean asString) throws IOException {
		return client.set(key, value, hashCode);
	}

	/** false where the key is missing or the value would pass the server's item size */
	public boolean append(String key, Integer hashCode, Object value, boolean asString) throws IOException {
		return client.append(key, value, hashCode);
	}

	public boolean delete(String key, Integer hashCode, Date expiry) {
		return client.delete(key, hashCode, expiry);
	}
}
