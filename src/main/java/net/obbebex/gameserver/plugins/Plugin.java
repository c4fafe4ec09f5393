/*
 * Each method gets the whole built document or object and changes it in place; neither returns
 * anything.
 */
package net.obbebex.gameserver.plugins;

import org.jdom.Document;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a caller's own data to the JSON and XML of a game server.
 */
public interface Plugin
{
    void updateXmlDoc(Document doc);

    void updateJsonObject(JSONObject obj) throws JSONException;
}
