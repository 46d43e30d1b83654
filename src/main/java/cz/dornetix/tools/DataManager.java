/*
 * Static helpers fetch a URL through the shared HttpClient instance and either stream the body to
 * a plain or gzip-compressed file, collect it in memory, or parse it as a JSON object or array.
 * Companion helpers read such files back, gunzipping where needed, and gzip bytes or UTF-8 text to
 * disk. Download methods report an int result code that getErrorMessage turns into a localized
 * string, while the byte, string and JSON helpers signal failure with null and the writers with
 * false. initSession places a generated cookie in the shared client's cookie store. The
 * constructor ignores its Context and no instance state is kept.
 */
package cz.dornetix.tools;

import a2.b_2;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import sd.b0_2;
import sd.d0_2;
import sd.f0_2;
import sd.g0_2;

public class DataManager {

	/**
	 * Failure codes are negative; getErrorMessage handles any positive value separately by
	 * formatting it into the b_2.d string.
	 */
	public static final int RESULT_CANCELED = -1;
	public static final int RESULT_ERROR = -2;
	public static final int RESULT_NO_CONNECTION = -3;
	public static final int RESULT_PARSE_ERROR = -4;
	public static final int RESULT_FILE_ERROR = -5;

	public static final int RESULT_OK = 0;

	/**
	 * Chunk size for every copy loop: 64 * 1024 = 65536 bytes per read.
	 */
	private static final int BUFFER_SIZE = 64 * 1024;

	public DataManager(Context context) {
	}

	/**
	 * Positive codes are formatted into b_2.d with the number as argument, 0 gives null, and
	 * RESULT_NO_CONNECTION and RESULT_PARSE_ERROR have their own strings. Every other code, such
	 * as RESULT_ERROR or RESULT_FILE_ERROR (-5), falls through to b_2.e.
	 */
	public static String getErrorMessage(int code, Context context) {
		if (code > 0) {
			return context.getString(b_2.d, code);
		} else {
			if (code == RESULT_OK) {
				return null;
			} else if (code == RESULT_NO_CONNECTION) {
				return context.getString(b_2.b);
			} else if (code == RESULT_PARSE_ERROR) {
				return context.getString(b_2.c);
			}
		}
		return context.getString(b_2.e);
	}

	@Deprecated
	public static CookieManager getCookieManager() {
		return HttpClient.getInstance().getCookieManager();
	}

	@Deprecated
	public static b0_2 getHttpClient() {
		return HttpClient.getInstance().getHttpClient();
	}

	@Deprecated
	public static String initSession(String prefix, String sessionId, String domain) {
		try {
			// With prefix "app" and sessionId "42" this gives "app-42-" followed by the UUID as 32
			// hex digits, its dashes stripped.
			String session = prefix + "-" + sessionId + "-" + UUID.randomUUID().toString().replace("-", "");

			HttpCookie sessionCookie = new HttpCookie("PHPSESSID", session);
			sessionCookie.setDomain(domain);
			// session cookie, discarded when the client exits
			sessionCookie.setMaxAge(-1L);

			// The domain string is also parsed as the URI the cookie is filed under; a malformed
			// domain throws URISyntaxException and the method returns null.
			HttpClient.getInstance().getCookieManager().getCookieStore().add(new URI(domain), sessionCookie);

			return session;
		} catch (Exception e) {
			return null;
		}
	}

	@Deprecated
	public static int downloadUrlToFile(String url, File file, Context context) {
	 return downloadUrlToFile(url, file, null, context);
	}

