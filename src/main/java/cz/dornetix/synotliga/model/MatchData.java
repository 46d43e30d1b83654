/*
 * Accumulates the detailed state of one match from repeated JSON replies: score, status, venue,
 * attendance, period times, scorers, substitutions, cards, players, rosters, team statistics,
 * events and betting data. update is the single entry point: the first call passes firstData true
 * and takes events in feed order, while later calls merge events by id. Every other section is
 * replaced only when the payload contains it. Getters hand out the stored lists directly, and
 * getProgress, isHalftime and getStatusText derive live display state from the stored period times
 * against the current clock.
 */
package cz.dornetix.synotliga.model;

import android.content.Context;
import android.text.TextUtils;

import cz.dornetix.synotliga.App;
import cz.dornetix.synotliga.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchData {

    private final int matchId;
    /**
     * Parses period timestamps given as text, using US-locale digits and the device's default time
     * zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private ArrayList<Event> events = new ArrayList<>();
    private ArrayList<Player> players = new ArrayList<>();
    private ArrayList<Scorer> scorers = new ArrayList<>();
    private ArrayList<Card> cards = new ArrayList<>();
    private ArrayList<Substitution> substitutions = new ArrayList<>();
    private String place;
    /**
     * Period times in epoch milliseconds; 0 means not yet known, which getProgress and isHalftime
     * treat as the period not having started or ended.
     */
    private long firstPeriodStart;
    private long firstPeriodEnd;
    private long secondPeriodStart;
    /**
     * Time text of the first event that has one, shown as the live status line.
     */
    private String latestEventText;
    private byte status;
    private int homeScore;
    private int awayScore;
    private int spectators;
    private Roster homeRoster;
    private Roster awayRoster;
    private TeamStats homeStats;
    private TeamStats awayStats;
    private MatchBet bet;

    /**
     * Only the id is taken; all other state stays empty, null or zero until update fills it.
     */
    public MatchData(Match match) {
        matchId = match.getId();
    }

    /**
     * Returns 0 for empty, malformed or missing text, which the rest of the class reads as an
     * unset time.
     */
    private long parseDate(String part) {
        long parsed = 0;
        try {
            Date date = dateFormat.parse(part);
            if (date != null) {
                parsed = date.getTime();
            }
        } catch (Exception ignore) {
        }

        return parsed;
    }

    /**
     * Static helper that appends to the caller's lists, skipping entries whose fromJson returns
     * null; an exception stops parsing silently and keeps whatever was already added.
     */
    public static void parseMedia(JSONObject json, ArrayList articles, ArrayList videos) {
        try {
            JSONArray jsonArray = json.optJSONArray("articles");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Article article = Article.fromJson(jsonArray.getJSONObject(i));
                    if (article != null) {
                        articles.add(article);
                    }
                }
            }

            jsonArray = json.optJSONArray("videos");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    Video video = Video.fromJson(jsonArray.getJSONObject(i));
                    if (video != null) {
                        videos.add(video);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public Roster getAwayRoster() {
        return awayRoster;
    }

    public TeamStats getAwayStats() {
        return awayStats;
    }

    public ArrayList<Card> getCards() {
        return cards;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public Roster getHomeRoster() {
        return homeRoster;
    }

    public TeamStats getHomeStats() {
        return homeStats;
    }

    public int getMatchId() {
        return matchId;
    }

    public MatchBet getBet() {
        return bet;
    }

    /**
     * Linear search by id through the players from the latest reply that carried them; returns
     * null when none matches.
     */
    public Player findPlayer(int playerId) {
        if (players != null) {
            for (Object object : players) {
                Player p = (Player) object;
                if (p.getId() == playerId) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Unlike Match.getProgress this uses real period start times. Once the second period has
     * started it adds 50 to the elapsed time scaled over 45 minutes, so 9 minutes in gives 60,
     * capped at 100, and a start still in the future clamps to 50. During the first period 45
     * minutes map to 0..50, after which it holds 50 through halftime; with no period times it
     * returns 0.
     */
    public int getProgress() {
        if (status == Match.STATUS_SCHEDULED) {
            return 0;
        }

        if (status == Match.STATUS_FINISHED) {
            return 100;
        }

        long now = System.currentTimeMillis();

        if (secondPeriodStart != 0) {
            return Math.min((int) (Math.max(now - secondPeriodStart, 0) * 50 / (45 * 60000)) + 50, 100);
        }

        if (firstPeriodStart != 0) {
            long playTime = now - firstPeriodStart;

            if (playTime < 45 * 60000) {
                return Math.min((int) (playTime * 50 / (45 * 60000)), 50);
            }

            return 50;
        }

        return 0;
    }

    public String getScoreText() {
        String text = homeScore + ":" + awayScore;
        if (status == Match.STATUS_SCHEDULED) {
            text = " -:- ";
        }
        return text;
    }

    public ArrayList<Scorer> getScorers() {
        return scorers;
    }

    public int getSpectators() {
        return spectators;
    }

    public String getPlace() {
        return place;
    }

    public byte getStatus() {
        return status;
    }

    public ArrayList<Substitution> getSubstitutions() {
        return substitutions;
    }

    /**
     * Returns null unless live; while live it returns the halftime string or the latest event's
     * time text, which is still null before any event with a time arrives.
     */
    public String getStatusText(Context context) {
        if (status == Match.STATUS_LIVE) {
            if (isHalftime()) {
                return context.getString(R.string.halftime);
            }
            return latestEventText;
        }
        return null;
    }

    /**
     * Halftime means the first period has an end time in the past and the second period has no
     * start time or one still in the future.
     */
    public boolean isHalftime() {
        if (firstPeriodEnd != 0 && System.currentTimeMillis() - firstPeriodEnd > 0) {
            return secondPeriodStart == 0 || System.currentTimeMillis() - secondPeriodStart < 0;
        }

        return false;
    }

    /**
     * Everything is caught, so a failure midway leaves the sections parsed before it applied and
     * the remaining ones unchanged.
     */
    public void update(JSONObject matchJson, boolean firstData) {
        try {
            JSONObject json = matchJson.optJSONObject("match");
            if (json != null) {
                // A missing key keeps the previous venue.
                place = json.optString("gamePlace", place);

                // optInt means a match object without scores resets them to 0.
                homeScore = json.optInt("score1");
                awayScore = json.optInt("score2");

                // Whitespace is stripped so grouped digits such as "12 345" parse as 12345; an
                // unparseable value keeps the previous count.
                if (json.has("spectators")) {
                    String spectators = json.getString("spectators");
                    if (!TextUtils.isEmpty(spectators)) {
                        spectators = spectators.replaceAll("\\s+", "");
                        try {
                            this.spectators = Integer.decode(spectators);
                        } catch (Exception ignore) {
                        }
                    }
                }

                // getString throws when xml_status is missing, which ends the whole update at this
                // point.
                String status = json.getString("xml_status");
                // Same mapping as Match.parseStatus, with unknown text giving STATUS_UNKNOWN.
                this.status = Match.STATUS_UNKNOWN;
                switch (status) {
                    case "Fin":
                        this.status = Match.STATUS_FINISHED;
                        break;
                    case "Live":
                        this.status = Match.STATUS_LIVE;
                        break;
                    case "Sched":
                        this.status = Match.STATUS_SCHEDULED;
                        break;
                }
            }

            JSONObject xmlData = matchJson.optJSONObject("xml_data");

            if (xmlData != null) {
                // Each list is built separately and swapped in only when its array is present, so
                // an absent key keeps the earlier list while a present but empty array clears it.
                JSONArray xmlJsonArray = xmlData.optJSONArray("scorers");
                if (xmlJsonArray != null) {
                    ArrayList<Scorer> scorers = new ArrayList<>();
                    for (int i = 0; i < xmlJsonArray.length(); i++) {
                        Scorer scorer = Scorer.parse(xmlJsonArray.getJSONObject(i));
                        if (scorer != null) {
                            scorers.add(scorer);
                        }
                    }
                    this.scorers = scorers;
                }

                xmlJsonArray = xmlData.optJSONArray("subs");
                if (xmlJsonArray != null) {
                    ArrayList<Substitution> substitutions = new ArrayList<>();
                    for (int i = 0; i < xmlJsonArray.length(); i++) {
                        Substitution substitution =
                                Substitution.fromJson(xmlJsonArray.getJSONObject(i));
                        if (substitution != null) {
                            substitutions.add(substitution);
                        }
                    }
                    this.substitutions = substitutions;
                }

                xmlJsonArray = xmlData.optJSONArray("cards");
                if (xmlJsonArray != null) {
                    ArrayList<Card> cards = new ArrayList<>();
                    for (int i = 0; i < xmlJsonArray.length(); i++) {
                        Card card = Card.fromJson(xmlJsonArray.getJSONObject(i));
                        if (card != null) {
                            cards.add(card);
                        }
                    }
                    this.cards = cards;
                }

                // Only the first two periods are read: the first supplies start and end, the
                // second only its start.
                xmlJsonArray = xmlData.optJSONArray("periods");
                if (xmlJsonArray != null) {
                    if (xmlJsonArray.length() > 0) {
                        json = xmlJsonArray.getJSONObject(0);
                        firstPeriodStart = parseDate(json.optString("start_time"));
                        firstPeriodEnd = parseDate(json.optString("end_time"));
                    }
                    if (xmlJsonArray.length() > 1) {
                        json = xmlJsonArray.getJSONObject(1);
                        secondPeriodStart = parseDate(json.optString("start_time"));
                    }
                }
            }

            JSONArray jsonArray = matchJson.optJSONArray("players");
            if (jsonArray != null) {
                ArrayList<Player> players = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    Player player = Player.parse(jsonArray.getJSONObject(i));
                    if (player != null) {
                        players.add(player);
                    }
                }
                this.players = players;
            }

            jsonArray = matchJson.optJSONArray("rosters");
            if (jsonArray != null) {
                // The first roster is the home side and the second the away side; a null from
                // Roster.parse replaces any earlier roster.
                if (jsonArray.length() > 0) {
                    homeRoster = Roster.parse(jsonArray.getJSONObject(0));
                }
                if (jsonArray.length() > 1) {
                    awayRoster = Roster.parse(jsonArray.getJSONObject(1));
                }
            }

            JSONObject detailsJson = matchJson.optJSONObject("match_details");
            if (detailsJson != null) {
                json = detailsJson.optJSONObject("team_home");
                if (json != null) {
                    // Team statistics are replaced only when they parse, unlike rosters.
                    TeamStats homeStats = TeamStats.fromJson(json);
                    if (homeStats != null) {
                        this.homeStats = homeStats;
                    }
                }
                json = detailsJson.optJSONObject("team_away");
                if (json != null) {
                    TeamStats awayStats = TeamStats.fromJson(json);
                    if (awayStats != null) {
                        this.awayStats = awayStats;
                    }
                }
            }

            jsonArray = matchJson.optJSONArray("events");
            if (jsonArray != null) {
                ArrayList<Event> events = new ArrayList<>();
                ArrayList videos = new ArrayList<>();
                // On first data the events are taken in feed order.
                if (firstData) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Event event = Event.fromJson(jsonArray.getJSONObject(i));
                        if (event != null) {
                            events.add(event);
                            if (event.getVideo() != null) {
                                videos.add(event.getVideo());
                            }
                        }
                    }
                } else {
                    // merge incoming events into the known ones: replace by id, prepend new ones
                    events = new ArrayList<>(this.events);
                    // Walking the feed backwards while prepending keeps the feed's own order at
                    // the front: with known [C] and feed [E, D], D goes in first and then E,
                    // giving [E, D, C].
                    for (int i = jsonArray.length() - 1; i >= 0; i--) {
                        Event newEvent = Event.fromJson(jsonArray.getJSONObject(i));
                        if (newEvent != null) {
                            boolean found = false;
                            for (int j = 0; j < events.size(); j++) {
                                Event oldEvent = events.get(j);
                                if (newEvent.getId() == oldEvent.getId()) {
                                    found = true;
                                    events.remove(j);
                                    events.add(j, newEvent);
                                    break;
                                }
                            }
                            if (!found) {
                                events.add(0, newEvent);
                            }
                            // Videos are collected from every incoming event, replaced ones
                            // included, not only from new ones.
                            if (newEvent.getVideo() != null) {
                                videos.add(newEvent.getVideo());
                            }
                        }
                    }
                }

                // Takes the first event in list order with a non-empty time; if none has one, the
                // previous text remains.
                for (Object object : events) {
                    Event event = (Event) object;
                    if (!TextUtils.isEmpty(event.getTime())) {
                        latestEventText = event.getTime();
                        break;
                    }
                }

                // Only events carrying a video trigger a URL request through the data manager.
                if (!videos.isEmpty()) {
                    App.getDataManager().loadVideoUrls(videos);
                }
                this.events = events;
            }

            // A full reply always sets the bet; a partial payload without "tipsport" keeps it.
            if (firstData || matchJson.has("tipsport")) {
                bet = MatchBet.fromJson(matchJson.optJSONObject("tipsport"));
            }
        } catch (Exception ignore) {
        }
    }
}
