/*
 * Holds one goal from the live feed: scorer id, optional assist id, time text and team.
 */
package cz.dornetix.synotliga.model;

import org.json.JSONObject;

public class Scorer {

    private final int playerId;
    private final int assistPlayerId;
    /**
     * Time and team are kept as the feed's text, not parsed.
     */
    private final String time;
    private final String team;

    private Scorer(int playerId, int assistPlayerId, String time, String team) {
        this.playerId = playerId;
        this.assistPlayerId = assistPlayerId;
        this.time = time;
        this.team = team;
    }

    /**
     * Returns null when playerid, time or team is missing, or when playerid is 0 or negative; a
     * missing assist gives 0.
     */
    public static Scorer parse(JSONObject json) {
        try {
            int playerId = json.getInt("playerid");
            int assistPlayerId = json.optInt("playerid_assist1");
            String time = json.getString("time");
            String team = json.getString("team");

            if (playerId > 0 && time != null && team != null) {
                return new Scorer(playerId, assistPlayerId, time, team);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    public int getAssistPlayerId() {
        return assistPlayerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public String getTeam() {
        return team;
    }

    public String getTime() {
        return time;
    }
}
