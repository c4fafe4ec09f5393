/*
 * Lists Source servers from this master host and port through ValveServerList, and builds each
 * entry with SourceServer.getInstance.
 */
package net.obbebex.gameserver.valve;

import java.net.InetSocketAddress;

public class SourceServerList extends ValveServerList<SourceServer>
{
    @Override
    protected SourceServer loadServer(InetSocketAddress address)
    {
        return SourceServer.getInstance(address);
    }

    public SourceServerList()
    {
        super("hl2master.steampowered.com", 27011);
    }
}
