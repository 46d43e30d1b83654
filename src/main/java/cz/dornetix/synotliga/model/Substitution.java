/*
 * Builds an immutable substitution record from a JSON object, pairing two player ids with a time
 * and a team string, and returns null instead of throwing when the data is incomplete.
 */
package cz.dornetix.synotliga.model;

import org.json.JSONObject;

public class Substitution {

	private final int playerOneId;
	private final int playerTwoId;
	private final String time;
	private final String team;

	private Substitution(int playerOneId, int playerTwoId, String time, String team) {
		this.playerOneId = playerOneId;
		this.playerTwoId = playerTwoId;
		this.time = time;
		this.team = team;
	}

	/**
	 * A missing player1id, time or team makes getInt or getString throw, and the exception is
	 * swallowed. A missing player2id makes optInt return 0, which fails the positive-id check.
	 * Both paths end in null.
	 */
	public static Substitution fromJson(JSONObject obj) {
		try {
			int playerOneId = obj.getInt("player1id");
			int playerTwoId = obj.optInt("player2id");
			String time = obj.getString("time");
			String team = obj.getString("team");
			if (playerOneId > 0 && playerTwoId > 0 && time != null && team != null) {
				return new Substitution(playerOneId, playerTwoId, time, team);
			}
		} catch (Exception e) {}
		return null;
	}

	public int getPlayerOneId() {
		return playerOneId;
	}

	public int getPlayerTwoId() {
		return playerTwoId;
	}

	public String getTeam() {
		return team;
	}

	public String getTime() {
		return time;
	}
}
