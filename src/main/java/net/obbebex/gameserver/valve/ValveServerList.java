/*
 * An ArrayList that fills itself from a master server at host and port. load asks it for every
 * address in all regions with no filter and turns each address into an element through the
 * subclass's loadServer.
 */
package net.obbebex.gameserver.valve;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

import net.obbebex.gameserver.GameServer;

import com.github.koraktor.steamcondenser.exceptions.SteamCondenserException;
import com.github.koraktor.steamcondenser.steam.servers.MasterServer;

/**
 * The servers that a master server knows.
 */
public abstract class ValveServerList<T extends GameServer> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    private final String host;

    private final int port;

    public ValveServerList(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    protected abstract T loadServer(InetSocketAddress address);

    public void load() throws IOException
    {
        // Cleared before the query, so a reload replaces rather than appends, and a failed master
        // query leaves the list empty.
        clear();

        try
        {
            for (InetSocketAddress address: new MasterServer(host, port).getServers(MasterServer.REGION_ALL, ""))
            {
                add(loadServer(address));
            }
        }
        catch (SteamCondenserException | TimeoutException e)
        {
            throw new IOException("Error loading servers from " + host + ":" + port, e);
        }
    }
}
