/*
 * Queries a game server over a TCP connection to a separate query port, using binary packets built
 * by Packet. Each command sent through sendCommand gets the next sequence number, recorded in
 * requests. The Reader thread frames incoming bytes into packets and hands them to handleReply,
 * which uses the sequence to pick a handler that fills the inherited server fields and fires
 * events. The connection opens lazily on the first write, on its own thread. Any I/O failure runs
 * cleanup, which drops socket, stream and reader so the next command reconnects.
 */
package net.obbebex.gameserver.dice;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.Player;
import net.obbebex.gameserver.Players;
import net.obbebex.gameserver.util.Calendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class BattlefieldBadCompany2Server extends GameServer implements Closeable {

	/**
	 * Reassembles packets from the socket input, reading only once in.available() reports enough
	 * bytes, so it never blocks inside read; it returns when interrupted, which cleanup does.
	 */
	private class Reader extends Thread {

		private Reader() {
			super("Battlefield Bad Company 2 Reader");

			// Daemon so an open connection does not keep the JVM running.
			setDaemon(true);

			setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread t, final Throwable e) {
					handleError(e);
				}
			});
		}

		@Override
		@Deprecated
		public void run() {
			InputStream in = null;

			try {
				in = sock.getInputStream();

				ByteBuffer header = null;

				for (;;) {
					if (interrupted()) {
						return;
					} else if (header == null && in.available() >= 8) {
						// 8-byte header: sequence and total packet size
						final ByteBuffer data = ByteBuffer.allocate(8);
						data.order(ByteOrder.LITTLE_ENDIAN);

						in.read(data.array());

						// Bytes 4 to 7 hold the size of the whole packet including this header, so
						// anything below 8 cannot be a packet.
						final int size = data.getInt(4);

						if (size < 8) {
							throw new IOException("Invalid packet size: " + size);
						}

						// The header is kept until the body arrives; the next branch waits for
						// size - 8 more bytes.
						header = data;
					} else if (header != null && in.available() >= header.getInt(4) - 8) {
						final ByteBuffer buff = ByteBuffer.allocate(header.getInt(4));
						buff.order(ByteOrder.LITTLE_ENDIAN);

						// Rewinding makes sure all 8 header bytes are copied, leaving buff at
						// position 8 so the body lands right after them.
						header.rewind();
						buff.put(header);

						// remaining() is size - 8, e.g. a 20-byte packet reads 12 body bytes at
						// offset 8.
						in.read(buff.array(), 8, buff.remaining());
						handleReply(new Packet(buff.array()));

						header = null;
					} else {
						try {
							sleep(100);
						} catch (final InterruptedException e) {
							// Restores the interrupt flag so the loop's next check sees it and
							// returns.
							interrupt();
						}
					}
				}
			} catch (final IOException e) {
				// Also reached on an invalid size, so a malformed stream drops the connection.
				cleanup();
				handleError(e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						handleError(e);
					}
				}
			}
		}

	}

	private final Log log = LogFactory.getLog(getClass());
	private Socket sock;
	private OutputStream out;
	/**
	 * Next request sequence, advanced only inside the synchronized sendCommand.
	 */
	private int sequence;
	private Reader reader;
	private String gameMode;
	private final int queryPort;
	/**
	 * Sequence to command name, filled before each send so a reply, matched by its sequence,
	 * reaches the right handler.
	 */
	private final ConcurrentHashMap<Integer, String> requests = new ConcurrentHashMap<>();

	/**
	 * @deprecated Use
	 *             {@link #BattlefieldBadCompany2Server(java.net.InetSocketAddress, int)}
	 */
	@Deprecated
	public BattlefieldBadCompany2Server(final InetSocketAddress address) {
		this(address, address.getPort());

		log.warn("Use of deprecated constructor BattlefieldBadCompany2Server(InetSocketAddress)");
	}

	public BattlefieldBadCompany2Server(final InetSocketAddress address, final int queryPort) {
		super(address);

		this.queryPort = queryPort;
	}

	/**
	 * A reply whose sequence was never sent is only logged; replies to other commands, such as
	 * quit, are ignored.
	 */
	private void handleReply(final Packet packet) {
		final String request = requests.get(packet.getSequence());

		if (request == null) {
			log.warn("Got unexpected reply");
		} else {
			final List<Word> words = packet.getWords();

			if (request.equals("serverInfo")) {
				handleServerInfo(words);
			} else if (request.equals("version")) {
				handleVersion(words);
			} else if (request.equals("listPlayers")) {
				handlePlayerList(words);
			}
		}
	}

	/**
	 * Word 0 is skipped; words 1 to 5 are read as name, player count, maximum players, game mode
	 * and map.
	 */
	private void handleServerInfo(final List<Word> words) {
		name = words.get(1).toString();
		numberOfPlayers = Integer.parseInt(words.get(2).toString());
		maximumPlayers = Integer.parseInt(words.get(3).toString());
		gameMode = words.get(4).toString();
		map = words.get(5).toString();
		updated = new Calendar();

		// Information needs both the serverInfo and version replies: whichever arrives first fires
		// a change event, and the second, finding the other field set, fires the load event.
		if (version == null) {
			fireChangeEvent(Request.INFORMATION);
		} else {
			fireLoadEvent(Request.INFORMATION);
		}
	}

	private void handleVersion(final List<Word> words) {
		// Words 0 and 1 are skipped; the version is word 2.
		version = words.get(2).toString();
		updated = new Calendar();

		if (name == null) {
			fireChangeEvent(Request.INFORMATION);
		} else {
			fireLoadEvent(Request.INFORMATION);
		}
	}

	/**
	 * After a skipped first word come a parameter count, that many parameter names, a player
	 * count, then one row of values per player in parameter order. For example [x, "2", "name",
	 * "ping", "1", "Bob", "50"] gives one player named Bob with ping 50.
	 */
	private void handlePlayerList(final List<Word> words) {
		final Iterator<Word> word = words.iterator();

		word.next();

		final int parmCount = Integer.parseInt(word.next().toString());
		final ArrayList<String> parameters = new ArrayList<>(parmCount);

		for (int i = 0; i < parmCount; i++) {
			parameters.add(word.next().toString());
		}

		final int playerCount = Integer.parseInt(word.next().toString());

		players = new Players(playerCount);

		// Rows are read until the words run out, not up to playerCount.
		for (int i = 0; word.hasNext(); i++) {
			final Player player = players.get(i);

			for (int j = 0; j < parmCount; j++) {
				final String key = parameters.get(j);
				final String value = word.next().toString();

				// Values for parameters other than these are consumed but ignored, keeping the
				// iterator aligned with the row.
				if (key.equals("name")) {
					player.name = value;
				} else if (key.equals("teamId")) {
					player.team = Integer.parseInt(value);
				} else if (key.equals("kills")) {
					player.kills = Integer.parseInt(value);
				} else if (key.equals("deaths")) {
					player.deaths = Integer.parseInt(value);
				} else if (key.equals("score")) {
					player.score = Integer.parseInt(value);
				} else if (key.equals("ping")) {
					player.ping = Integer.parseInt(value);
				}
			}
		}

		fireLoadEvent(Request.PLAYERS);
	}

	/**
	 * Commands are only sent here; their replies arrive later on the Reader thread, after
	 * super.load has run.
	 */
	@Override
	public void load(final Request... requests) throws IOException {
		final List<Request> requestList = Arrays.asList(requests);

		if (requestList.contains(Request.INFORMATION)) {
			sendCommand("serverInfo");
			sendCommand("version");
		}

		if (requestList.contains(Request.PLAYERS)) {
			sendCommand("listPlayers", "all");
		}

		super.load(requests);
	}

	/**
	 * The entry is stored before the packet is written so even a quick reply finds it; word 0, the
	 * command name, is the key handleReply uses.
	 */
	private synchronized void sendCommand(final String... words) throws IOException {
		requests.put(sequence, words[0]);

		final Packet packet = new Packet(sequence++, Packet.TransactonSource.CLIENT, Packet.State.REQUEST, words);
		writePacket(packet, true);
	}

	/**
	 * Without a stream, connecting and writing happen on a new thread so the caller never waits
	 * for the connect, and their errors go to handleError instead of the caller. A failed write on
	 * an open stream runs cleanup and retries once, which then takes the connecting path because
	 * out is null.
	 */
	private void writePacket(final Packet packet, final boolean retry) throws IOException {
		if (out == null) {
			final Thread writer = new Thread("PacketWriter") {
				@Override
				public void run() {
					try {
						createConnection();

						out.write(packet.toByteArray());
					} catch (final IOException e) {
						cleanup();
						handleError(e);
					}
				}
			};

			writer.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(final Thread t, final Throwable e) {
					handleError(e);
				}
			});
			writer.start();
		} else {
			try {
				out.write(packet.toByteArray());
			} catch (final IOException e) {
				cleanup();

				if (!retry) {
					throw e;
				} else {
					writePacket(packet, false);
				}
			}
		}
	}

	/**
	 * The non-short-circuit | tests both fields; either missing means a fresh socket.
	 */
	private synchronized void createConnection() throws IOException {
		if (sock == null | out == null) {
			sock = new Socket();

			// Failures to set socket options are reported but do not stop the connection.
			try {
				sock.setTrafficClass(0x04);
			} catch (final SocketException e) {
				handleError(e);
			}

			try {
				sock.setSoTimeout(300000);
			} catch (final SocketException e) {
				handleError(e);
			}

			try {
				// Connects to the query port on the game server's host, not to the game port.
				sock.connect(new InetSocketAddress(address.getAddress(), queryPort));
				out = sock.getOutputStream();
			} catch (final IOException e) {
				// Drops the half-built socket and rethrows to the writer thread, which reports it.
				cleanup();
				throw e;
			}

			// The reader starts only after out is set, so later writes go straight to the stream.
			reader = new Reader();
			reader.start();
		}
	}

	public String getGameMode() {
		return gameMode;
	}

	public int getQueryPort() {
		return queryPort;
	}

	@Deprecated
	@Override
	public JSONObject toJsonObject() throws JSONException {
		log.warn("Use of deprecated method BattlefieldBadCompany2Server.toJsonObject()");

		final JSONObject obj = super.toJsonObject();

		obj.put("gameMode", gameMode);

		return obj;
	}

	@Override
	public void close() {
		if (log.isInfoEnabled()) {
			log.info("Destroying " + address);
		}

		// quit is only sent on an open connection, and because out is set it is written
		// synchronously before cleanup closes the stream.
		if (out != null) {
			try {
				sendCommand("quit");
			} catch (final Exception e) {
				handleError(e);
			}
		}

		cleanup();
	}

	/**
	 * Called from the reader, writer and closing threads. Interrupting makes the reader return on
	 * its next loop check, and nulling the fields makes the next command reconnect.
	 */
	private void cleanup() {
		if (reader != null) {
			reader.interrupt();
		}

		reader = null;

		if (out != null) {
			try {
				out.close();
			} catch (final Exception e) {
				handleError(e);
			}

			out = null;
		}

		if (sock != null) {
			try {
				sock.close();
			} catch (final Exception e) {
				handleError(e);
			}

			sock = null;
		}
	}

}
