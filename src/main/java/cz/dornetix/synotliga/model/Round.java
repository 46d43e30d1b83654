/*
 * Represents one league round with id, name, start and end dates and its matches, plus a UI
 * expanded flag that survives parceling. parse builds it from JSON and leaves the match list null
 * when the feed has none. The finish checks treat that null as a round with nothing left to play,
 * while getUnfinishedMatches returns null for it. allMatchesFinishedOrNotified also asks the app's
 * notification manager about each unfinished match.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dornetix.synotliga.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Round implements Parcelable {

    private final int id;
    private final String name;
    private final long startDate;
    private final long endDate;

    /**
     * Null when the feed had no matches or an empty array; otherwise it holds only Match objects.
     */
    private ArrayList matches;
    private boolean expanded = false;

    private Round(int id, String name, long startDate, long endDate, ArrayList matches) {
        this.id = id;
        this.name = name;
        this.startDate = startDate;
        this.endDate = endDate;
        this.matches = matches;
    }

    /**
     * Reads in writeToParcel's order; expanded arrives as a byte where 1 means true.
     */
    private Round(Parcel in) {
        id = in.readInt();
        name = in.readString();
        startDate = in.readLong();
        endDate = in.readLong();
        expanded = (in.readByte() == 1);
        matches = in.createTypedArrayList(Match.CREATOR);
    }

    /**
     * Every field is optional: a missing id gives 0, a missing name an empty string, missing dates
     * 0. Dates come in seconds, so 1000 becomes 1000000 ms. Matches that fail to parse are
     * dropped, so a non-empty array can still yield an empty list rather than null.
     */
    public static Round parse(JSONObject json) {
        Round round = null;

        try {
            int id = json.optInt("id");
            String name = json.optString("name");
            long startDate = json.optLong("date_start") * 1000;
            long endDate = json.optLong("date_end") * 1000;

            ArrayList matches = null;

            JSONArray matchArray = json.optJSONArray("matches");
            if (matchArray != null && matchArray.length() > 0) {
                matches = new ArrayList<>();
                for (int i = 0; i < matchArray.length(); i++) {
                    Match match = Match.parse(matchArray.getJSONObject(i));
                    if (match != null) {
                        matches.add(match);
                    }
                }
            }

            round = new Round(id, name, startDate, endDate, matches);
        } catch (Exception ignore) {
        }

        return round;
    }

    public static final Creator<Round> CREATOR = new Creator<Round>() {
        @Override
        public Round createFromParcel(Parcel in) {
            return new Round(in);
        }

        @Override
        public Round[] newArray(int size) {
            return new Round[size];
        }
    };

    /**
     * Counts only matches for which isFinished is true. A round with no matches
     * counts as finished.
     */
    public boolean allMatchesFinished() {
        boolean finished = true;

        if (matches != null) {
            for (Object object : matches) {
                Match match = (Match) object;
                if (match.isFinished()) {
                    continue;
                }
                finished = false;
                break;
            }
        }

        return finished;
    }

    /**
     * Also accepts matches the notification manager reports as notified.
     */
    public boolean allMatchesFinishedOrNotified() {
        // The notification manager is asked only about matches that are not finished, and the loop
        // stops at the first match that passes neither check.
        boolean finished = true;

        if (matches != null) {
            for (Object object : matches) {
                Match match = (Match) object;
                if (match.isFinished() || App.getNotificationManager().isNotified(match)) {
                    continue;
                }
                finished = false;
                break;
            }
        }

        return finished;
    }

    public long getEndDate() {
        return endDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getStartDate() {
        return startDate;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns null when the round has no match list. Otherwise it returns the matches that are not
     * finished, per isFinished.
     */
    public ArrayList getUnfinishedMatches() {
        if (matches != null) {
            ArrayList unfinishedMatches = new ArrayList<>();
            for (Object object : matches) {
                Match match = (Match) object;
                if (!match.isFinished()) {
                    unfinishedMatches.add(match);
                }
            }
            return unfinishedMatches;
        }

        return null;
    }

    public ArrayList getMatches() {
        return matches;
    }

    public String getName() {
        return name;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * UI state only; it is carried through the parcel but never read from JSON.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeLong(startDate);
        dest.writeLong(endDate);
        dest.writeByte((byte) (expanded ? 1 : 0));
        dest.writeTypedList(matches);
    }
}
