/*
 * Checks how MatchData merges event lists. An update keeps the feed order with the newest first,
 * adds new ids ahead of the old ones and replaces the text of an id it already holds. The status
 * text of a live match follows the time of the first event.
 */
package cz.dornetix.synotliga.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchDataTest {

    private static String events(MatchData data) {
        StringBuilder sb = new StringBuilder();
        for (Event event : data.getEvents()) {
            sb.append(event.getId()).append(' ').append(event.getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void eventsKeepTheFeedOrderAndMergeByIdOnUpdate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MatchData data = new MatchData(Match.parse(new JSONObject("{\"id\":1004,\"date\":1754755200,\"phase_id\":12,"
                + "\"home_id\":102,\"away_id\":103,\"home_score\":1,\"away_score\":0,\"status\":\"Live\"}")));
        // The first update has three events, ids 3, 2 and 1. Event 1's empty time does not matter,
        // because the status text reads "30'" from the first event.
        data.update(new JSONObject("{\"match\":{\"xml_status\":\"Live\"},\"events\":["
                + "{\"id\":3,\"time\":\"30'\",\"text\":\"c\"},{\"id\":2,\"time\":\"20'\",\"text\":\"b\"},"
                + "{\"id\":1,\"time\":\"\",\"text\":\"a\"}]}"), true);
        assertEquals("3 c;2 b;1 a;", events(data));
        assertEquals("30'", data.getStatusText(context));

        // The second update adds ids 5 and 4 and changes id 2 to b2. The merged list is then 5, 4,
        // 3, 2, 1: ids 3 and 1 are kept from before, and id 2 keeps its place with the new text.
        data.update(new JSONObject("{\"match\":{\"xml_status\":\"Live\"},\"events\":["
                + "{\"id\":5,\"time\":\"50'\",\"text\":\"e\"},{\"id\":4,\"time\":\"40'\",\"text\":\"d\"},"
                + "{\"id\":2,\"time\":\"20'\",\"text\":\"b2\"}]}"), false);
        assertEquals("5 e;4 d;3 c;2 b2;1 a;", events(data));
        assertEquals("50'", data.getStatusText(context));
    }
}
