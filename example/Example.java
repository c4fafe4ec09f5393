/*
 * Command-line demo with two paths. With a first argument ending in "list", it loads a master
 * server's list and prints each address. Otherwise it builds one server from HOST and PORT and
 * asks for information and players. Once both loads are reported within ten seconds, it prints the
 * server as indented JSON and as XML. The latch links the listener to the main thread: each
 * serverLoaded call counts down once, one per request passed to load.
 */
import java.io.Closeable;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.GameServer.Request;
import net.obbebex.gameserver.GameServerListener;
import net.obbebex.gameserver.dice.BattlefieldBadCompany2Server;
import net.obbebex.gameserver.util.convert.JDOM;
import net.obbebex.gameserver.util.convert.JSON;
import net.obbebex.gameserver.valve.GoldSourceServer;
import net.obbebex.gameserver.valve.GoldSourceServerList;
import net.obbebex.gameserver.valve.SourceServer;
import net.obbebex.gameserver.valve.SourceServerList;
import net.obbebex.gameserver.valve.ValveServerList;

/**
 * Usage: Example bc2 HOST PORT QUERYPORT | source HOST PORT | goldsource HOST PORT | sourcelist | goldsourcelist
 */
public class Example {

	public static void main(final String[] args) throws Exception {
		if (args[0].endsWith("list")) {
			// Only "sourcelist" picks Source; any other first argument ending in "list", such as
			// "goldsourcelist", picks GoldSource.
			final ValveServerList<?> list = args[0].equals("sourcelist") ? new SourceServerList() : new GoldSourceServerList();
			list.load();

			for (final GameServer server : list) {
				System.out.println(server.getAddress());
			}

			return;
		}

		final InetSocketAddress address = new InetSocketAddress(args[1], Integer.parseInt(args[2]));
		final GameServer server;

		// Any first argument other than "bc2" or "source" falls through to GoldSource; only bc2
		// reads the extra QUERYPORT from args[3].
		if (args[0].equals("bc2")) {
			server = new BattlefieldBadCompany2Server(address, Integer.parseInt(args[3]));
		} else if (args[0].equals("source")) {
			server = SourceServer.getInstance(address);
		} else {
			server = GoldSourceServer.getInstance(address);
		}

		// Two counts for the two requests passed to load below; changing that request list means
		// changing this count.
		final CountDownLatch loads = new CountDownLatch(2);

		server.addListener(new GameServerListener() {
			@Override
			public void serverChanged(final GameServer changed, final Request request) {
			}

			@Override
			public void serverLoaded(final GameServer loaded, final Request request) {
				loads.countDown();
			}
		});
		server.load(Request.INFORMATION, Request.PLAYERS);

		// await returns false when the ten seconds pass with counts left, so a partial load prints
		// the no-reply line.
		if (loads.await(10, TimeUnit.SECONDS)) {
			System.out.println(JSON.toJSON(server).toString(2));
			System.out.println(JDOM.toXml(server));
		} else {
			System.out.println("No reply from " + address + " within 10 seconds");
		}

		// Only Closeable servers have something to release; the Valve classes here are not
		// Closeable and are left as they are.
		if (server instanceof Closeable) {
			((Closeable) server).close();
		}
	}

}
