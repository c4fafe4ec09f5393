package net.obbebex.gameserver.util.convert;

import net.obbebex.gameserver.GameServer;
import net.obbebex.gameserver.plugins.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts a game server, along with its plugins' data, to JSON.
 */
public abstract class JSON
{
    /**
     * The server's getters fill the object first, then each plugin adds its own data to it.
     */
    public static JSONObject toJSON(GameServer server) throws JSONException
    {
        JSONObject serverJs = new JSONObject(server);
        for (Plugin plugin: server.getPlugins())
        {
            plugin.updateJsonObject(serverJs);
        }
        return serverJs;
    }
}