	@Deprecated
	public static int downloadUrlToFile(String url, File file, Map<String, String> headers, Context context) {
		// Checked before any request, so an offline device gets RESULT_NO_CONNECTION rather than
		// RESULT_ERROR.
		if (!Tools.isConnected(context)) {
			return RESULT_NO_CONNECTION;
		}

		// Declared outside the try so the catch block can close whichever of them was opened.
		f0_2 response = null;
		FileOutputStream fos = null;
		try {
			long time = System.currentTimeMillis();
			d0_2 request = HttpClient.getInstance().createRequest(url, headers);
			response = HttpClient.getInstance().execute(request);
			g0_2 httpEntity = response.e();
			// The file is written only when o0() is true and an entity exists; otherwise no file
			// is created.
			if (response.o0() && httpEntity != null) {
				InputStream inputStream = httpEntity.e();

				// Opening the stream truncates an existing file, and an exception after this point
				// leaves whatever bytes were already written.
				fos = new FileOutputStream(file);

				int bufferSize = BUFFER_SIZE;
				byte[] buffer = new byte[bufferSize];
				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					fos.write(buffer, 0, read);
				}
				fos.flush();
				fos.close();

				response.close();

				return RESULT_OK;
			} else {
				response.close();
				// Whatever s() yields is returned as the result instead of RESULT_OK, and callers
				// can pass it to getErrorMessage.
				int code = response.s();
				return code;
			}
		} catch (Exception e) {
			// Any exception, including an I/O failure mid-copy, becomes RESULT_ERROR after both
			// resources are closed quietly.
			Tools.closeQuietly(fos);
			Tools.closeQuietly(response);
			return RESULT_ERROR;
		}
	}

	@Deprecated
	public static int downloadUrlToZipFile(String url, File file, Context context) {
		return downloadUrlToZipFile(url, file, null, context);
	}

	@Deprecated
	public static int downloadUrlToZipFile(String url, File file, Map<String, String> headers, Context context) {
		if (!Tools.isConnected(context)) {
			return RESULT_NO_CONNECTION;
		}

		f0_2 response = null;
		FileOutputStream fos = null;
		try {
			long time = System.currentTimeMillis();
			d0_2 request = HttpClient.getInstance().createRequest(url, headers);
			response = HttpClient.getInstance().execute(request);
			g0_2 httpEntity = response.e();
			if (response.o0() && httpEntity != null) {
				InputStream inputStream = httpEntity.e();

				fos = new FileOutputStream(file);
				// The body is gzip-compressed as it is copied, so the file is read back with
				// getBytesFromZipFile or getStringFromZipFile.
				GZIPOutputStream zos = new GZIPOutputStream(fos);

				int bufferSize = BUFFER_SIZE;
				byte[] buffer = new byte[bufferSize];
				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					zos.write(buffer, 0, read);
				}
				zos.flush();
				// Closing the gzip stream writes its trailer and also closes fos, so fos needs no
				// separate close here.
				zos.close();

				response.close();

				return RESULT_OK;
			} else {
				response.close();
				int code = response.s();
				return code;
			}
		} catch (Exception e) {
			Tools.closeQuietly(fos);
			Tools.closeQuietly(response);
			return RESULT_ERROR;
		}
	}

	@Deprecated
	public static byte[] getBytesFromUrl(String url, Context context) {
		return getBytesFromUrl(url, null, context);
	}

	@Deprecated
	public static byte[] getBytesFromUrl(String url, Map<String, String> headers, Context context) {
		// No result code separates offline from failure here; both give null.
		if (!Tools.isConnected(context)) {
			return null;
		}

		f0_2 response = null;
		try {
			long time = System.currentTimeMillis();
			d0_2 request = HttpClient.getInstance().createRequest(url, headers);
			response = HttpClient.getInstance().execute(request);
			g0_2 httpEntity = response.e();
			if (response.o0() && httpEntity != null) {
				InputStream inputStream = httpEntity.e();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				int bufferSize = BUFFER_SIZE;
				byte[] buffer = new byte[bufferSize];
				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					bos.write(buffer, 0, read);
				}
				bos.flush();
				bos.close();

				response.close();

				// The whole body is held in memory, with bos growing as chunks arrive.
				return bos.toByteArray();
			} else {
				response.close();
			}
		} catch (Exception e) {
			Tools.closeQuietly(response);
		}

		return null;
	}

	@Deprecated
	public static byte[] getBytesFromFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);

			// The array is sized once from available(); the loop repeats because one read may
			// return fewer bytes than asked, and it stops early at end of stream.
			int bufferSize = fis.available();
			byte[] buffer = new byte[bufferSize];
			int n = 0;
			while (n < bufferSize) {
				int r = fis.read(buffer, n, bufferSize - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			fis.close();

			return buffer;
		} catch (Exception e) {
			return null;
		}
	}

	@Deprecated
	public static byte[] getBytesFromZipFile(File file) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// The constructor reads the gzip header, so a file not in gzip format throws here and
			// the method returns null.
			GZIPInputStream zis = new GZIPInputStream(fis);

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int bufferSize = BUFFER_SIZE;
			byte[] buffer = new byte[bufferSize];
			while (true) {
				int read = zis.read(buffer);
				if (read == -1) {
					break;
				}
				bos.write(buffer, 0, read);
			}
			bos.flush();
			bos.close();
			// buffer is reused to hold the complete decompressed result.
			buffer = bos.toByteArray();
			zis.close();
			fis.close();

			return buffer;
		} catch (Exception e) {
			Tools.closeQuietly(fis);
			return null;
		}
	}

	@Deprecated
	public static String getStringFromFile(File file) {
		byte[] bytes = getBytesFromFile(file);
		if (bytes != null) {
			try {
				// Any failure to read the file reaches here as null bytes, so the caller gets null
				// as well.
				return new String(bytes, "utf-8");
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Deprecated
	public static String getStringFromZipFile(File file) {
		byte[] bytes = getBytesFromZipFile(file);
		if (bytes != null) {
			try {
				// Decoded as UTF-8, the same encoding writeStringToZipFile uses.
				return new String(bytes, "utf-8");
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	@Deprecated
	public static JSONObject parseJSONObject(String url) {
		return parseJSONObject(url, null);
	}

	@Deprecated
	public static JSONObject parseJSONObject(String url, Map<String, String> headers) {
		// OutOfMemoryError is caught as well, so an oversized body yields null; parseJSONArray
		// catches only Exception.
		try {
			long time = System.currentTimeMillis();

			d0_2 request = HttpClient.getInstance().createRequest(url, headers);
			f0_2 response = HttpClient.getInstance().execute(request);
			g0_2 httpEntity = response.e();
			String json = null;
			if (httpEntity != null) {
				json = httpEntity.v();
			}
			response.close();
			if (response.o0() && json != null) {
				return new JSONObject(json);
			}
		} catch (Exception | OutOfMemoryError e) {
		}

		return null;
	}

	@Deprecated
	public static JSONArray parseJSONArray(String url) {
		return parseJSONArray(url, null);
	}

	@Deprecated
	public static JSONArray parseJSONArray(String url, Map<String, String> headers) {
		// Same flow as parseJSONObject; a body holding a JSON object instead of an array throws
		// JSONException and yields null.
		try {
			long time = System.currentTimeMillis();

			d0_2 request = HttpClient.getInstance().createRequest(url, headers);
			f0_2 response = HttpClient.getInstance().execute(request);
			g0_2 httpEntity = response.e();
			String json = null;
			if (httpEntity != null) {
				json = httpEntity.v();
			}
			response.close();
			if (response.o0() && json != null) {
				return new JSONArray(json);
			}
		} catch (Exception e) {
		}

		return null;
	}

	@Deprecated
	public static boolean writeStringToZipFile(String data, File file) {
		try {
			// The text is encoded as UTF-8 before compression; any failure, including a null data
			// argument, returns false.
			byte[] bytes = data.getBytes("UTF-8");
			return writeDataToZipFile(bytes, file);
		} catch (Exception e) {
			return false;
		}
	}

	@Deprecated
	public static boolean writeDataToZipFile(byte[] data, File file) {
		FileOutputStream fos = null;
		try {
			long time = System.currentTimeMillis();

			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			fos = new FileOutputStream(file);
			// Bytes go through the gzip stream in BUFFER_SIZE chunks; a zero-length array still
			// produces a gzip file with no content.
			GZIPOutputStream zos = new GZIPOutputStream(fos);

			int bufferSize = BUFFER_SIZE;
			byte[] buffer = new byte[bufferSize];
			while (true) {
				int read = bis.read(buffer);
				if (read == -1) {
					break;
				}
				zos.write(buffer, 0, read);
			}
			zos.flush();
			// Closing zos writes the gzip trailer and closes fos, so the later fos.close() finds
			// it already closed.
			zos.close();
			fos.close();
			bis.close();

			return true;
		} catch (Exception e) {
			Tools.closeQuietly(fos);
			return false;
		}
	}

}
