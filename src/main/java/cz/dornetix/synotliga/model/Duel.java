/*
 * Parses one duel from JSON. The attributes object gives the duel number, both opponent ids and
 * the winner id, and the match array gives per-match home and away scores, held in two parallel
 * arrays. A missing required field makes fromJson return null.
 */
package cz.dornetix.synotliga.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class Duel {

    // Properties:
    private final int number;
    private final int winnerId;
    private final int opponent1Id;
    private final int opponent2Id;

    private final int[] homeScores;
    private final int[] awayScores;

    public Duel(int id, int winnerId, int opponent1Id, int opponent2Id, int[] homeScores, int[] awayScores) {
        this.number = id;
        this.winnerId = winnerId;
        this.opponent1Id = opponent1Id;
        this.opponent2Id = opponent2Id;
        this.homeScores = homeScores;
        this.awayScores = awayScores;
    }

    public static Duel fromJson(JSONObject json) {
        try {

            JSONObject attributes = json.getJSONObject("attributes");
            int id = attributes.getInt("nr");
            int opponent1Id = attributes.getInt("opponent1_id");
            int opponent2Id = attributes.getInt("opponent2_id");
            int winnerId = attributes.getInt("winning_opponent_id");
            JSONArray itemsArray = json.getJSONArray("match");
            // Both arrays are sized to the match array, so index i in each refers to the same
            // match.
            int[] homeScores = new int[itemsArray.length()];
            int[] awayScores = new int[itemsArray.length()];
            JSONObject scoreAtt;

            for (int i = 0; i < itemsArray.length(); i++) {
                scoreAtt = itemsArray.getJSONObject(i).optJSONObject("attributes");
                // A match entry without attributes keeps 0 for both scores; one with attributes
                // but no numeric score throws and discards the whole duel.
                if (scoreAtt != null) {
                    homeScores[i] = scoreAtt.getInt("home_score");
                    awayScores[i] = scoreAtt.getInt("away_score");
                }
            }

            return new Duel(id, winnerId, opponent1Id, opponent2Id, homeScores, awayScores);

        } catch (Exception ignored) {
        }
        return null;
    }

    public int getOpponent2Id() {
        return opponent2Id;
    }

    /**
     * Returns the internal array itself, so changes made by the caller show in this duel; the same
     * holds for the home scores.
     */
    public int[] getAwayScores() {
        return awayScores;
    }

    public int getOpponent1Id() {
        return opponent1Id;
    }

    public int[] getHomeScores() {
        return homeScores;
    }
}
