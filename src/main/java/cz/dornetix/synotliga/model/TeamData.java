/*
 * Holds one team's detail data: profile text, stadium figures, videos, articles and matches, with
 * the matches split into finished and not-finished lists. An instance starts with only a Team, and
 * loadDetails fills the rest from a server JSON response, so getters return null until that call
 * succeeds. Parsing of each video, article and match is left to their own fromJson or parse
 * methods, and null results are dropped. As a Parcelable it writes and reads its fields in one
 * fixed order.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamData implements Parcelable {

	private final Team team;
	private String description;
	private String successes;
	private int foundation;
	private String stadionName;
	private int stadionCapacity;
	private ArrayList<Video> videos;
	private ArrayList<Article> articles;
	private ArrayList<Match> matches;
	private ArrayList<Match> recentMatches;
	private ArrayList<Match> upcomingMatches;

	public TeamData(Team team) {
		this.team = team;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
	 * the other corrupts every field after the change.
	 */
	private TeamData(Parcel source) {
		team = source.readParcelable(Team.class.getClassLoader());
		description = source.readString();
		successes = source.readString();
		foundation = source.readInt();
		stadionName = source.readString();
		stadionCapacity = source.readInt();
		videos = source.createTypedArrayList(Video.CREATOR);
		articles = source.createTypedArrayList(Article.CREATOR);
		matches = source.createTypedArrayList(Match.CREATOR);
	}

	public ArrayList<Article> getArticles() {
		return articles;
	}

	public int getTeamId() {
		return team.getId();
	}

	public ArrayList<Match> getRecentMatches() {
		return recentMatches;
	}

	/**
	 * Returns null when no videos were loaded. Otherwise it returns a new list, possibly empty,
	 * holding only the videos whose isPaid is true.
	 */
	public ArrayList<Video> getPaidVideos() {
		if (videos != null) {
			ArrayList<Video> paid = new ArrayList<Video>();
			for (Video video : videos) {
				if (video.isPaid()) {
					paid.add(video);
				}
			}
			return paid;
		}
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<Match> getUpcomingMatches() {
		return upcomingMatches;
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

	/**
	 * Returns 0 on success and -2 if any step throws. Fields assigned before the failure keep
	 * their new values, so a failed call can leave the object partly updated.
	 */
	public int loadDetails(JSONObject json) {
		try {
			JSONObject team = json.getJSONObject("team");
			description = team.optString("description");
			successes = team.optString("successes");
			foundation = team.optInt("foundation");
			stadionName = team.optString("stadion_name");
			stadionCapacity = team.optInt("stadion_capacity");

			JSONArray videosJson = json.optJSONArray("videos");
			// An absent or empty array leaves any earlier list in place instead of clearing it.
			if (videosJson != null && videosJson.length() > 0) {
				videos = new ArrayList<Video>();
				for (int i = 0; i < videosJson.length(); i++) {
					Video video = Video.fromJson(videosJson.getJSONObject(i));
					if (video != null) videos.add(video);
				}
			}

			JSONArray articlesJson = json.optJSONArray("articles");
			if (articlesJson != null && articlesJson.length() > 0) {
				articles = new ArrayList<Article>();
				for (int i = 0; i < articlesJson.length(); i++) {
					Article item = Article.fromJson(articlesJson.getJSONObject(i));
					if (item != null) articles.add(item);
				}
			}

			JSONArray matchesJson = json.optJSONArray("matches");
			// The three lists are built in locals and assigned only after the whole array parses,
			// so an exception here leaves the match fields unchanged.
			if (matchesJson != null) {
				ArrayList<Match> matches = new ArrayList<Match>();
				ArrayList<Match> recentMatches = new ArrayList<Match>();
				ArrayList<Match> upcomingMatches = new ArrayList<Match>();
				for (int i = 0; i < matchesJson.length(); i++) {
					JSONObject item = matchesJson.getJSONObject(i);
					// The value is unused, but getString throws if a group lacks league_name,
					// which makes the whole call return -2.
					item.getString("league_name");
					JSONArray groupMatchesJson = item.getJSONArray("matches");
					for (int j = 0; j < groupMatchesJson.length(); j++) {
						Match match = Match.parse(groupMatchesJson.getJSONObject(j));
						if (match != null) {
							matches.add(match);
							if (match.getStatus() == Match.STATUS_FINISHED) {
								recentMatches.add(match);
							} else {
								upcomingMatches.add(match);
							}
						}
					}
				}

				// keep only the first three matches of each kind
				for (int i = recentMatches.size(); --i >= 3; ) {
					// The loop counts down from size-1 and stops below index 3. With five matches
					// it removes index 4, then index 3, leaving indices 0 to 2 in server order.
					recentMatches.remove(i);
				}
				for (int i = upcomingMatches.size(); --i >= 3; ) {
					upcomingMatches.remove(i);
				}

				this.matches = matches;
				this.recentMatches = recentMatches;
				this.upcomingMatches = upcomingMatches;
			}

			return 0;
		} catch (Exception e) {
			return -2;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(team, flags);
		dest.writeString(description);
		dest.writeString(successes);
		dest.writeInt(foundation);
		dest.writeString(stadionName);
		dest.writeInt(stadionCapacity);
		dest.writeTypedList(videos);
		dest.writeTypedList(articles);
		dest.writeTypedList(matches);
	}

	/**
	 * Lets Android rebuild instances from a Parcel through the private constructor.
	 */
	public static final Parcelable.Creator<TeamData> CREATOR = new Parcelable.Creator<TeamData>() {
		public TeamData createFromParcel(Parcel source) {
			return new TeamData(source);
		}

		public TeamData[] newArray(int size) {
			return new TeamData[size];
		}
	};

}
