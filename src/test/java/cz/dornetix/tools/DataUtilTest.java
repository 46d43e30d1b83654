package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    @Test
    public void aDownloadIsKeptGzippedAndReadBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "teams");
        assertEquals(0, DataUtil.createDownloadTask("https://data.portal.example/export/league/teams").downloadTo(file).getStatus());

        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(0x1f, in.read());
            assertEquals(0x8b, in.read());
        }
        JSONArray teams = DataUtil.createReadTask(file).read().getDataArray();
        assertEquals(6, teams.length());
        assertEquals("Horní Lhota", teams.getJSONObject(0).getString("name"));

        Files.write(file.toPath(), "[1,2]".getBytes());
        assertNull(DataUtil.createReadTask(file).read().getDataArray());
    }
}
