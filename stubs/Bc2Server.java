// Stand-in for a Battlefield Bad Company 2 server's TCP query port, for the tests and the example.
// It answers serverInfo, version, listPlayers and quit from a key=value data file:
//   java stubs/Bc2Server.java PORT DATAFILE
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Bc2Server {

	private static final int STATE_RESPONSE = 0x40000000;

	public static void main(final String[] args) throws IOException {
		final List<String> lines = Files.readAllLines(Path.of(args[1]));

		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Listening on TCP " + server.getLocalSocketAddress());

			for (;;) {
				final Socket client = server.accept();
				new Thread(() -> serve(client, lines)).start();
			}
		}
	}

	private static List<String> values(final List<String> lines, final String key) {
		return lines.stream().filter(line -> line.startsWith(key + "="))
				.map(line -> line.substring(key.length() + 1)).collect(Collectors.toList());
	}

	private static String value(final List<String> lines, final String key) {
		return values(lines, key).get(0);
	}

	private static void serve(final Socket client, final List<String> lines) {
		try (Socket sock = client) {
			final DataInputStream in = new DataInputStream(sock.getInputStream());
			final OutputStream out = sock.getOutputStream();
			final List<String> players = values(lines, "player");

			for (;;) {
				final ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());

				final ByteBuffer body = ByteBuffer.allocate(header.getInt(4) - 12).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(body.array());

				// Only the first word of each request is read; further words, such as the player
				// subset a real BC2 server takes with listPlayers, are skipped.
				final byte[] command = new byte[body.getInt()];
				body.get(command);

				final String request = new String(command, StandardCharsets.US_ASCII);
				final List<String> reply = new ArrayList<>(List.of("OK"));

				if (request.equals("serverInfo")) {
					reply.addAll(List.of(value(lines, "name"), String.valueOf(players.size()), value(lines, "maxPlayers"),
							value(lines, "gameMode"), value(lines, "map")));
				} else if (request.equals("version")) {
					reply.addAll(List.of("BFBC2", value(lines, "version")));
				} else if (request.equals("listPlayers")) {
					reply.addAll(List.of("6", "name", "teamId", "kills", "deaths", "score", "ping", String.valueOf(players.size())));

					for (final String player : players) {
						reply.addAll(List.of(player.split(",")));
					}
				} else if (!request.equals("quit")) {
					reply.set(0, "UnknownCommand");
				}

				out.write(packet(header.getInt(0) | STATE_RESPONSE, reply));

				if (request.equals("quit")) {
					return;
				}
			}
		} catch (final EOFException e) {
			// the client went away
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] packet(final int sequence, final List<String> words) {
		int size = 12;

		for (final String word : words) {
			size += word.length() + 5;
		}

		final ByteBuffer buff = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(sequence).putInt(size).putInt(words.size());

		for (final String word : words) {
			buff.putInt(word.length()).put(word.getBytes(StandardCharsets.US_ASCII)).put((byte) 0);
		}

		return buff.array();
	}

}
