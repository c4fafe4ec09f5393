/*
 * Fixed-size list pre-filled with count empty Player objects, so loaders fill each one in place
 * through get; getPlayers returns the list itself, not a copy.
 */
package net.obbebex.gameserver;

import java.util.ArrayList;
import java.util.List;

public class Players {

	private final List<Player> players;

	public Players(final int count) {
		players = new ArrayList<>(count);

		for (int i = 0; i < count; i++) {
			players.add(new Player());
		}
	}

	public Player get(final int index) {
		return players.get(index);
	}

	public List<Player> getPlayers() {
		return players;
	}

}
