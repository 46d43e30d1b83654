/*
 * Holds one row of a scorers' ranking, parsed from JSON and passed between Android components as a
 * Parcelable.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class PlayerRank implements Parcelable {

    /**
     * position is the rank as the feed sends it; no ordering or range is checked here.
     */
    private final String name;
    private final int position;
    private final int teamId;
    private final int goals;

    public PlayerRank(String name, int position, int teamId, int goals) {
        this.name = name;
        this.position = position;
        this.teamId = teamId;
        this.goals = goals;
    }

    /**
     * Reads in the order writeToParcel writes: name, position, team id, goals.
     */
    protected PlayerRank(Parcel in) {
        name = in.readString();
        position = in.readInt();
        teamId = in.readInt();
        goals = in.readInt();
    }

    /**
     * Returns null when any of name, position, goals or teamId is missing or not convertible,
     * since the exception is swallowed.
     */
    public static PlayerRank parse(JSONObject json) {
        try {
            String name = json.getString("name");
            int position = json.getInt("position");
            int goals = json.getInt("goals");
            int teamId = json.getInt("teamId");
            return new PlayerRank(name, position, teamId, goals);
        } catch (Exception ignore) {
        }

        return null;
    }

    public int getGoals() {
        return goals;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTeamId() {
        return teamId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(position);
        dest.writeInt(teamId);
        dest.writeInt(goals);
    }

    public static final Creator<PlayerRank> CREATOR = new Creator<PlayerRank>() {
        @Override
        public PlayerRank createFromParcel(Parcel in) {
            return new PlayerRank(in);
        }

        @Override
        public PlayerRank[] newArray(int size) {
            return new PlayerRank[size];
        }
    };
}
