package edu.bellalia.dblab.itcomp.server;

import com.meetup.memcached.MemcachedClient;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The cached logs of a partition on one memcached server: the active key holds
 * [block number lbn][records]; once it is full it is kept whole as block lbn and
 * the active key starts block lbn + 1. Its callers name the blocks after the active key
 * (prefix), so that each partition has blocks of its own.
 */
public class LogRecordOps {

	public static String computeLogKey(String prefix, int lbn) {
		return prefix + "-" + lbn;
	}

	/** @return whether the records were stored */
	public static boolean append(String activeKey, String prefix, int hashCode, byte[] records, MemcachedClient mc) {
		try {
			// If append fails, the active key is either absent (start block 0) or full.
			if (mc.append(activeKey, hashCode, records, true)) {
				return true;
			}
			byte[] v = (byte[]) mc.get(activeKey, hashCode, false);
			int lbn = 0;
			if (v != null) {
				// the active block is full: archive it
				lbn = ByteBuffer.wrap(v).getInt();
				// The archive is written before the active key is replaced. If it fails, the
				// active key is left untouched and nothing is lost.
				if (!mc.set(computeLogKey(prefix, lbn), v, hashCode)) {
					return false;
				}
				lbn++;
			}
			// 4 bytes for the block number header.
			ByteBuffer buffer = ByteBuffer.allocate(records.length + 4);
			buffer.putInt(lbn);
			buffer.put(records);
			return mc.set(activeKey, buffer.array(), hashCode, true);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean appendWithLease(String activeKey, String prefix, int hashCode, LogRecord r, MemcachedClient mc) {
		ArrayList<LogRecord> logs = new ArrayList<LogRecord>();
		logs.add(r);
		return append(activeKey, prefix, hashCode, LogRecord.serializeLogs(logs, null, 1), mc);
	}
}
