/*
 * Abstract base for one queried game server. Subclasses override load to fill the protected
 * fields, set updated and call fireLoadEvent once per finished request, and then call this load,
 * which only logs. Listeners hear serverLoaded and serverChanged through the two fire methods.
 * Plugins are only stored here and handed out through getPlugins.
 */
package net.obbebex.gameserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obbebex.gameserver.plugins.Plugin;
import net.obbebex.gameserver.util.Calendar;
import net.obbebex.gameserver.util.convert.JSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GameServer {

	public enum Request {
		INFORMATION,
		PLAYERS
	}

	private final Log log = LogFactory.getLog(getClass());
	/**
	 * Plain list handed out live by getPlugins; callers add and remove plugins directly on it.
	 */
	private final List<Plugin> plugins = new ArrayList<>();
	/**
	 * Copy-on-write, so adding a listener while an event is being fired is allowed; each fire
	 * walks the list as it stood when it began.
	 */
	private final List<GameServerListener> listeners = new CopyOnWriteArrayList<>();
	protected final InetSocketAddress address;
	protected String name;
	protected String map;
	protected String version;
	protected int numberOfPlayers;
	protected int maximumPlayers;
	/**
	 * Stays null on a server never loaded; a subclass sets it after each finished request, and
	 * players likewise stays null until a players load.
	 */
	protected Calendar updated;
	protected Players players;

	protected GameServer(final InetSocketAddress address) {
		this.address = address;
	}

	/**
	 * The base version only logs at debug level; it queries nothing and fires no event.
	 */
	public void load(final Request... requests) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Loading " + Arrays.toString(requests) + " from " + address);
		}
	}

	public void addListener(final GameServerListener listener) {
		listeners.add(listener);
	}

	protected void fireChangeEvent(final Request request) {
		for (final GameServerListener listener : listeners) {
			listener.serverChanged(this, request);
		}
	}

	protected void fireLoadEvent(final Request request) {
		for (final GameServerListener listener : listeners) {
			listener.serverLoaded(this, request);
		}
	}

	/**
	 * Subclasses may override this to receive errors instead of logging them, as the tests do.
	 */
	protected void handleError(final Throwable e) {
		log.error("Error on " + address, e);
	}

	/**
	 * @deprecated Use {@link JSON#toJSON(GameServer)}
	 */
	@Deprecated
	public JSONObject toJsonObject() throws JSONException {
		return JSON.toJSON(this);
	}

	public List<Plugin> getPlugins() {
		return plugins;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getMap() {
		return map;
	}

	public String getVersion() {
		return version;
	}

	public int getNumberOfPlayers() {
		return numberOfPlayers;
	}

	public int getMaximumPlayers() {
		return maximumPlayers;
	}

	public Calendar getUpdated() {
		return updated;
	}

	public Players getPlayers() {
		return players;
	}

}
