/*
 * Runs BattlefieldBadCompany2Server against a Bc2Server stub process for the load and conversion
 * tests. It uses one-shot loopback sockets for the malformed replies and for close. One server is
 * loaded once in loadFromStandIn and shared by the tests that read it, so each test must leave it
 * as it found it, as the plugin test does in its finally.
 */
package net.obbebex.gameserver.dice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.GameServer.Request;
import net.obbebex.gameserver.GameServerListener;
import net.obbebex.gameserver.Player;
import net.obbebex.gameserver.StandIn;
import net.obbebex.gameserver.plugins.Plugin;
import net.obbebex.gameserver.util.convert.JDOM;
import net.obbebex.gameserver.util.convert.JSON;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BattlefieldBadCompany2ServerTest {

	private static Process standIn;
	private static BattlefieldBadCompany2Server server;
	/**
	 * Counts serverChanged calls over the single load; static so that later tests read what that
	 * load produced.
	 */
	private static final AtomicInteger changes = new AtomicInteger();

	@BeforeAll
	static void loadFromStandIn() throws Exception {
		final int port = StandIn.freePort();
		// Bc2Server takes the port first and the key=value data file second.
		standIn = StandIn.start("stubs/Bc2Server.java", String.valueOf(port), "stubs/server.txt");

		final CountDownLatch loads = new CountDownLatch(2);
		// The address carries port 1 while the second argument carries the stub's port; the loads
		// succeeding shows the query goes to that second port.
		server = new BattlefieldBadCompany2Server(new InetSocketAddress("127.0.0.1", 1), port);
		server.addListener(new GameServerListener() {
			@Override
			public void serverChanged(final GameServer changed, final Request request) {
				changes.incrementAndGet();
			}

			@Override
			public void serverLoaded(final GameServer loaded, final Request request) {
				loads.countDown();
			}
		});
		server.load(Request.INFORMATION, Request.PLAYERS);

		// load returns before the replies arrive, so this wait is what lets the tests below see
		// loaded values; one count per request.
		assertTrue(loads.await(10, TimeUnit.SECONDS), "both loads reported");
	}

	@AfterAll
	static void stop() {
		server.close();
		standIn.destroy();
	}

	@Test
	void queryFillsInformationAndPlayers() {
		// Exactly one serverChanged across both loads.
		assertEquals(1, changes.get());
		assertEquals(List.of("Stand-in Server", 2, 32, "CONQUEST", "Levels/MP_001", "571287"), List.of(server.getName(),
				server.getNumberOfPlayers(), server.getMaximumPlayers(), server.getGameMode(), server.getMap(), server.getVersion()));

		// Index 1 must be Bob, the second player the stub sends: team 2, 4 kills, 9 deaths, score
		// 800, ping 80.
		final Player bob = server.getPlayers().get(1);
		assertEquals(List.of("Bob", 2, 4, 9, 800, 80), List.of(bob.name, bob.team, bob.kills, bob.deaths, bob.score, bob.ping));
	}

	@Test
	@SuppressWarnings("deprecation")
	void convertsToJsonAndXmlWithPlugins() throws Exception {
		server.getPlugins().add(new Plugin() {
			@Override
			public void updateXmlDoc(final Document doc) {
				doc.getRootElement().addContent(new Element("Extra"));
			}

			@Override
			public void updateJsonObject(final JSONObject obj) {
				obj.put("extra", true);
			}
		});

		// The plugin is removed in finally because the server is shared; left in place, it would
		// add its extra data to later conversions.
		try {
			final JSONObject json = JSON.toJSON(server);
			assertEquals("Stand-in Server", json.getString("name"));
			// Ping 45 belongs to the first player, the one before Bob.
			assertEquals(45, json.getJSONObject("players").getJSONArray("players").getJSONObject(0).getInt("ping"));
			assertTrue(json.getBoolean("extra"));
			// The deprecated path must give the same content, plugin field included.
			final JSONObject deprecated = server.toJsonObject();
			assertEquals("CONQUEST", deprecated.getString("gameMode"));
			assertTrue(deprecated.getBoolean("extra"));

			final Element root = JDOM.toJDOM(server).getRootElement();
			assertEquals("CONQUEST", root.getAttributeValue("GameMode"));
			// Updated must begin with a date followed by T, as Calendar.toString writes it.
			assertTrue(root.getAttributeValue("Updated").matches("\\d{4}-\\d\\d-\\d\\dT.+"));
			// Players is looked up in the root's namespace; its first child is the first player,
			// with 3 deaths.
			assertEquals("3", ((Element) root.getChild("Players", root.getNamespace()).getChildren().get(0)).getAttributeValue("Deaths"));
			assertTrue(JDOM.toXml(server).contains("<Extra"));
		} finally {
			server.getPlugins().clear();
		}
	}

	@Test
	void unloadedServerConvertsWithoutItsMissingValues() throws Exception {
		// A server never loaded: its null fields must leave out their attribute and element
		// entirely.
		final Element root = JDOM.toJDOM(new BattlefieldBadCompany2Server(new InetSocketAddress("127.0.0.1", 1), 1)).getRootElement();

		assertNull(root.getAttribute("Name"));
		assertNull(root.getChild("Players", root.getNamespace()));
	}

	@Test
	void malformedRepliesReachHandleError() throws Exception {
		// The size field says 4, smaller than the 12-byte header the stub's packets carry; this
		// must end as an IOException naming that size.
		final ByteBuffer shortHeader = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(0x40000000).putInt(4);
		final Throwable size = replyWith(shortHeader.array());
		assertInstanceOf(IOException.class, size);
		assertEquals("Invalid packet size: 4", size.getMessage());

		// The packet claims one word of length 100. After the three header ints and the length
		// int, 4 bytes remain ("OK" and two zeros), so reading the word underflows.
		final ByteBuffer longWord = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		longWord.putInt(0x40000000).putInt(20).putInt(1).putInt(100).put("OK".getBytes());
		assertInstanceOf(BufferUnderflowException.class, replyWith(longWord.array()));
	}

	@Test
	void closingWithoutConnectionOpensNone() throws Exception {
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Closing a server that never loaded must not connect; nothing reaches the socket
			// within a second, so accept times out.
			new BattlefieldBadCompany2Server(new InetSocketAddress("127.0.0.1", 1), fake.getLocalPort()).close();
			fake.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, fake::accept);
		}
	}

	@SuppressWarnings("deprecation")
	private static Throwable replyWith(final byte[] reply) throws Exception {
		// Backlog 1 on loopback lets the client connect before accept is called.
		try (ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
			final BattlefieldBadCompany2Server client = new BattlefieldBadCompany2(new InetSocketAddress("127.0.0.1", fake.getLocalPort())) {
				@Override
				protected void handleError(final Throwable e) {
					errors.add(e);
				}
			};
			// load returns before any reply exists, so the error can only arrive through
			// handleError, which this subclass queues.
			client.load(Request.INFORMATION);

			try (Socket sock = fake.accept()) {
				sock.getOutputStream().write(reply);

				// poll gives null after 10 seconds if nothing arrived, and the caller's instance
				// check then fails.
				return errors.poll(10, TimeUnit.SECONDS);
			}
		}
	}

}
