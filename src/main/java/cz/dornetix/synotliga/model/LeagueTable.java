/*
 * Holds a named standings table with a colored flag, parsed from JSON and passable through a
 * Parcel. fromJson requires the table array and returns null without it. The parcel carries the
 * league name and the rows.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeagueTable implements Parcelable {

    // Properties:
    private final String league;
    private final ArrayList<TeamRank> table;
    private boolean colored;

    private LeagueTable(String league, boolean colored, ArrayList<TeamRank> table) {
        this.league = league;
        this.colored = colored;
        this.table = table;
    }


    public static final Creator<LeagueTable> CREATOR = new Creator<LeagueTable>() {
        @Override
        public LeagueTable createFromParcel(Parcel in) {
            return new LeagueTable(in);
        }

        @Override
        public LeagueTable[] newArray(int size) {
            return new LeagueTable[size];
        }
    };

    /**
     * Reads the league name and then the rows, matching the order writeToParcel writes them.
     */
    private LeagueTable(Parcel in) {
        league = in.readString();
        table = in.createTypedArrayList(TeamRank.CREATOR);
    }

    public static LeagueTable fromJson(JSONObject json) {
        try {
            // The league name defaults to an empty string and colored to false when missing; only
            // the table array is required.
            String league = json.optString("league");
            boolean colored = json.optBoolean("colored");
            JSONArray tableArray = json.optJSONArray("table");
            if (tableArray != null) {
                ArrayList<TeamRank> teamArray = new ArrayList<>();
                for (int i = 0; i < tableArray.length(); i++) {
                    // Rows that TeamRank.fromJson returns as null are skipped, so the list may be
                    // shorter than the array; an element that is not an object throws and makes
                    // the whole result null.
                    TeamRank team = TeamRank.fromJson(tableArray.getJSONObject(i));
                    if (team != null) teamArray.add(team);
                }
                return new LeagueTable(league, colored, teamArray);
            } else throw new Exception();
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<TeamRank> getTable() {
        return table;
    }

    public String getLeague() {
        return league;
    }

    public boolean isColored() {
        return colored;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(league);
        parcel.writeTypedList(table);
    }
}
