package cz.dornetix.synotliga.model;

import org.json.JSONObject;

/**
 * The odds of a match's three outcomes and the page to bet on it.
 */
public class MatchBet {

    private final String url;
    private final String homeOdds, drawOdds, awayOdds;

    private MatchBet(String url, String homeOdds, String drawOdds, String awayOdds) {
        this.url = url;
        this.homeOdds = homeOdds;
        this.drawOdds = drawOdds;
        this.awayOdds = awayOdds;
    }

    /**
     * Returns null for a missing object or one without all of its keys.
     */
    public static MatchBet fromJson(JSONObject json) {
        try {
            return new MatchBet(json.getString("url"), json.getString("home"), json.getString("draw"), json.getString("away"));
        } catch (Exception e) {
            return null;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getHomeOdds() {
        return homeOdds;
    }

    public String getDrawOdds() {
        return drawOdds;
    }

    public String getAwayOdds() {
        return awayOdds;
    }
}
