/*
 * Reuses all of SourceServer's loading and only swaps the query object for steam-condenser's
 * GoldSrcServer through createQuery. It keeps its own instance map, so getInstance hands out one
 * GoldSourceServer per address, separate from any SourceServer for that same address.
 */
package net.obbebex.gameserver.valve;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.github.koraktor.steamcondenser.exceptions.SteamCondenserException;
import com.github.koraktor.steamcondenser.steam.servers.GoldSrcServer;

/**
 * A GoldSource server, queried through steam-condenser.
 */
public class GoldSourceServer extends SourceServer
{
    private static final Map<InetSocketAddress, GoldSourceServer> instances = new ConcurrentHashMap<>();

    protected GoldSourceServer(InetSocketAddress address)
    {
        super(address);
    }

    public static GoldSourceServer getInstance(InetSocketAddress address)
    {
        // computeIfAbsent creates the server on the first call for an address and returns that
        // same object on every later call with an equal address.
        return instances.computeIfAbsent(address, GoldSourceServer::new);
    }

    @Override
    protected com.github.koraktor.steamcondenser.steam.servers.GameServer createQuery()
        throws SteamCondenserException
    {
        return new GoldSrcServer(address.getAddress(), address.getPort());
    }
}
