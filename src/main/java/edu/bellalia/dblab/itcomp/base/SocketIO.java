/*
 * Wraps one socket in buffered data streams so that readBytes and writeBytes exchange whole
 * length-prefixed messages. SockIOPool opens these connections and keeps idle ones for reuse.
 */
package edu.bellalia.dblab.itcomp.base;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/** A socket that carries messages: each a 4-byte length, then that many bytes. */
public class SocketIO {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	public SocketIO(Socket socket) throws IOException {
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	public byte[] readBytes() throws IOException {
		// readFully blocks until the whole announced length has arrived, so a message split across
		// packets is still read as one.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}

	public void writeBytes(byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
		// Without this flush the message could sit in the output buffer while the peer blocks in
		// readBytes waiting for it.
		out.flush();
	}

	public Socket getSocket() {
		return socket;
	}

	public void closeAll() throws IOException {
		socket.close();
	}
}
