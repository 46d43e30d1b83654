/*
 * Checks DataUtil's download and read tasks and NetworkMonitor. A download is stored
 * gzip-compressed and reads back as a JSON array. A file that is not gzip yields no data. A
 * truncated gzip file reads as an error without leaving file descriptors open. A listener added
 * after the network went offline hears the current state.
 */
package cz.dornetix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.management.UnixOperatingSystemMXBean;

import cz.dornetix.synotliga.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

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
        // Status 0 means the download succeeded and the file was written.
        assertEquals(0, DataUtil.createDownloadTask("https://data.portal.example/export/league/teams").downloadTo(file).getStatus());

        try (FileInputStream in = new FileInputStream(file)) {
            // The first two bytes must be the gzip magic number 0x1f 0x8b, so the file holds
            // compressed data rather than plain JSON.
            assertEquals(0x1f, in.read());
            assertEquals(0x8b, in.read());
        }
        JSONArray teams = DataUtil.createReadTask(file).read().getDataArray();
        assertEquals(6, teams.length());
        assertEquals("Horní Lhota", teams.getJSONObject(0).getString("name"));

        // Plain, uncompressed JSON in the same file is not accepted: the read gives no array.
        Files.write(file.toPath(), "[1,2]".getBytes());
        assertNull(DataUtil.createReadTask(file).read().getDataArray());
    }

    @Test
    public void aCacheFileCutShortReadsAsAnErrorAndIsClosed() throws Exception {
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write("[1,2,3]".getBytes());
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "teams");
        // Cutting 4 bytes drops the gzip trailer's length field, so decompression fails only at
        // the very end of the data.
        Files.write(file.toPath(), Arrays.copyOf(gzip.toByteArray(), gzip.size() - 4));
        // The cast holds on a Unix-like JVM, where the bean reports how many descriptors the
        // process has open.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        // There are 100 failing reads through both readers. If each left its stream open, the
        // count would grow by 100 or more, so the bound of 50 catches a leak while allowing some
        // noise.
        for (int i = 0; i < 100; i++) {
            // -2 is the status the read task gives for the corrupt file.
            assertEquals(-2, DataUtil.createReadTask(file).read().getStatus());
            assertNull(cz.dornetix.data.DataManager.readGzipFile(file));
        }
        assertTrue(os.getOpenFileDescriptorCount() < open + 50);
    }

    @Test
    public void theFirstListenerGetsTheNetworkStateOfNowNotOfTheMonitorsStart() throws Exception {
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        // The private constructor builds a monitor of its own, separate from any shared one.
        Constructor<NetworkMonitor> constructor = NetworkMonitor.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        NetworkMonitor monitor = constructor.newInstance(app);
        // The network goes offline only after the monitor exists, so a listener told the state
        // seen at creation would get a stale value.
        app.setOnline(false);
        // The flag starts true, so the assertion also fails if the listener is never called.
        boolean[] told = {true};
        NetworkMonitor.Listener listener = online -> told[0] = online;
        monitor.addListener(listener);
        // The listener call may be posted, so the main looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(told[0]);
        assertFalse(monitor.isNetworkOnline());
    }
}
