/*
 * Callbacks a GameServer invokes with itself and the request that changed it or finished loading.
 */
package net.obbebex.gameserver;

import net.obbebex.gameserver.GameServer.Request;

public interface GameServerListener {

	void serverChanged(GameServer server, Request request);

	void serverLoaded(GameServer server, Request request);

}
