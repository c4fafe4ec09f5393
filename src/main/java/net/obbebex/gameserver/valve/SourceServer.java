/*
 * Queries a Valve server through a steam-condenser query object created afresh for each load. It
 * copies the reply into the inherited fields and reports each finished request to listeners before
 * the next begins. createQuery is the one point subclasses change. The instance map keeps one
 * object per address, so every caller of getInstance shares its fields and listeners.
 */
package net.obbebex.gameserver.valve;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.Player;
import net.obbebex.gameserver.Players;
import net.obbebex.gameserver.util.Calendar;

import com.github.koraktor.steamcondenser.exceptions.SteamCondenserException;
import com.github.koraktor.steamcondenser.steam.SteamPlayer;

/**
 * A Source server, queried through steam-condenser.
 */
public class SourceServer extends GameServer
{
    private static final Map<InetSocketAddress, SourceServer> instances = new ConcurrentHashMap<>();

    /**
     * Null until an INFORMATION load; each later one replaces the whole map.
     */
    protected Map<String, String> rules;

    protected SourceServer(InetSocketAddress address)
    {
        super(address);
    }

    public static SourceServer getInstance(InetSocketAddress address)
    {
        return instances.computeIfAbsent(address, SourceServer::new);
    }

    protected com.github.koraktor.steamcondenser.steam.servers.GameServer createQuery()
        throws SteamCondenserException
    {
        return new com.github.koraktor.steamcondenser.steam.servers.SourceServer(address.getAddress(),
            address.getPort());
    }

    @Override
    public void load(Request... requests) throws IOException
    {
        // Declared outside try so finally can disconnect whatever was created, also when a later
        // request fails.
        com.github.koraktor.steamcondenser.steam.servers.GameServer query = null;

        try
        {
            query = createQuery();

            // Requests run in the given order; a repeated request is queried and reported again,
            // and an empty list only creates and disconnects the query.
            for (Request request: requests)
            {
                if (request == Request.INFORMATION)
                {
                    Map<String, Object> info = query.getServerInfo();
                    name = (String)info.get("serverName");
                    map = (String)info.get("mapName");
                    numberOfPlayers = ((Number)info.get("numberOfPlayers")).intValue();
                    maximumPlayers = ((Number)info.get("maxPlayers")).intValue();
                    version = (String)info.get("gameVersion");
                    rules = query.getRules();
                }
                else if (request == Request.PLAYERS)
                {
                    Collection<SteamPlayer> steamPlayers = query.getPlayers().values();
                    // A fresh Players sized to the reply replaces the old one, so a smaller count
                    // leaves no stale entries; only name and score are copied, while team, kills,
                    // deaths and ping stay 0. Entries follow the iteration order of the returned
                    // map's values.
                    players = new Players(steamPlayers.size());
                    int i = 0;

                    for (SteamPlayer steamPlayer: steamPlayers)
                    {
                        Player player = players.get(i++);
                        player.name = steamPlayer.getName();
                        player.score = steamPlayer.getScore();
                    }
                }

                // Set per request, so after INFORMATION then PLAYERS it holds the time the players
                // part finished.
                updated = new Calendar();
                fireLoadEvent(request);
            }
        }
        catch (SteamCondenserException | TimeoutException e)
        {
            // Both library failures become one IOException naming the address. Requests finished
            // before the failure keep their values, and their load events have already gone out.
            throw new IOException("Error querying " + address, e);
        }
        finally
        {
            if (query != null)
            {
                query.disconnect();
            }
        }

        // Reached only when every request succeeded, so the debug line comes after the work.
        super.load(requests);
    }

    public Map<String, String> getRules()
    {
        return rules;
    }
}
