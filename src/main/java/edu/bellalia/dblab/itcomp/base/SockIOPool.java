package edu.bellalia.dblab.itcomp.base;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.ConcurrentLinkedQueue;

/** The connections to one ITComp server "ip:port". */
public class SockIOPool {
	private static final long RETRY_MILLIS = 500;

	private String host;
	private int port;
	private int size;
	private ConcurrentLinkedQueue<SocketIO> idle = new ConcurrentLinkedQueue<SocketIO>();

	public SockIOPool(String server, int size) {
		String[] tokens = server.split(":");
		this.host = tokens[0];
		this.port = Integer.parseInt(tokens[1]);
		this.size = size;
	}

	/**
	 * Hands out an idle connection, or opens one; servers start one after another,
	 * so a refused connect is tried again after a short pause.
	 */
	public SocketIO getConnection() {
		SocketIO sock = idle.poll();
		while (sock == null) {
			try {
				sock = new SocketIO(new Socket(host, port));
			} catch (ConnectException e) {
				try {
					Thread.sleep(RETRY_MILLIS);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return sock;
	}

	/** Keeps the connection for reuse, up to size idle ones. */
	public void checkIn(SocketIO sock) {
		if (idle.size() < size) {
			idle.offer(sock);
			return;
		}
		try {
			sock.closeAll();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
