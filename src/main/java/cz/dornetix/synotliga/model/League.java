/*
 * Models one league and can travel in a Parcel. fromJson creates the instance from the id, name,
 * short name and an optional standings table. loadFromJson later fills in detail data on the same
 * object, replacing videos, rounds, tournaments and table together. Both parsers swallow
 * exceptions: fromJson returns null, while loadFromJson returns -4 on failure and 0 on success.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class League implements Parcelable {

    // Properties:
    private final int leagueId;
    private final String name, shortName;
    private ArrayList<TeamRank> table;
    private ArrayList<Video> videos;
    private ArrayList<Round> rounds;
    private ArrayList<Tournament> tournaments;

    private League(int id, String name, String shortName, ArrayList<TeamRank> table) {
        this.leagueId = id;
        this.name = name;
        this.shortName = shortName;
        this.table = table;
    }

    public static final Creator<League> CREATOR = new Creator<League>() {
        @Override
        public League createFromParcel(Parcel in) {
            return new League(in);
        }

        @Override
        public League[] newArray(int size) {
            return new League[size];
        }
    };

    /**
     * Field order must match writeToParcel: id, name, short name, table, videos, rounds.
     */
    private League(Parcel in) {
        leagueId = in.readInt();
        name = in.readString();
        shortName = in.readString();
        table = in.createTypedArrayList(TeamRank.CREATOR);
        videos = in.createTypedArrayList(Video.CREATOR);
        rounds = in.createTypedArrayList(Round.CREATOR);
    }

    public static League fromJson(JSONObject json) {
        try {
            final int id = json.getInt("id");
            // id, name and shortname are required; if any of them is missing, fromJson returns
            // null.
            final String name = json.getString("name");
            final String shortName = json.getString("shortname");
            ArrayList<TeamRank> table = null;
            JSONArray tableJson = json.optJSONArray("table");
            // An absent table leaves the field null; a present but empty one gives an empty list,
            // and rows that fail to parse are skipped.
            if (tableJson != null) {
                table = new ArrayList<>();
                for (int i = 0; i < tableJson.length(); i++) {
                    TeamRank teamInfo = TeamRank.fromJson(tableJson.getJSONObject(i));
                    if (teamInfo != null) table.add(teamInfo);
                }
            }
            return new League(id, name, shortName, table);
        } catch (Exception e) {
            return null;
        }
    }

    public int getLeagueId() {
        return leagueId;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new list of paid videos on each call, or returns null when no videos have been
     * loaded.
     */
    public ArrayList<Video> getPremiumVideos() {
        if (videos != null) {
            ArrayList<Video> _premiumVideos = new ArrayList<>();
            for (Video v : videos) {
                if (v.isPaid()) _premiumVideos.add(v);
            }
            return _premiumVideos;
        } else return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<TeamRank> getTable() {
        return table;
    }

    public ArrayList<Round> getRounds() {
        return rounds;
    }

    public String getShortName() {
        return shortName;
    }

    public ArrayList<Tournament> getTournaments() {
        return tournaments;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public int loadFromJson(JSONObject json) {
        try {
            JSONArray videosJson = json.optJSONArray("videos");
            ArrayList<Video> _videos = null;
            // Videos and rounds become null when their arrays are absent or empty. Tournaments and
            // table, further down, become empty lists for an empty array and null only when the
            // array is absent.
            if (videosJson != null && videosJson.length() > 0) {
                _videos = new ArrayList<>();
                for (int i = 0; i < videosJson.length(); i++) {
                    Video v = Video.fromJson(videosJson.getJSONObject(i));
                    if (v != null) _videos.add(v);
                }
            }

            ArrayList<Round> _rounds = null;
            JSONArray roundsJson = json.optJSONArray("rounds");

            if (roundsJson != null && roundsJson.length() > 0) {
                _rounds = new ArrayList<>();
                for (int i = 0; i < roundsJson.length(); i++) {
                    // Rounds that Round.parse returns as null are left out, so the list can be
                    // shorter than the array.
                    Round r = Round.parse(roundsJson.getJSONObject(i));
                    if (r != null) _rounds.add(r);
                }
            }

            ArrayList<Tournament> _tournaments = null;
            JSONArray tournamentsJson = json.optJSONArray("tournament");

            if (tournamentsJson != null) {
                _tournaments = new ArrayList<>();
                for (int i = 0; i < tournamentsJson.length(); i++) {
                    Tournament t = Tournament.fromJson(tournamentsJson.getJSONObject(i));
                    if (t != null) _tournaments.add(t);
                }

            }

            ArrayList<TeamRank> _table = null;
            JSONArray tableJson = json.optJSONArray("table");
            if (tableJson != null) {
                _table = new ArrayList<>();
                for (int i = 0; i < tableJson.length(); i++) {
                    TeamRank teamRank = TeamRank.fromJson(tableJson.getJSONObject(i));
                    if (teamRank != null) _table.add(teamRank);
                }
            }

            // Fields change only after every array has parsed, so a failure leaves the earlier
            // data in place; on success all four are replaced, even with null.
            videos = _videos;
            rounds = _rounds;
            table = _table;
            tournaments = _tournaments;

            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(leagueId);
        parcel.writeString(name);
        parcel.writeString(shortName);
        parcel.writeTypedList(table);
        parcel.writeTypedList(videos);
        parcel.writeTypedList(rounds);
    }
}
