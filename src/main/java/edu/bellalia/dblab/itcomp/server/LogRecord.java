package edu.bellalia.dblab.itcomp.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import edu.bellalia.dblab.itcomp.base.Utils;

/**
 * A write-ahead log record of a partition's tree: 'I' inserts key into the interval,
 * 'D' deletes the interval. Its bytes are those of TempPartition.createInsertLogBytes,
 * a delete having a key of length 0.
 */
public class LogRecord implements Comparable<LogRecord> {
	int lsn;
	int lowerBound;
	int upperBound;
	char type;
	String key;

	public LogRecord(int lsn, int lower, int upper, char type, String key) {
		this.lsn = lsn;
		this.lowerBound = lower;
		this.upperBound = upper;
		this.type = type;
		this.key = key;
	}

	public int getLsn() {
		return lsn;
	}

	public int getLowerBound() {
		return lowerBound;
	}

	public int getUpperBound() {
		return upperBound;
	}

	public char getType() {
		return type;
	}

	@Override
	public int compareTo(LogRecord o) {
		return Integer.compare(lsn, o.lsn);
	}

	public static class Comparators {
		/** newest first */
		public static Comparator<LogRecord> REVERSE = Comparator.reverseOrder();
	}

	/**
	 * Serializes the first numLogs records, removing them from logs.
	 * @param taken receives the records serialized, when it isn't null
	 */
	public static byte[] serializeLogs(ArrayList<LogRecord> logs, ArrayList<LogRecord> taken, int numLogs) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<LogRecord> head = logs.subList(0, Math.min(numLogs, logs.size()));
		for (LogRecord r : head) {
			String key = r.key == null ? "" : r.key;
			out.writeBytes(TempPartition.createInsertLogBytes(r.type, r.lsn, r.lowerBound, r.upperBound, key));
		}
		if (taken != null) {
			taken.addAll(head);
		}
		head.clear();
		return out.toByteArray();
	}

	/** Reads the records of a stored log value: a 4-byte block number, then records. */
	public static ArrayList<LogRecord> deserializeLogs(byte[] value) {
		ArrayList<LogRecord> logs = new ArrayList<LogRecord>();
		if (value == null) {
			return logs;
		}
		ByteBuffer buff = ByteBuffer.wrap(value);
		buff.getInt();
		while (buff.hasRemaining()) {
			char type = buff.getChar();
			int lsn = buff.getInt();
			int lower = buff.getInt();
			int upper = buff.getInt();
			byte[] keyBytes = new byte[buff.getInt()];
			buff.get(keyBytes);
			String key = type == 'D' ? null : Utils.getStringFromBytes(keyBytes);
			logs.add(new LogRecord(lsn, lower, upper, type, key));
		}
		return logs;
	}
}
