/*
 * Checks that LeagueTable.fromJson drops a row that lacks fields and returns null when the table
 * array is missing.
 */
package cz.dornetix.synotliga.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * A complete table row with fixed stats; only the team id and position are filled in by
     * String.format.
     */
    private static final String ROW = "{\"teamId\":%d,\"position\":%d,\"points\":3,\"matches\":1,\"winnings\":1,"
            + "\"draws\":0,\"losses\":0,\"goals\":2,\"receivedGoals\":1}";

    @Test
    public void leagueTableSkipsAMalformedRowAndNeedsItsTable() throws Exception {
        // The middle row has only teamId and position, so it is skipped. That leaves two rows, and
        // team 103 becomes index 1.
        LeagueTable table = LeagueTable.fromJson(new JSONObject("{\"league\":\"Liga\",\"table\":["
                + String.format(ROW, 101, 1) + ",{\"teamId\":102,\"position\":2}," + String.format(ROW, 103, 3) + "]}"));
        assertEquals("Liga", table.getLeague());
        assertEquals(2, table.getTable().size());
        assertEquals(103, table.getTable().get(1).getTeamId());

        assertNull(LeagueTable.fromJson(new JSONObject("{\"league\":\"Liga\"}")));
    }
}
