/*
 * Parses one card entry from JSON into a player id and a card type, returning null when required
 * data is missing or invalid.
 */
package cz.dornetix.synotliga.model;

import org.json.JSONObject;

public class Card {

    // Constants:
    public static final int TYPE_RED = 1;
    public static final int TYPE_RED_AFTER_YELLOW = 2;

    // Properties:
    private final int playerId;
    private final int type;
    private final String time;
    private final String team;


    public static Card fromJson(JSONObject json) {
        try {
            int playerId = json.getInt("playerid");
            String typeString = json.getString("type");
            String time = json.getString("time");
            String team = json.getString("team");
            // Matching ignores case: "red" gives TYPE_RED, "redafteryellow" gives
            // TYPE_RED_AFTER_YELLOW, and any other string leaves the type at 0.
            int type = typeString.equalsIgnoreCase("red") ? TYPE_RED : 0;
            if (typeString.equalsIgnoreCase("redafteryellow")) type = TYPE_RED_AFTER_YELLOW;
            // A player id of zero or less is rejected by throwing, which the catch turns into a
            // null result.
            if (playerId <= 0 || time == null || team == null) throw new NullPointerException();
            return new Card(playerId, type, time, team);
        } catch (Exception e) {
            return null;
        }
    }

    private Card(int playerId, int type, String time, String team) {
        this.playerId = playerId;
        this.type = type;
        this.time = time;
        this.team = team;
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getType() {
        return type;
    }
}
