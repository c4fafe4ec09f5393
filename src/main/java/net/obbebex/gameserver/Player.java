/*
 * Plain holder of one player's values, filled in place by loaders through the public fields;
 * anything not set stays null or zero.
 */
package net.obbebex.gameserver;

public class Player {

	public String name;
	public int team;
	public int kills;
	public int deaths;
	public int score;
	public int ping;

	public String getName() {
		return name;
	}

	public int getTeam() {
		return team;
	}

	public int getKills() {
		return kills;
	}

	public int getDeaths() {
		return deaths;
	}

	public int getScore() {
		return score;
	}

	public int getPing() {
		return ping;
	}

}
