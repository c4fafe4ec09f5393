/*
 * Starts two Valve game-server stubs on free ports from one data file, and two master stubs that
 * both list those ports. It then checks the lists, the per-address instances and the loads against
 * them. Servers come from the static getInstance maps, so they and any listeners added to them
 * outlive each test and are shared between tests.
 */
package net.obbebex.gameserver.valve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.GameServer.Request;
import net.obbebex.gameserver.GameServerListener;
import net.obbebex.gameserver.StandIn;
import net.obbebex.gameserver.util.convert.JDOM;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValveServerTest
{
    private static final List<Process> standIns = new ArrayList<>();

    /**
     * Kept as strings because they go straight onto stub command lines and are compared as strings
     * in the list test.
     */
    private static final List<String> ports = new ArrayList<>();

    @BeforeAll
    static void startStandIns() throws IOException
    {
        for (int i = 0; i < 2; i++)
        {
            ports.add(String.valueOf(StandIn.freePort()));
            standIns.add(StandIn.start("stubs/ValveServer.java", ports.get(i), "stubs/server.txt"));
        }

        // Masters on fixed ports 27011 and 27010, each naming both game ports; the lists below are
        // built without an address, so these must be the ports they ask.
        for (String master: List.of("27011", "27010"))
        {
            standIns.add(StandIn.start("stubs/ValveServer.java", "master", master, ports.get(0), ports.get(1)));
        }
    }

    @AfterAll
    static void stopStandIns()
    {
        standIns.forEach(Process::destroy);
    }

    @Test
    void listsHoldTheServersTheirMasterNames() throws IOException
    {
        for (ValveServerList<?> list: List.of(new SourceServerList(), new GoldSourceServerList()))
        {
            list.load();
            // Compares ports only, as a set, so order and any repeated entry from the master make
            // no difference.
            assertEquals(Set.copyOf(ports),
                list.stream().map(server -> "" + server.getAddress().getPort()).collect(Collectors.toSet()));
        }

        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.get(0)));
        // Each class's map must hand back the same object for an equal address.
        assertSame(SourceServer.getInstance(address), SourceServer.getInstance(address));
        assertSame(GoldSourceServer.getInstance(address), GoldSourceServer.getInstance(address));
    }

    @Test
    void sourceAndGoldSourceServersLoad() throws Exception
    {
        assertLoads(SourceServer.getInstance(new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.get(0)))));

        GoldSourceServer goldSource = GoldSourceServer
            .getInstance(new InetSocketAddress("127.0.0.1", Integer.parseInt(ports.get(1))));
        assertLoads(goldSource);
        // The rules from the data file must appear in the GoldSource XML, showing the rules query
        // also works through GoldSrcServer.
        assertTrue(JDOM.toXml(goldSource).contains("<Rules><Rule Name=\"mp_friendlyfire\" Value=\"0\" />"));
    }

    @Test
    void silentPortComesOutAsIOException()
    {
        // Nothing listens on port 1, so the query gets no answer and the library failure must
        // surface as an IOException.
        SourceServer silent = SourceServer.getInstance(new InetSocketAddress("127.0.0.1", 1));

        assertThrows(IOException.class, () -> silent.load(Request.INFORMATION));
    }

    /**
     * Expects one load event per request in request order, values from the shared data file, and
     * players compared as a set, since their order follows the map steam-condenser returns.
     */
    private static void assertLoads(SourceServer server) throws IOException
    {
        List<Request> loaded = new ArrayList<>();
        server.addListener(new GameServerListener()
        {
            @Override
            public void serverChanged(GameServer changed, Request request)
            {
            }

            @Override
            public void serverLoaded(GameServer changed, Request request)
            {
                loaded.add(request);
            }
        });
        server.load(Request.INFORMATION, Request.PLAYERS);

        assertEquals(List.of(Request.INFORMATION, Request.PLAYERS), loaded);
        // Version comes from the info reply and sv_gravity from the rules reply, both read during
        // the INFORMATION request.
        assertEquals(List.of("Stand-in Server", "Levels/MP_001", 2, 32, "571287", "800"), List.of(server.getName(),
            server.getMap(), server.getNumberOfPlayers(), server.getMaximumPlayers(), server.getVersion(),
            server.getRules().get("sv_gravity")));
        assertEquals(Set.of("Alice 2400", "Bob 800"), server.getPlayers().getPlayers().stream()
            .map(player -> player.name + " " + player.score).collect(Collectors.toSet()));
    }
}
