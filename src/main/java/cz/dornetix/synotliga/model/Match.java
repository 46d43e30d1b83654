/*
 * Holds one league match from a JSON feed: fixed identity, kickoff time and team ids, plus status
 * and scores that change in place. parse builds an instance or returns null, and updateFrom or
 * updateScore later overwrite only status and scores. Instances travel between Android components
 * as a Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 * getScoreText, getTimeText and getProgress derive display values, the last one from the wall
 * clock.
 */
package cz.dornetix.synotliga.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class Match implements Parcelable {

    /**
     * Byte status codes; parseStatus maps feed strings onto them and falls back to STATUS_UNKNOWN.
     */
    public static final byte STATUS_UNKNOWN = 0;
    public static final byte STATUS_FINISHED = 1;
    public static final byte STATUS_LIVE = 2;
    public static final byte STATUS_SCHEDULED = 3;

    private final int matchId;
    private final long date;
    private final int phaseId;
    private final int homeId;
    private final int awayId;
    private final String timeText;
    private final String notificationTopic;

    private byte status;
    private int homeScore;
    private int awayScore;

    private Match(int matchId, long date, int phaseId, byte status, int homeId, int awayId,
        int homeScore, int awayScore, String notificationTopic) {
        this.matchId = matchId;
        this.date = date;
        this.phaseId = phaseId;
        this.status = status;
        this.homeId = homeId;
        this.awayId = awayId;
        this.homeScore = homeScore;
        this.awayScore = awayScore;
        this.notificationTopic = notificationTopic;
        // Formatted once, in the device's default time zone and locale, and carried through the
        // parcel, so a later locale change does not reformat it.
        timeText = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(date));
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one requires changing
     * the other.
     */
    private Match(Parcel in) {
        matchId = in.readInt();
        date = in.readLong();
        phaseId = in.readInt();
        status = in.readByte();
        homeId = in.readInt();
        awayId = in.readInt();
        homeScore = in.readInt();
        awayScore = in.readInt();
        timeText = in.readString();
        notificationTopic = in.readString();
    }

    /**
     * Returns null when id, date, phase_id, home_id, away_id, home_score or away_score is missing
     * or not numeric, since the exception is swallowed; notification_topic and status fall back to
     * an empty string and STATUS_UNKNOWN.
     */
    public static Match parse(JSONObject json) {
        try {
            int matchId = json.getInt("id");
            // Seconds to milliseconds: a feed value of 1000 becomes 1000000.
            long date = json.getLong("date") * 1000L;
            int phaseId = json.getInt("phase_id");
            int homeId = json.getInt("home_id");
            int awayId = json.getInt("away_id");
            int homeScore = json.getInt("home_score");
            int awayScore = json.getInt("away_score");
            String notificationTopic = json.optString("notification_topic");
            byte status = parseStatus(json.optString("status"));

            return new Match(matchId, date, phaseId, status, homeId, awayId, homeScore, awayScore,
                notificationTopic);
        } catch (Exception ignore) {
        }
        return null;
    }

    public static final Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel in) {
            return new Match(in);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    /**
     * Case-sensitive exact match; any other text, including the empty string optString returns for
     * a missing key, yields STATUS_UNKNOWN.
     */
    private static byte parseStatus(String text) {
        byte status = STATUS_UNKNOWN;
        switch (text) {
            case "Fin":
                status = STATUS_FINISHED;
                break;
            case "Live":
                status = STATUS_LIVE;
                break;
            case "Sched":
                status = STATUS_SCHEDULED;
                break;
        }
        return status;
    }

    public int getAwayScore() {
        return awayScore;
    }

    public int getAwayId() {
        return awayId;
    }

    public int getHomeScore() {
        return homeScore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getHomeId() {
        return homeId;
    }

    public int getId() {
        return matchId;
    }

    public String getIdString() {
        return Integer.toString(matchId);
    }

    /**
     * Estimates a 0..100 progress bar from minutes since kickoff, without real period times. The
     * first 45 minutes map to 0..50, minutes 45 to 60 hold at 50, and minutes 60 to 105 scale over
     * the full 105, so minute 60 gives 57 and minute 84 gives 80; later times give 100.
     */
    public int getProgress() {
        if (status == STATUS_SCHEDULED) {
            return 0;
        }

        if (status == STATUS_FINISHED) {
            return 100;
        }

        long playTime = System.currentTimeMillis() - getDate();

        if (playTime < 45 * 60000) {
            return Math.min((int) (playTime * 50 / (45 * 60000)), 50);
        }

        if (playTime < 60 * 60000) {
            return 50;
        }

        if (playTime < 45 * 60000 + 60 * 60000) {
            return Math.min((int) (playTime * 100 / (45 * 60000 + 60 * 60000)), 100);
        }

        return 100;
    }

    public int getPhaseId() {
        return phaseId;
    }

    public String getScoreText() {
        String text = homeScore + ":" + awayScore;
        if (status == STATUS_SCHEDULED) {
            text = " -:- ";
        }
        return text;
    }

    public String getTimeText() {
        return timeText;
    }

    public byte getStatus() {
        return status;
    }

    public long getDate() {
        return date;
    }

    public String getNotificationTopic() {
        return notificationTopic;
    }

    public boolean isFinished() {
        return status == STATUS_FINISHED;
    }

    /**
     * Does nothing when the other match has a different id, so only the same match's status and
     * scores are copied.
     */
    public void updateFrom(Match match) {
        if (match.getId() == matchId) {
            status = match.getStatus();
            homeScore = match.getHomeScore();
            awayScore = match.getAwayScore();
        }
    }

    /**
     * Uses the live-feed keys score1, score2 and xml_status inside a nested match object; a
     * missing score key sets that score to 0 and a missing status sets STATUS_UNKNOWN. Without the
     * match object nothing changes.
     */
    public void updateScore(JSONObject json) {
        try {
            JSONObject matchJson = json.optJSONObject("match");
            if (matchJson != null) {
                homeScore = matchJson.optInt("score1");
                awayScore = matchJson.optInt("score2");
                status = parseStatus(matchJson.optString("xml_status"));
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(matchId);
        dest.writeLong(date);
        dest.writeInt(phaseId);
        dest.writeByte(status);
        dest.writeInt(homeId);
        dest.writeInt(awayId);
        dest.writeInt(homeScore);
        dest.writeInt(awayScore);
        dest.writeString(timeText);
        dest.writeString(notificationTopic);
    }
}
