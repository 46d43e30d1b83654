/*
 * Holds one article parsed from JSON and lets it travel in a Parcel. fromJson reads the fields and
 * builds an immutable instance, returning null on any failure. writeToParcel and the private
 * Parcel constructor handle the same seven fields in the same order, and the two must stay
 * aligned.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Article implements Parcelable {

    // Properties:
    private final int articleId;
    private final String title, perex;
    private final String imageSmall, imageLarge;
    private final long date;
    private final boolean premium;

    /**
     * Used by the platform to rebuild articles from a Parcel, including typed lists such as the
     * one in HomePage.
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    private Article(int id, String title, String perex, String imageSmall, String imageLarge, long date, boolean premium) {
        this.articleId = id;
        this.title = title;
        this.perex = perex;
        this.imageSmall = imageSmall;
        this.imageLarge = imageLarge;
        this.date = date;
        this.premium = premium;
    }

    private Article(Parcel in) {
        articleId = in.readInt();
        title = in.readString();
        perex = in.readString();
        imageSmall = in.readString();
        imageLarge = in.readString();
        date = in.readLong();
        // The flag travels as a single byte: 1 for true, 0 for false.
        premium = in.readByte() != 0;
    }

    public static Article fromJson(JSONObject json) {
        try {
            // Only id is required: a missing or non-numeric id throws and the method returns null,
            // while missing text fields default to empty strings and premium defaults to false.
            final int id = json.getInt("id");
            final String title = json.optString("title");
            final String perex = json.optString("perex");
            // The JSON date is in seconds; multiplying by 1000 gives milliseconds, so 1500000000
            // becomes 1500000000000. A missing date gives 0.
            final long date = json.optLong("date") * 1000;
            final boolean premium = json.optBoolean("premium");
            // When the img object is absent, imagesJson is null and the next call throws, so the
            // whole article comes back null.
            JSONObject imagesJson = json.optJSONObject("img");
            final String imageSmall = imagesJson.optString("small");
            final String imageLarge = imagesJson.optString("large");
            return new Article(id, title, perex, imageSmall, imageLarge, date, premium);
        } catch (Exception e) {
            return null;
        }

    }

    public long getDate() {
        return date;
    }

    public int getArticleId() {
        return articleId;
    }

    public String getIdString() {
        return Integer.toString(articleId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageLarge() {
        return imageLarge;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getPerex() {
        return perex;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPremium() {
        return premium;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(articleId);
        parcel.writeString(title);
        parcel.writeString(perex);
        parcel.writeString(imageSmall);
        parcel.writeString(imageLarge);
        parcel.writeLong(date);
        parcel.writeByte((byte) (premium ? 1 : 0));
    }
}
