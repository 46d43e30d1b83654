/*
 * Loads league data from the remote export service and keeps two shared lists, teams and rounds,
 * that the find methods search. Most loaders check connectivity, fetch JSON with auth headers,
 * parse it into a caller-supplied list or model object, and return an int code. That code is 0 on
 * success, -3 when offline, -4 when an exception is thrown, and a server status or -2 when no JSON
 * came back. Matches and teams also pass through a file cache that only a non-empty download
 * replaces. Several loaders then fill teams or rounds if those are still empty, and premium videos
 * get their URLs from loadVideoUrls when CNCData reports the service active.
 */
package cz.dornetix.synotliga.tools;

import android.content.Context;
import android.text.TextUtils;

import cz.dornetix.synotliga.model.Article;
import cz.dornetix.synotliga.model.HomePage;
import cz.dornetix.synotliga.model.League;
import cz.dornetix.synotliga.model.LeagueTable;
import cz.dornetix.synotliga.model.Match;
import cz.dornetix.synotliga.model.MatchData;
import cz.dornetix.synotliga.model.MatchGroup;
import cz.dornetix.synotliga.model.PlayerRank;
import cz.dornetix.synotliga.model.Round;
import cz.dornetix.synotliga.model.Team;
import cz.dornetix.synotliga.model.TeamData;
import cz.dornetix.synotliga.model.Video;
import cz.dornetix.tools.DataResponse;
import cz.dornetix.tools.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataManager extends cz.dornetix.data.DataManager {

    private final Context context;
    /**
     * Raw lists of Team and Round objects, null until loadTeams or loadRounds succeeds. Each is
     * replaced only by a complete, non-empty parse, so a failed reload keeps the previous list.
     */
    private ArrayList teams, rounds;

    /**
     * Keeps the application context rather than the passed one, so the manager holds no reference
     * to a shorter-lived context such as an activity, and starts the background subscription fetch
     * at once.
     */
    public DataManager(Context parent) {
        super(parent);
        this.context = parent.getApplicationContext();
        loadSubscriptions();
    }

    private void loadSubscriptions() {
        // Runs on a fresh thread so construction does not wait on the network. When a JSON object
        // arrives, its raw text is stored as the app config before ConfigManager.fetchConfig runs.
        // A null response or any exception is dropped silently, and the stored config stays as it
        // was.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject o = DataUtil.createDownloadTask("https://img.portal.example/static/data/sport/app-branding/liga_zive/subs.json").fetchJsonObject().getDataObject();
                    if (o != null) {
                        SettingsManager.setAppConfig(o.toString(), context);
                        ConfigManager.fetchConfig(null);
                    }
                } catch (Exception ignored) {}
            }
        }.start();
    }

    /**
     * Fetched on every request rather than cached, so each call sends whatever auth headers
     * CNCData provides at that moment.
     */
    private Map getHeaders() {
        return cz.dornetix.tools.CNCData.getAuthHeaders(context);
    }

    /**
     * Appends one page of articles to result. Example: offset 20, limit 10 and teamId 5 give the
     * query ?offset=20&limit=10&team=5, while a teamId of 0 or less omits the team filter. Entries
     * that Article.fromJson returns as null are skipped. A missing articles key throws inside the
     * try and yields -4, and an exception part-way through leaves already added items in result.
     */
    public int loadArticles(ArrayList result, int teamId, int offset, int limit) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            StringBuilder url = new StringBuilder("https://data.portal.example/export/league/articles");
            url.append("?offset=");
            url.append(offset);
            url.append("&limit=");
            url.append(limit);
            if (teamId > 0) {
                url.append("&team=");
                url.append(teamId);
            }
            DataResponse response = DataUtil.createDownloadTask(url.toString()).withHeaders(getHeaders()).fetchJsonObject();
            JSONObject o = response.getDataObject();
            if (o != null) {
                JSONArray array = o.getJSONArray("articles");
                for (int i = 0; i < array.length(); i++) {
                    Article item = Article.fromJson(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
                return 0;
            }
            // No JSON object came back, so the response's own status is passed on instead of a
            // fixed code.
            return response.getStatus();
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Fills result with table rows. On success it also loads teams if none are held yet, so
     * findTeam works afterwards; this call waits for that load and ignores its result code.
     */
    public int loadLeagueTable(ArrayList result) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            DataResponse response = DataUtil.createDownloadTask("https://data.portal.example/export/league/table").withHeaders(getHeaders()).fetchJsonArray();
            JSONArray array = response.getDataArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    LeagueTable item = LeagueTable.fromJson(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
                if (teams == null || teams.isEmpty()) {
                    loadTeams();
                }
                return 0;
            }
            return response.getStatus();
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Linear search through every match of every round. Returns null until loadRounds has
     * succeeded, or when no match has the id.
     */
    public Match findMatch(int matchId) {
        if (rounds != null) {
            for (Object element : rounds) {
                Round round = (Round) element;
                if (round.getMatches() != null) {
                    for (Object matchElement : round.getMatches()) {
                        Match match = (Match) matchElement;
                        if (match.getId() == matchId) {
                            return match;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fills the caller's MatchData in place through update(o, true) rather than returning a new
     * object.
     */
    public int loadMatchData(MatchData matchData) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            DataResponse response = DataUtil.createDownloadTask("https://data.portal.example/export/league/match?match=" + matchData.getMatchId()).withHeaders(getHeaders()).fetchJsonObject();
            JSONObject o = response.getDataObject();
            if (o != null) {
                matchData.update(o, true);
                return 0;
            }
            return response.getStatus();
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Same pattern as loadArticles, but the groups come from the matches key, and a null object
     * gives -2 rather than the response status.
     */
    public int loadTeamMatches(ArrayList result, int teamId) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            JSONObject o = DataUtil.createDownloadTask("https://data.portal.example/export/league/teammatches?team=" + teamId).withHeaders(getHeaders()).fetchJsonObject().getDataObject();
            if (o != null) {
                JSONArray array = o.getJSONArray("matches");
                for (int i = 0; i < array.length(); i++) {
                    MatchGroup item = MatchGroup.parse(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
                return 0;
            }
            return -2;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Returns matches from the cache file ml, first refreshing it when checkForNew is set and the
     * device is online. The download goes to the temporary file mlt and is copied over ml only if
     * it parses to a non-empty array, so a failed or empty download leaves the last good cache in
     * place. When offline, or with checkForNew false, the cached list is returned as is. A cache
     * read that yields no array gives an empty list, and an exception outside the refresh block
     * gives null.
     */
    public ArrayList loadMatches(boolean checkForNew) {
        try {
            File tmpCacheFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "mlt");
            File cacheFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "ml");
            if (checkForNew && cz.dornetix.tools.Tools.isOnline(context)) {
                // Download new data
                try {
                    DataUtil.createDownloadTask("https://data.portal.example/export/league/matches").withHeaders(getHeaders()).downloadTo(tmpCacheFile);
                    JSONArray firstArray = DataUtil.createReadTask(tmpCacheFile).read().getDataArray();
                    if (firstArray != null && firstArray.length() > 0) {
                        // FileOutputStream opens ml truncated, and the channel transfer then
                        // copies the temporary file's bytes into it.
                        try (FileInputStream instream = new FileInputStream(tmpCacheFile);
                                FileOutputStream out = new FileOutputStream(cacheFile)) {
                            FileChannel inChannel = instream.getChannel();
                            FileChannel outChannel = out.getChannel();
                            inChannel.transferTo(0, inChannel.size(), outChannel);
                        }
                    }

                    if (tmpCacheFile.exists()) {
                        tmpCacheFile.delete();
                    }
                }
                catch (Exception ignore) {}
            }

            // Load from cache
            ArrayList result = new ArrayList<>();
            JSONArray array = DataUtil.createReadTask(cacheFile).read().getDataArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Match item = Match.parse(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
            return result;
        }
        catch (Exception ignore) {
            return null;
        }
    }

    /**
     * MatchData.parseMedia splits the match's media into free and premium videos and appends them
     * to the caller's two lists. Premium URLs are resolved only while CNCData reports the service
     * active.
     */
    public int loadMatchVideos(int matchId, ArrayList videos, ArrayList premiumVideos) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            DataResponse response = DataUtil.createDownloadTask("https://data.portal.example/export/league/matchvidarts?match=" + matchId).withHeaders(getHeaders()).fetchJsonObject();
            JSONObject o = response.getDataObject();
            if (o != null) {
                MatchData.parseMedia(o, videos, premiumVideos);
                if (CNCData.isActive(context)) {
                    loadVideoUrls(premiumVideos);
                }
                return 0;
            }
            return response.getStatus();
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Appends ranked players. The limit parameter is sent only when limit is positive, so 0 or
     * less omits it. Unlike most loaders, a null array returns -4 rather than a status. On
     * success, teams are loaded if still missing.
     */
    public int loadShooters(ArrayList result, int offset, int limit) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            StringBuilder url = new StringBuilder("https://data.portal.example/export/league/shooters");
            url.append("?offset=");
            url.append(offset);
            if (limit > 0) {
                url.append("&limit=");
                url.append(limit);
            }

            JSONArray array = DataUtil.createDownloadTask(url.toString()).withHeaders(getHeaders()).fetchJsonArray().getDataArray();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    PlayerRank item = PlayerRank.parse(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
                if (teams == null || teams.isEmpty()) {
                    loadTeams();
                }
                return 0;
            }
            return -4;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Matches by round id only. Returns null when rounds is not loaded or no round has that id.
     */
    public Round findRound(int roundId) {
        if (rounds != null) {
            for (Object element : rounds) {
                Round round = (Round) element;
                if (round.getId() == roundId) {
                    return round;
                }
            }
        }
        return null;
    }

    /**
     * Fetches all rounds, and findMatch later searches the matches each Round carries. A single
     * entry that Round.parse rejects aborts with -4 and discards the partial list, and an empty
     * result gives -2. In both cases rounds keeps its previous value.
     */
    public int loadRounds() {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            JSONArray array = DataUtil.createDownloadTask("https://data.portal.example/export/league/phases?matches=1").
                    withHeaders(getHeaders()).fetchJsonArray().getDataArray();
            if (array != null) {
                ArrayList result = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    Round item = Round.parse(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    } else {
                        return -4;
                    }
                }
                if (!result.isEmpty()) {
                    rounds = result;
                    return 0;
                }
            }
            return -2;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Unlike the other loaders, this one works offline. When online it refreshes the cache file tm
     * through the temporary file tmt, using the same non-empty rule as loadMatches, and then it
     * always parses tm. Any team that Team.fromJson rejects returns -4, and an empty or missing
     * array gives -2; both leave teams unchanged.
     */
    public int loadTeams() {
        File tmpCacheFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "tmt");
        File cacheFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "tm");
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (canConnect) {
            try {
                DataUtil.createDownloadTask("https://data.portal.example/export/league/teams").withHeaders(getHeaders()).downloadTo(tmpCacheFile);
                JSONArray firstArray = DataUtil.createReadTask(tmpCacheFile).read().getDataArray();
                if (firstArray != null && firstArray.length() > 0) {
                    try (FileInputStream instream = new FileInputStream(tmpCacheFile);
                            FileOutputStream out = new FileOutputStream(cacheFile)) {
                        FileChannel inChannel = instream.getChannel();
                        FileChannel outChannel = out.getChannel();
                        inChannel.transferTo(0, inChannel.size(), outChannel);
                    }
                }
            }
            catch (Exception ignore) {}
        }

        // Sits outside the download try so that a failed download still removes tmt.
        if (tmpCacheFile.exists()) {
            tmpCacheFile.delete();
        }

        // Load from cache
        try {
            JSONArray array = DataUtil.createReadTask(cacheFile).read().getDataArray();
            ArrayList result = new ArrayList();
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Team item = Team.fromJson(array.getJSONObject(i));
                    if (item == null) {
                        return -4;
                    } else {
                        result.add(item);
                    }
                }
            }

            if (!result.isEmpty()) {
                this.teams = result;
                return 0;
            }
            return -2;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Linear search by id over the cached teams. Returns null before any successful loadTeams.
     */
    public Team findTeam(int teamId) {
        if (teams != null) {
            for (Object element : teams) {
                Team team = (Team) element;
                if (team.getId() == teamId) {
                    return team;
                }
            }
        }
        return null;
    }

    /**
     * Returns TeamData.loadDetails's own code. Paid video URLs are resolved only when that code is
     * 0, the team has a paid list and CNCData is active.
     */
    public int loadTeam(TeamData teamData) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            JSONObject o = DataUtil.createDownloadTask("https://data.portal.example/export/league/team?team=" + teamData.getTeamId()).withHeaders(getHeaders()).fetchJsonObject().getDataObject();
            if (o != null) {
                int res = teamData.loadDetails(o);
                if (res == 0) {
                    ArrayList videos = teamData.getPaidVideos();
                    if (videos != null && CNCData.isActive(context)) {
                        loadVideoUrls(videos);
                    }
                }
                return res;
            }
            return -2;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Same paging as loadArticles plus an optional league filter. Example: leagueId 2, teamId 0,
     * offset 0 and limit 20 give ?offset=0&limit=20&league=2.
     */
    public int loadVideos(ArrayList result, int leagueId, int teamId, int offset, int limit) {
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            StringBuilder url = new StringBuilder("https://data.portal.example/export/league/video");
            url.append("?offset=");
            url.append(offset);
            url.append("&limit=");
            url.append(limit);
            if (leagueId > 0) {
                url.append("&league=");
                url.append(leagueId);
            }
            if (teamId > 0) {
                url.append("&team=");
                url.append(teamId);
            }
            DataResponse response = DataUtil.createDownloadTask(url.toString()).withHeaders(getHeaders()).fetchJsonObject();
            JSONObject o = response.getDataObject();
            if (o != null) {
                JSONArray array = o.getJSONArray("videos");
                for (int i = 0; i < array.length(); i++) {
                    Video item = Video.fromJson(array.getJSONObject(i));
                    if (item != null) {
                        result.add(item);
                    }
                }
                // Resolves URLs for every paid video in result, including any that were already in
                // the list before this call.
                if (CNCData.isActive(context)) {
                    loadVideoUrls(result);
                }
                return 0;
            }
            return response.getStatus();
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Collects the ids of paid videos into one comma list with a trailing comma, such as 12,15,
     * and makes a single request for all of them; with no paid videos, no request is sent. Each
     * key of the response object is decoded as an id, and its entry is applied to the first video
     * with that id. A bad key or entry is skipped on its own inside the loop. There is no
     * connectivity check here, so the request is always attempted.
     */
    public void loadVideoUrls(ArrayList videos) {
        StringBuilder ids = new StringBuilder();
        for (Object element : videos) {
            Video video = (Video) element;
            if (video.isPaid()) {
                ids.append(video.getId()).append(",");
            }
        }
        String params = ids.toString();
        if (!TextUtils.isEmpty(params)) {
            try {
                JSONObject vids = DataUtil.createDownloadTask("https://data.portal.example/embed/0/getVideoUrl?format=json&ids=" + params).withHeaders(getHeaders()).fetchJsonObject().getDataObject();
                if (vids != null) {
                    Iterator<String> it = vids.keys();
                    while (it.hasNext()) {
                        try {
                            String key = it.next();
                            int videoId = Integer.decode(key);
                            Video video = null;
                            for (Object element : videos) {
                                Video vid = (Video) element;
                                if (vid.getId() == videoId) {
                                    video = vid;
                                    break;
                                }
                            }
                            if (video != null) {
                                Video.updateFromJson(video, vids.getJSONObject(key));
                            }
                        } catch (Exception ignore) {}
                    }
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Builds the team filter from homePage.getIds before the online check: ids 3 and 7 give
     * ?team=3,7, and a null or empty list sends no filter. When loadFromJson returns 0, this call
     * resolves premium video URLs and then fills teams and rounds if either is still empty. A null
     * object returns -4.
     */
    public int loadHomePage(HomePage homePage) {
        ArrayList teamIds = homePage.getIds();
        String url = "https://data.portal.example/export/league/homepage";
        if (teamIds != null && !teamIds.isEmpty()) {
            StringBuilder param = new StringBuilder("?team=");
            for (int i = 0; i < teamIds.size(); i++) {
                if (i > 0) {
                    param.append(",");
                }
                param.append(homePage.getIds().get(i));
            }
            url += param.toString();
        }

        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            JSONObject o = DataUtil.createDownloadTask(url).withHeaders(getHeaders()).fetchJsonObject().getDataObject();
            if (o != null) {
                int res = homePage.loadFromJson(o);
                if (res == 0) {
                    ArrayList videos = homePage.getPremiumVideos();
                    if (videos != null && CNCData.isActive(context)) {
                        loadVideoUrls(videos);
                    }
                    if (teams == null || teams.isEmpty()) {
                        loadTeams();
                    }
                    if (rounds == null || rounds.isEmpty()) {
                        loadRounds();
                    }
                }
                return res;
            }
        } catch (Exception ignore) {
            return -4;
        }
        return -4;
    }

    /**
     * Works like loadHomePage for a single league, except that only teams are filled afterwards
     * and a null object returns -2.
     */
    public int loadLeague(League league) {
        String url = "https://data.portal.example/export/league/detail?league=" + league.getLeagueId();
        boolean canConnect = cz.dornetix.tools.Tools.isOnline(context);
        if (!canConnect) {
            return -3;
        }
        try {
            JSONObject o = DataUtil.createDownloadTask(url).withHeaders(getHeaders()).fetchJsonObject().getDataObject();
            if (o != null) {
                int res = league.loadFromJson(o);
                if (res == 0) {
                    ArrayList videos = league.getPremiumVideos();
                    if (videos != null && CNCData.isActive(context)) {
                        loadVideoUrls(videos);
                    }
                    if (teams == null || teams.isEmpty()) {
                        loadTeams();
                    }
                }
                return res;
            }
            return -2;
        }
        catch (Exception ignore) {
            return -4;
        }
    }

    /**
     * Returns the field itself, not a copy. A reload swaps in a new list, so a reference obtained
     * earlier keeps the old contents.
     */
    public ArrayList getRounds() {
        return rounds;
    }

    /**
     * Same as getRounds: the live teams field, which is null before loadTeams succeeds.
     */
    public ArrayList getTeams() {
        return teams;
    }
}
