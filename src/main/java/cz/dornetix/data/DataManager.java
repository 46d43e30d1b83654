/*
 * Downloads a URL into a gzip-compressed file and reads such files back as bytes or UTF-8 text.
 * Outcomes are reported as integer codes: 0 for success, the HTTP status for an unsuccessful
 * response, -3 when offline and -2 for any exception. errorMessage turns these codes into
 * localized strings. downloadFile and readGzipText are thin wrappers over downloadFileWithHeaders
 * and readGzipFile.
 */
package cz.dornetix.data;

import android.content.Context;

import cnc.R;

import cz.dornetix.tools.HttpClient;
import cz.dornetix.tools.NetworkMonitor;
import cz.dornetix.tools.Tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DataManager {
    public DataManager(Context context) {
        // No initialization required
    }

    public static int downloadFile(String url, File targetFile, Context context) {
        return downloadFileWithHeaders(url, targetFile, null, context);
    }

    /**
     * Stores the response body compressed, so the file must be read back through readGzipFile
     * rather than as plain bytes; a 404 response, for example, returns 404 and leaves targetFile
     * untouched.
     */
    public static int downloadFileWithHeaders(String url, File targetFile, Map additionalHeaders, Context context) {
        // Checked before any request is built, so an offline device gets -3 without a network call
        // or a file being created.
        if (!NetworkMonitor.isOnline(context)) {
            return -3;
        }

        Response response = null;
        GZIPOutputStream output = null;
        try {
            Request request = HttpClient.getInstance().newRequest(url, additionalHeaders);

            response = HttpClient.getInstance().execute(request);
            ResponseBody body = response.body();
            // A successful status whose body is null falls through to the status return below,
            // e.g. returning 200 rather than 0.
            if (response.isSuccessful() && body != null) {
                InputStream input = body.byteStream();
                // FileOutputStream without append truncates any existing targetFile; the gzip
                // wrapper means the bytes on disk are the compressed form of the body.
                output = new GZIPOutputStream(new FileOutputStream(targetFile));
                byte[] buffer = new byte[65536];
                while (true) {
                    int length = input.read(buffer);
                    if (length == -1) {
                        break;
                    }
                    output.write(buffer, 0, length);
                }
                output.flush();
                // Closing finishes the gzip stream and writes its trailer, which readGzipFile
                // needs to decompress the file fully.
                output.close();
                response.close();
                return 0;
            }

            response.close();
            // The status code stays readable after close because it is response metadata, not body
            // content.
            return response.code();
        } catch (Exception e) {
            // A failure partway through the copy leaves whatever was already written in
            // targetFile; nothing here deletes it.
            Tools.closeQuietly(output);
            Tools.closeQuietly(response);
            return -2;
        }
    }

    /**
     * Decompresses the whole file into memory; a missing file, non-gzip content or a read error
     * all yield null instead of an exception.
     */
    public static byte[] readGzipFile(File inputFile) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(inputFile);
            GZIPInputStream gzipStream = new GZIPInputStream(inputStream);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            while (true) {
                int length = gzipStream.read(buffer);
                if (length == -1) {
                    break;
                }
                output.write(buffer, 0, length);
            }
            output.flush();
            output.close();
            gzipStream.close();
            inputStream.close();
            return output.toByteArray();
        } catch (Exception e) {
            Tools.closeQuietly(inputStream);
            return null;
        }
    }

    /**
     * Positive codes are passed as the format argument of a string resource, 0 gives null (no
     * message), -3 and -4 have their own resources, and every other negative value, such as -2,
     * shares the last one.
     */
    public static String errorMessage(int errorCode, Context context) {
        if (errorCode > 0) {
            return context.getString(R.string.c, errorCode);
        }
        if (errorCode == 0) {
            return null;
        }
        if (errorCode == -3) {
            return context.getString(R.string.a);
        }
        if (errorCode == -4) {
            return context.getString(R.string.b);
        }
        return context.getString(R.string.d);
    }

    public static OkHttpClient getClient() {
        return HttpClient.getInstance().getClient();
    }

    /**
     * Returns null both when the file cannot be read and when decoding fails; otherwise the
     * decompressed bytes are decoded as UTF-8.
     */
    public static String readGzipText(File inputFile) {
        byte[] textData = readGzipFile(inputFile);
        if (textData != null) {
            try {
                return new String(textData, StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
