/*
 * Runs blocking HTTP downloads and gzip file reads, and reports each outcome as a DataResponse
 * with a status code. Callers build a DownloadTask or ReadTask and set it up fluently. Its final
 * method hands the task to the private perform methods, which read the task's fields through
 * static accessors. The network paths need initApp to have stored the application context first.
 * They then check connectivity through NetworkMonitor and send the request through the shared
 * HttpClient singleton. Status 0 means success, -3 offline, -2 an exception and -4 unparsable
 * JSON; a positive value is the HTTP code of a failed response.
 */
package cz.dornetix.tools;

import android.app.Application;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtil {

    /**
     * Application context stored by initApp. isInitialized tests whether it is non-null, and
     * NetworkMonitor receives it for every connectivity check.
     */
    private static Context appContext;

    /**
     * Package-level entry used by DownloadTask.downloadTo. These wrappers keep the perform methods
     * private while letting the nested task classes reach them.
     */
    static DataResponse downloadToFile(DownloadTask t) {
        return performDownloadToFile(t);
    }

    /**
     * Used by ReadTask.read. Unlike the download paths, reading never calls checkInitialized, so
     * it works before initApp.
     */
    static DataResponse readFile(ReadTask t) {
        return performReadFile(t);
    }

    static DataResponse fetchJsonArray(DownloadTask t) {
        return performFetchJsonArray(t);
    }

    static DataResponse fetchJsonObject(DownloadTask t) {
        return performFetchJsonObject(t);
    }

    /**
     * Throws NullPointerException instead of returning a status, so a network call made before
     * initApp fails loudly rather than yielding a DataResponse.
     */
    protected static void checkInitialized() {
        if (!isInitialized()) {
            throw new NullPointerException("DataUtil not initialized, make sure to call DataUtil.initApp first!");
        }
    }

    // ---------------------------------------------------------------------
    // Task builders
    // ---------------------------------------------------------------------

    public static DownloadTask createDownloadTask(String url) {
        // Only builds the task; nothing is sent until downloadTo, fetchJsonArray or
        // fetchJsonObject is called on it.
        return new DownloadTask(url);
    }

    /**
     * Holds one request's settings. withHeaders returns this, so a call can read as
     * createDownloadTask(url).withHeaders(h).fetchJsonObject().
     */
    public static class DownloadTask {
        private final String url;
        /**
         * Raw map passed as is to HttpClient, which casts every key and value to String. A
         * non-String entry throws ClassCastException inside the try and comes back as status -2.
         * Null means no extra headers.
         */
        private Map headers;
        private File file;
        /**
         * Only downloadTo sets this; the JSON fetches never read it.
         */
        private boolean gzip = false;

        public DownloadTask(String url) {
            this.url = url;
        }

        public DownloadTask withHeaders(Map headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Forces gzip on, so the bytes received are compressed again as they are written. Read the
         * file back with createReadTask, whose default gzip=true matches. Runs synchronously on
         * the calling thread.
         */
        public DataResponse downloadTo(File file) {
            this.file = file;
            this.gzip = true;
            return DataUtil.downloadToFile(this);
        }

        public DataResponse fetchJsonArray() {
            return DataUtil.fetchJsonArray(this);
        }

        public DataResponse fetchJsonObject() {
            return DataUtil.fetchJsonObject(this);
        }

        /**
         * Static accessors that take the task as an argument; the perform methods read the fields
         * through these.
         */
        static String getUrl(DownloadTask t) {
            return t.url;
        }

        static Map getHeaders(DownloadTask t) {
            return t.headers;
        }

        static File getFile(DownloadTask t) {
            return t.file;
        }

        static boolean isGzip(DownloadTask t) {
            return t.gzip;
        }
    }

    // ---------------------------------------------------------------------
    // Read Task
    // ---------------------------------------------------------------------

    public static ReadTask createReadTask(File file) {
        return new ReadTask(file, true); // default gzip = true
    }

    /**
     * Describes how one file is read. performReadFile checks the as* flags in the order string,
     * JSON object, JSON array, and returns the raw byte[] when none is set.
     */
    public static class ReadTask {

        private final File file;
        private final boolean gzip;
        private boolean asString = false;
        private boolean asJsonObject = false;
        private boolean asJsonArray = false;

        public ReadTask(File file, boolean gzip) {
            this.file = file;
            this.gzip = gzip;
        }

        /**
         * Sets asJsonArray before reading, so a successful call carries a JSONArray. A file
         * holding a JSON object or non-JSON text fails to parse and yields status -2.
         */
        public DataResponse read() {
            asJsonArray = true;
            return DataUtil.readFile(this);
        }

        // --------------------------------------------------------
        // getters
        // --------------------------------------------------------

        static File getFile(ReadTask t) { return t.file; }
        static boolean isGzip(ReadTask t) { return t.gzip; }
        static boolean isString(ReadTask t) { return t.asString; }
        static boolean isJsonObject(ReadTask t) { return t.asJsonObject; }
        static boolean isJsonArray(ReadTask t) { return t.asJsonArray; }
    }

    public static class WriteTask {

    }

    // ---------------------------------------------------------------------
    // Implementation of DownloadTask
    // ---------------------------------------------------------------------

    private static DataResponse performDownloadToFile(DownloadTask t) {
        // Throws if initApp was never called, before any network work starts.
        checkInitialized();

        // When offline, returns -3 without touching the network. NetworkMonitor answers from its
        // cached flag if it has listeners; otherwise it asks the system afresh.
        if (!NetworkMonitor.isOnline(appContext)) {
            return DataResponse.ofStatus(-3);
        }

        // Declared outside the try so the catch can close whatever was opened before the failure.
        Response httpResponse = null;
        OutputStream out = null;
        try {
            // tvorba requestu přes HttpClient
            Request request = HttpClient.getInstance().newRequest(
                    DownloadTask.getUrl(t),
                    DownloadTask.getHeaders(t)
            );

            // Blocks until the response headers arrive; I/O errors and timeouts from the shared
            // client land in the catch as -2.
            httpResponse = HttpClient.getInstance().execute(request);
            ResponseBody body = httpResponse.body();

            // A non-2xx code such as 404 returns that code with the URL as the third argument. No
            // file is created, because the output stream is opened only after this check.
            if (!httpResponse.isSuccessful() || body == null) {
                httpResponse.close();
                return DataResponse.ofResponse(
                        httpResponse.code(),
                        null,
                        DownloadTask.getUrl(t)
                );
            }

            // The body is streamed in chunks and never held in memory whole.
            InputStream in = body.byteStream();
            if (DownloadTask.isGzip(t)) {
                // Creates or truncates the target file; GZIPOutputStream compresses the bytes as
                // they pass through.
                out = new GZIPOutputStream(Files.newOutputStream(t.file.toPath()));
            } else {
                out = Files.newOutputStream(t.file.toPath());
            }

            // Copies in 64 KiB chunks until read returns -1 at the end of the body.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
            // For the gzip stream, close writes the trailer, so the file is a complete gzip
            // archive only once this returns.
            out.close();
            httpResponse.close();

            // Success carries no payload; the data is in the file the task named.
            return DataResponse.ofStatus(0);

        } catch (Exception e) {
            // Closes both quietly so that a failure while closing cannot replace the original
            // error message.
            Tools.closeQuietly(out);
            Tools.closeQuietly(httpResponse);
            return DataResponse.ofResponse(
                    -2,
                    e.getLocalizedMessage(),
                    DownloadTask.getUrl(t)
            );
        }
    }

    private static DataResponse performReadFile(ReadTask t) {

        // Kept outside the try so the catch can close the stream, whichever wrapper it has become.
        InputStream in = null;
        try {
            in = Files.newInputStream(ReadTask.getFile(t).toPath());
            // Wrapping replaces in, so closing it later also closes the file stream beneath. A
            // file that is not gzip fails here with an IOException and returns -2.
            if (ReadTask.isGzip(t)) {
                in = new GZIPInputStream(in);
            }

            // The whole decompressed file is buffered in memory before conversion.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            in.close();

            byte[] bytes = out.toByteArray();
            // Defaults to the raw bytes when no as* flag is set.
            Object result = bytes;

            if (ReadTask.isString(t)) {
                result = new String(bytes, StandardCharsets.UTF_8);
            } else if (ReadTask.isJsonObject(t)) {
                String txt = new String(bytes, StandardCharsets.UTF_8);
                // A JSONException here falls into the generic catch, so a parse error reports -2
                // here, not the -4 the fetch methods use.
                result = new JSONObject(txt);
            } else if (ReadTask.isJsonArray(t)) {
                String txt = new String(bytes, StandardCharsets.UTF_8);
                result = new JSONArray(txt);
            }

            // On success the converted value goes in the third slot, the one download failures use
            // for the URL.
            return DataResponse.ofResponse(0, null, result);

        } catch (Exception e) {
            Tools.closeQuietly(in);
            // There is no URL to report here, so the status-and-message form is used.
            return DataResponse.ofStatusAndMessage(
                    -2,
                    e.getLocalizedMessage()
            );
        }
    }

    /**
     * Flow matches performDownloadToFile up to the body check. It then reads the whole body as
     * text and parses it as a JSON array.
     */
    private static DataResponse performFetchJsonArray(DownloadTask t) {

        checkInitialized();

        if (!NetworkMonitor.isOnline(appContext)) {
            return DataResponse.ofStatus(-3);
        }

        try {
            // stejný blok jako performDownloadToFile()
            Request request = HttpClient.getInstance().newRequest(
                    DownloadTask.getUrl(t),
                    DownloadTask.getHeaders(t)
            );

            Response httpResponse = HttpClient.getInstance().execute(request);
            ResponseBody body = httpResponse.body();

            if (!httpResponse.isSuccessful() || body == null) {
                httpResponse.close();
                return DataResponse.ofResponse(
                        httpResponse.code(),
                        null,
                        DownloadTask.getUrl(t)
                );
            }

            // body.string() loads and decodes the full body; the response is closed right after,
            // before parsing.
            String txt = body.string();
            httpResponse.close();

            JSONArray json = new JSONArray(txt);

            return DataResponse.ofResponse(0, null, json);
        } catch (JSONException e) {
            // Caught ahead of the generic catch, so a successful HTTP response whose body is not a
            // JSON array, e.g. an object or an HTML page, reports -4.
            return DataResponse.ofResponse(
                    -4,
                    e.getLocalizedMessage(),
                    DownloadTask.getUrl(t)
            );
        } catch (Exception e) {
            return DataResponse.ofResponse(
                    -2,
                    e.getLocalizedMessage(),
                    DownloadTask.getUrl(t)
            );
        }
    }

    /**
     * Same flow as performFetchJsonArray but parses the body as a JSON object; a top-level array
     * here gives -4.
     */
    private static DataResponse performFetchJsonObject(DownloadTask t) {

        checkInitialized();

        if (!NetworkMonitor.isOnline(appContext)) {
            return DataResponse.ofStatus(-3);
        }

        try {
            // stejný blok jako performDownloadToFile()
            Request request = HttpClient.getInstance().newRequest(
                    DownloadTask.getUrl(t),
                    DownloadTask.getHeaders(t)
            );

            Response httpResponse = HttpClient.getInstance().execute(request);
            ResponseBody body = httpResponse.body();

            if (!httpResponse.isSuccessful() || body == null) {
                httpResponse.close();
                return DataResponse.ofResponse(
                        httpResponse.code(),
                        null,
                        DownloadTask.getUrl(t)
                );
            }

            String txt = body.string();
            httpResponse.close();

            JSONObject json = new JSONObject(txt);

            return DataResponse.ofResponse(0, null, json);
        } catch (JSONException e) {
            return DataResponse.ofResponse(
                    -4,
                    e.getLocalizedMessage(),
                    DownloadTask.getUrl(t)
            );
        } catch (Exception e) {
            return DataResponse.ofResponse(
                    -2,
                    e.getLocalizedMessage(),
                    DownloadTask.getUrl(t)
            );
        }
    }

    /**
     * Must run before any download or fetch; calling it again replaces the stored context.
     */
    public static void initApp(Application application) {
        appContext = application.getApplicationContext();
    }

    protected static boolean isInitialized() {
        return appContext != null;
    }
}
