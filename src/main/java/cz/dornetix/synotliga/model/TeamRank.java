/*
 * Holds one team's row in a league table: position, points, matches played, results, and goals
 * scored and received. fromJson builds it from a JSON object, and the Parcelable methods copy it
 * between Android components. All fields are final, so an instance never changes after creation.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TeamRank implements Parcelable {

	private final int teamId;
	private final int position;
	private final int points;
	private final int matches;
	private final int wins;
	private final int draws;
	private final int losses;
	private final int goals;
	private final int receivedGoals;

	private TeamRank(int teamId, int position, int points, int matches, int wins, int draws,
			int losses, int goals, int receivedGoals) {
		this.teamId = teamId;
		this.position = position;
		this.points = points;
		this.matches = matches;
		this.wins = wins;
		this.draws = draws;
		this.losses = losses;
		this.goals = goals;
		this.receivedGoals = receivedGoals;
	}

	/**
	 * Reads the nine ints in the same order writeToParcel writes them, teamId first and
	 * receivedGoals last. Any reordering must be made on both sides.
	 */
	private TeamRank(Parcel source) {
		this.teamId = source.readInt();
		this.position = source.readInt();
		this.points = source.readInt();
		this.matches = source.readInt();
		this.wins = source.readInt();
		this.draws = source.readInt();
		this.losses = source.readInt();
		this.goals = source.readInt();
		this.receivedGoals = source.readInt();
	}

	/**
	 * Each of the nine keys is read with getInt, so a single missing or non-numeric value throws
	 * and the method returns null rather than a partly filled row. The wins field comes from the
	 * key winnings.
	 */
	public static TeamRank fromJson(JSONObject obj) {
		try {
			int teamId = obj.getInt("teamId");
			int position = obj.getInt("position");
			int points = obj.getInt("points");
			int matches = obj.getInt("matches");
			int wins = obj.getInt("winnings");
			int draws = obj.getInt("draws");
			int losses = obj.getInt("losses");
			int goals = obj.getInt("goals");
			int receivedGoals = obj.getInt("receivedGoals");
			return new TeamRank(teamId, position, points, matches, wins, draws, losses, goals,
				receivedGoals);
		} catch (Exception e) {
			return null;
		}
	}

	public int getDraws() {
		return draws;
	}

	public int getGoals() {
		return goals;
	}

	public int getReceivedGoals() {
		return receivedGoals;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getLosses() {
		return losses;
	}

	public int getMatches() {
		return matches;
	}

	public int getPosition() {
		return position;
	}

	public int getPoints() {
		return points;
	}

	public int getTeamId() {
		return teamId;
	}

	public int getWins() {
		return wins;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(teamId);
		dest.writeInt(position);
		dest.writeInt(points);
		dest.writeInt(matches);
		dest.writeInt(wins);
		dest.writeInt(draws);
		dest.writeInt(losses);
		dest.writeInt(goals);
		dest.writeInt(receivedGoals);
	}

	/**
	 * Lets Android recreate a TeamRank from a Parcel through the private parcel constructor.
	 */
	public static final Parcelable.Creator<TeamRank> CREATOR = new Parcelable.Creator<TeamRank>() {
		public TeamRank createFromParcel(Parcel source) {
			return new TeamRank(source);
		}

		public TeamRank[] newArray(int size) {
			return new TeamRank[size];
		}
	};

}
