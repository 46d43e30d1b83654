/*
 * Groups matches under a league name, built from a JSON object and passed between Android
 * components as a Parcelable whose match list is written and read as typed Match parcels.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchGroup implements Parcelable {

    private final String leagueName;
    /**
     * Raw list that holds only Match objects, whether filled by parse or by the parcel.
     */
    private final ArrayList matches;

    private MatchGroup(String leagueName, ArrayList matches) {
        this.leagueName = leagueName;
        this.matches = matches;
    }

    /**
     * Order must mirror writeToParcel: name first, then the typed match list.
     */
    private MatchGroup(Parcel in) {
        leagueName = in.readString();
        matches = in.createTypedArrayList(Match.CREATOR);
    }

    /**
     * Returns null when league_name or the matches array is missing; matches that fail Match.parse
     * are dropped, so a group can end up empty.
     */
    public static MatchGroup parse(JSONObject json) {
        MatchGroup matchGroup = null;

        try {
            String leagueName = json.getString("league_name");
            JSONArray matchArray = json.getJSONArray("matches");

            ArrayList matches = new ArrayList<>();
            for (int i = 0; i < matchArray.length(); i++) {
                Match match = Match.parse(matchArray.getJSONObject(i));
                if (match != null) {
                    matches.add(match);
                }
            }

            matchGroup = new MatchGroup(leagueName, matches);
        } catch (Exception ignore) {
        }

        return matchGroup;
    }

    public static final Creator<MatchGroup> CREATOR = new Creator<MatchGroup>() {
        @Override
        public MatchGroup createFromParcel(Parcel in) {
            return new MatchGroup(in);
        }

        @Override
        public MatchGroup[] newArray(int size) {
            return new MatchGroup[size];
        }
    };

    public ArrayList getMatches() {
        return matches;
    }

    public String getLeagueName() {
        return leagueName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(leagueName);
        dest.writeTypedList(matches);
    }
}
