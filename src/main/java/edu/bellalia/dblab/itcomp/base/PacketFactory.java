/*
 * Encodes requests for a binary protocol as byte arrays. Each static method sizes a ByteBuffer
 * from its arguments, writes a 4-byte command code, writes the payload in a fixed order and
 * returns the buffer's backing array. ByteBuffer's default big-endian order applies to every int.
 * Sets of ids are preceded by their count so a reader knows how many follow. The methods share no
 * state and can be called in any order.
 */
package edu.bellalia.dblab.itcomp.base;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

public class PacketFactory {
	/**
	 * Control commands sit in the 998–1001 range, apart from the small interval, lease and buffer
	 * codes.
	 */
	public static final int CMD_DUMP = 998;
	public static final int CMD_STATS = 999;
	public static final int CMD_HAND_SHAKE = 1000;
	public static final int CMD_SYNC = 1001;

	public static final int CMD_INSERT_INTERVAL = 1;
	public static final int CMD_OVERLAPPERS = 2;
	public static final int CMD_DELETE_INTERVAL = 3;
	public static final int CMD_RANGE_LEASE = 4;
	public static final int CMD_RANGE_UNLEASE = 5;

	public static final int CMD_BUFFER_INSERT = 20;
	public static final int CMD_BUFFER_DELETE = 21;
	public static final int CMD_BUFFER_GETS = 22;

	/**
	 * Reply codes: 1 also equals CMD_INSERT_INTERVAL, so a reader must know from context whether
	 * it is parsing a reply or a request.
	 */
	public static final int CMD_OK = 0;
	public static final int CMD_ERROR = 1;

	public static final int CMD_GRANT_LEASE = 7;
	public static final int CMD_REVOKE_LEASE = 9;

	public static final int CMD_CHANGE_BOUNDS = 12;
	public static final int CMD_MERGE = 13;

	public static byte[] createMessageHandShake() {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(CMD_HAND_SHAKE);
		// The buffer is filled exactly to its 4-byte capacity, so the whole backing array is the
		// message.
		return buffer.array();
	}

	public static byte[] createMessageSync() {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.putInt(CMD_SYNC);
		return buffer.array();
	}

	public static byte[] createMessageInsertInterval(Set<Integer> pIds, int x,
			int y, String scanKey) {
		byte scanKeyBytes[] = Utils.getBytesFromString(scanKey);
		// The size is command plus count (8), 4 per id, x and y (8), a key-length prefix (4) and
		// the key bytes; 2 ids and a 5-byte key give 8+8+8+4+5 = 33.
		int total = 4 * 2 + 4 * pIds.size() + 4 * 2 + 4 + scanKeyBytes.length;
		ByteBuffer buffer = ByteBuffer.allocate(total);
		buffer.putInt(CMD_INSERT_INTERVAL);
		buffer.putInt(pIds.size());
		// The ids go out in the set's iteration order.
		for (int pId : pIds) {
			buffer.putInt(pId);
		}
		buffer.putInt(x);
		buffer.putInt(y);
		buffer.putInt(scanKeyBytes.length);
		buffer.put(scanKeyBytes);
		return buffer.array();
	}

	public static byte[] createMessageOverlappers(Set<Integer> pIds, int x, int y) {
		int total = 4 * 2 + 4 * pIds.size() + 4 * 2;
		ByteBuffer buffer = ByteBuffer.allocate(total);
		buffer.putInt(CMD_OVERLAPPERS);
		buffer.putInt(pIds.size());
		for (int pId : pIds) {
			buffer.putInt(pId);
		}
		buffer.putInt(x);
		buffer.putInt(y);
		return buffer.array();
	}

	public static byte[] createMessageDeleteInterval(Set<Integer> pIds, int x, int y) {
		int total = 4 * 2 + 4 * pIds.size() + 4 * 2;
		ByteBuffer buffer = ByteBuffer.allocate(total);
		buffer.putInt(CMD_DELETE_INTERVAL);
		buffer.putInt(pIds.size());
		for (int pId : pIds) {
			buffer.putInt(pId);
		}
		buffer.putInt(x);
		buffer.putInt(y);
		return buffer.array();
	}

	public static byte[] createMessageRangeLease(Set<Integer> pIds, int x, int y,
			int mode) {
		int total = 4 * 2 + 4 * pIds.size() + 4 * 3;
		ByteBuffer buffer = ByteBuffer.allocate(total);
		buffer.putInt(CMD_RANGE_LEASE);
		buffer.putInt(pIds.size());
		for (int pId : pIds) {
			buffer.putInt(pId);
		}
		buffer.putInt(x);
		buffer.putInt(y);
		buffer.putInt(mode);
		return buffer.array();
	}

	public static byte[] createMessageRangeUnlease(Map<Integer, Integer> pIds, int min,
			int max) {
		// Each map entry is written as a key/value pair of ints, hence 8 bytes per entry; 3
		// entries give 8+24+8 = 40.
		int total = 4 * 2 + 8 * pIds.size() + 4 * 2;
		ByteBuffer buffer = ByteBuffer.allocate(total);
		buffer.putInt(CMD_RANGE_UNLEASE);
		buffer.putInt(pIds.size());
		for (int pId : pIds.keySet()) {
			buffer.putInt(pId);
			buffer.putInt(pIds.get(pId));
		}
		buffer.putInt(min);
		buffer.putInt(max);
		return buffer.array();
	}

	public static byte[] createMessageHandShakeCoord(String connStr) {
		// The input must look like host:port. Without a colon, tokens[1] throws; a non-numeric
		// port makes parseInt throw NumberFormatException.
		String tokens[] = connStr.split(":");
		String localIP = tokens[0];
		ByteBuffer buffer = ByteBuffer.allocate(4 * 2 + localIP.length() + 4);
		buffer.putInt(CMD_HAND_SHAKE);
		// ip
		buffer.putInt(localIP.length());
		byte ipBytes[] = Utils.getBytesFromString(localIP);
		buffer.put(ipBytes);
		// port
		int port = Integer.parseInt(tokens[1]);
		buffer.putInt(port);
		return buffer.array();
	}

	public static byte[] createMessageDeleteBufferId(int pId, int userId) {
		// Fixed 12 bytes: command, pId, userId. The insert message below differs only in its
		// command code.
		ByteBuffer buffer = ByteBuffer.allocate(3 * 4);
		buffer.putInt(CMD_BUFFER_DELETE);
		buffer.putInt(pId);
		buffer.putInt(userId);
		return buffer.array();
	}

	public static byte[] createMessageInsertBufferId(int pId, int userId) {
		ByteBuffer buffer = ByteBuffer.allocate(3 * 4);
		buffer.putInt(CMD_BUFFER_INSERT);
		buffer.putInt(pId);
		buffer.putInt(userId);
		return buffer.array();
	}

	public static byte[] createMessageGetBufferIds(Set<Integer> pIds, int min,
			int max) {
		// Same layout as the overlappers request, with min and max in place of x and y.
		ByteBuffer buffer = ByteBuffer.allocate(2 * 4 + 4 * pIds.size() + 2 * 4);
		buffer.putInt(CMD_BUFFER_GETS);
		buffer.putInt(pIds.size());
		for (int pId : pIds) {
			buffer.putInt(pId);
		}
		buffer.putInt(min);
		buffer.putInt(max);
		return buffer.array();
	}

}
