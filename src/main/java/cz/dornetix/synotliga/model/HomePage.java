/*
 * Holds home screen content (videos, articles, leagues, the current round and a list of ids) and
 * can be written to and rebuilt from a Parcel. loadFromJson parses a server response into these
 * fields and reports 0 on success or -4 on failure. ids are set only through setIds or the parcel.
 * getPremiumVideos and getRoundItems derive their results from the stored data on each call.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePage implements Parcelable {

    // Properties:
    private ArrayList<Video> videos;
    private ArrayList<Article> articles;
    private ArrayList<League> leagues;
    private Round round;
    private ArrayList<Integer> ids;

    public HomePage() {
    }


    public static final Creator<HomePage> CREATOR = new Creator<HomePage>() {
        @Override
        public HomePage createFromParcel(Parcel parcel) {
            return new HomePage(parcel);
        }

        @Override
        public HomePage[] newArray(int i) {
            return new HomePage[i];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them: videos, articles, leagues,
     * round, ids.
     */
    private HomePage(Parcel in) {
        videos = in.createTypedArrayList(Video.CREATOR);
        articles = in.createTypedArrayList(Article.CREATOR);
        leagues = in.createTypedArrayList(League.CREATOR);
        round = in.readParcelable(Round.class.getClassLoader());
        ids = new ArrayList<>();
        in.readList(ids, Integer.class.getClassLoader());
    }

    public ArrayList<Article> getArticles() {
        return articles;
    }

    public ArrayList<Integer> getIds() {
        return ids;
    }

    public ArrayList<League> getLeagues() {
        return leagues;
    }

    /**
     * Returns null when no round is stored, rather than an empty list.
     */
    public ArrayList<Match> getRoundItems() {
        if (round != null) {
            return round.getMatches();
        } else return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a new list of paid videos on each call, and returns null rather than an empty list
     * when no videos are stored.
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

    public Round getRound() {
        return round;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public int loadFromJson(JSONObject json) {
        try {
            JSONArray videosJson = json.optJSONArray("videos");
            ArrayList<Video> _videos = null;
            // An absent or empty array leaves the list null rather than empty; entries that fail
            // to parse are skipped.
            if (videosJson != null && videosJson.length() > 0) {
                _videos = new ArrayList<>();
                for (int i = 0; i < videosJson.length(); i++) {
                    Video v = Video.fromJson(videosJson.getJSONObject(i));
                    if (v != null) _videos.add(v);
                }
            }
            Round _round = null;
            JSONObject jsonObject = json.optJSONObject("round");
            if (jsonObject != null) {
                // a round without a number fails the whole load
                jsonObject.getInt("number");
                _round = Round.parse(jsonObject);
            }
            ArrayList<Article> _articles = null;
            JSONArray articlesJson = json.optJSONArray("articles");
            if (articlesJson != null && articlesJson.length() > 0) {
                _articles = new ArrayList<>();
                for (int i = 0; i < articlesJson.length(); i++) {
                    Article a = Article.fromJson(articlesJson.getJSONObject(i));
                    if (a != null) _articles.add(a);
                }
            }
            JSONArray leaguesJson = json.optJSONArray("extension");
            if (leaguesJson != null && leaguesJson.length() > 0) {
                // Unlike the other lists, leagues is written straight to the field, and only when
                // the extension array has entries; otherwise the previous leagues stay.
                leagues = new ArrayList<>();
                for (int i = 0; i < leaguesJson.length(); i++) {
                    League l = League.fromJson(leaguesJson.getJSONObject(i));
                    if (l != null) leagues.add(l);
                }
            }
            // Videos, articles and round are assigned only after all parsing succeeds, so a
            // failure that returns -4 leaves them as they were; on success each is replaced,
            // possibly with null.
            videos = _videos;
            articles = _articles;
            round = _round;
            return 0;
        } catch (Exception e) {
            return -4;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(videos);
        parcel.writeTypedList(articles);
        parcel.writeTypedList(leagues);
        parcel.writeParcelable(round, i);
        parcel.writeList(ids);
    }

    public void setIds(ArrayList<Integer> ids) {
        this.ids = ids;
    }

    public void setRound(Round round) {
        this.round = round;
    }

}
