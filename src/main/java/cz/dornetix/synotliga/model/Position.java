package cz.dornetix.synotliga.model;

import org.json.JSONObject;

/**
 * One player's place in a roster: the tens of the position id give the row on the pitch, type 50
 * is the bench.
 */
public class Position {

    private final int playerId;
    private final int positionId;
    private final int number;
    private final int type;

    private Position(int playerId, int positionId, int number, int type) {
        this.playerId = playerId;
        this.positionId = positionId;
        this.number = number;
        this.type = type;
    }

    /**
     * Returns null without a player id.
     */
    public static Position fromJson(JSONObject json) {
        try {
            return new Position(json.getInt("playerid"), json.optInt("position_id"), json.optInt("number"), json.optInt("type"));
        } catch (Exception e) {
            return null;
        }
    }

    public int getPlayerId() {
        return playerId;
    }

    public int getPositionId() {
        return positionId;
    }

    public int getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }
}
