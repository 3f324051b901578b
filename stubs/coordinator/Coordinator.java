/*
 * Stand-in for the ITComp coordinator, a separate program that is not in this project and
 * moves partitions between ITComp servers. It only lets its commands reach them: it answers
 * each ITComp's handshake with 0 and prints who registered, and it sends the commands typed
 * on its standard input, one a line, naming the ITComp server "ip:port" first:
 *   ip:port grant pid lb ub
 *   ip:port revoke pid lb ub [new-ip:new-port]
 *   ip:port bounds pid lb ub nlb nub
 *   ip:port merge mypid mylb myub fpid flb fub
 *   ip:port stats
 *   ip:port dump
 * and prints the reply code, or the statistics text. Argument: the port to listen on.
 */
package coordinator;

import edu.bellalia.dblab.itcomp.base.PacketFactory;
import edu.bellalia.dblab.itcomp.base.SocketIO;
import edu.bellalia.dblab.itcomp.base.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class Coordinator {
	private static final Map<String, Integer> COMMANDS = Map.of("grant", PacketFactory.CMD_GRANT_LEASE,
			"revoke", PacketFactory.CMD_REVOKE_LEASE, "bounds", PacketFactory.CMD_CHANGE_BOUNDS,
			"merge", PacketFactory.CMD_MERGE, "stats", PacketFactory.CMD_STATS, "dump", PacketFactory.CMD_DUMP);

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		Thread listener = new Thread(() -> {
			while (true) {
				try {
					SocketIO sock = new SocketIO(server.accept());
					new Thread(() -> answerHandshakes(sock)).start();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();
		System.out.println("Coordinator listening on port " + args[0]);

		Map<String, SocketIO> servers = new HashMap<String, SocketIO>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length < 2 || !COMMANDS.containsKey(tokens[1])) {
				System.out.println("Unknown command: " + line);
				continue;
			}
			try {
				SocketIO sock = servers.get(tokens[0]);
				if (sock == null) {
					String[] hostPort = tokens[0].split(":");
					sock = new SocketIO(new Socket(hostPort[0], Integer.parseInt(hostPort[1])));
					servers.put(tokens[0], sock);
				}
				send(sock, tokens);
			} catch (IOException | RuntimeException e) {
				System.out.println("Failed: " + e);
				servers.remove(tokens[0]);
			}
		}
		System.exit(0);
	}

	private static void answerHandshakes(SocketIO sock) {
		try {
			while (true) {
				ByteBuffer buff = ByteBuffer.wrap(sock.readBytes());
				if (buff.getInt() == PacketFactory.CMD_HAND_SHAKE) {
					byte[] ip = new byte[buff.getInt()];
					buff.get(ip);
					System.out.println("Registered " + Utils.getStringFromBytes(ip) + ":" + buff.getInt());
					sock.writeBytes(ByteBuffer.allocate(4).putInt(PacketFactory.CMD_OK).array());
				}
			}
		} catch (IOException e) {
			// the ITComp closed its connection
		}
	}

	private static void send(SocketIO sock, String[] tokens) throws IOException {
		int command = COMMANDS.get(tokens[1]);
		ByteBuffer buff = ByteBuffer.allocate(1024);
		buff.putInt(command);
		for (int i = 2; i < tokens.length; i++) {
			if (tokens[i].contains(":")) {
				// the new owner of a revoked partition
				String[] hostPort = tokens[i].split(":");
				buff.putInt(hostPort[0].length()).put(Utils.getBytesFromString(hostPort[0]));
				buff.putInt(Integer.parseInt(hostPort[1]));
			} else {
				buff.putInt(Integer.parseInt(tokens[i]));
			}
		}
		byte[] message = new byte[buff.position()];
		buff.flip().get(message);
		sock.writeBytes(message);
		if (command == PacketFactory.CMD_DUMP) {
			System.out.println("Sent dump: the server prints its threads");
			return;
		}
		ByteBuffer reply = ByteBuffer.wrap(sock.readBytes());
		System.out.println("Reply: " + reply.getInt());
		if (command == PacketFactory.CMD_STATS) {
			byte[] stats = new byte[reply.getInt()];
			reply.get(stats);
			System.out.println(Utils.getStringFromBytes(stats));
		}
	}
}
