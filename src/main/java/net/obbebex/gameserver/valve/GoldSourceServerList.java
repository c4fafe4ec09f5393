/*
 * Lists GoldSource servers by querying this master host and port through ValveServerList and
 * creating each entry with GoldSourceServer.getInstance.
 */
package net.obbebex.gameserver.valve;

import java.net.InetSocketAddress;

public class GoldSourceServerList extends ValveServerList<GoldSourceServer>
{
    public GoldSourceServerList()
    {
        super("hl1master.gameserver.example", 27010);
    }

    @Override
    public GoldSourceServer loadServer(InetSocketAddress address)
    {
        return GoldSourceServer.getInstance(address);
    }
}
