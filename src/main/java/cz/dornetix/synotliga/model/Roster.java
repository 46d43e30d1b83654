/*
 * Holds one team's line-up for a match: formation text and the positions parsed from the roster
 * array.
 */
package cz.dornetix.synotliga.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Roster {

    private final String lineup;
    private final String bench;
    private final String formation;
    private final int lines;
    /**
     * Order follows the roster array, minus the entries Position.fromJson rejected.
     */
    private final ArrayList<Position> positions;

    private Roster(String lineup, String bench, String formation, int lines, ArrayList<Position> positions) {
        this.lineup = lineup;
        this.bench = bench;
        this.formation = formation;
        this.lines = lines;
        this.positions = positions;
    }

    /**
     * Returns null when lines or the roster array is missing, or when no entry parses into a
     * Position, so a returned Roster has at least one position. lineup, bench and formation
     * default to empty strings.
     */
    public static Roster parse(JSONObject json) {

        try {
            String lineup = json.optString("lineup");
            String bench = json.optString("bench");
            String formation = json.optString("formation");
            int lines = json.getInt("lines");

            ArrayList<Position> positions = new ArrayList<>();
            JSONArray rosterArray = json.getJSONArray("roster");
            for (int i = 0; i < rosterArray.length(); i++) {
                Position position = Position.fromJson(rosterArray.getJSONObject(i));
                if (position != null) {
                    positions.add(position);
                }
            }

            if (!positions.isEmpty()) {
                return new Roster(lineup, bench, formation, lines, positions);
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    public String getFormation() {
        return formation;
    }

    public ArrayList<Position> getPositions() {
        return positions;
    }
}
