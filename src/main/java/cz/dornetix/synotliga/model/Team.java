package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A team of the "teams" export.
 */
public class Team implements Parcelable {

    private final int id;
    private final String name, shortName, fullName;
    private final String logoUrl, imageUrl;

    private Team(int id, String name, String shortName, String fullName, String logoUrl, String imageUrl) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.fullName = fullName;
        this.logoUrl = logoUrl;
        this.imageUrl = imageUrl;
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        @Override
        public Team createFromParcel(Parcel in) {
            return new Team(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Team[] newArray(int size) {
            return new Team[size];
        }
    };

    /**
     * Id and name are required; the other names fall back to the name.
     */
    public static Team fromJson(JSONObject json) {
        try {
            final int id = json.getInt("id");
            final String name = json.getString("name");
            return new Team(id, name, json.optString("shortname", name), json.optString("fullname", name),
                    json.optString("logo"), json.optString("image"));
        } catch (Exception e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The ids a favourite team is saved under.
     */
    public List<Integer> getTeamIds() {
        return Collections.singletonList(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(fullName);
        dest.writeString(logoUrl);
        dest.writeString(imageUrl);
    }
}
