/*
 * Keeps the remote app-version rules and builds the signed token sent with this app's requests.
 * applyRemoteConfig refreshes a JSON rule list into the private "cnc" SharedPreferences when the
 * app was upgraded or the cached copy is over eight hours old, then matches the rules against the
 * package code and stores an update-prompt frequency and terms texts. shouldShowUpdatePrompt and
 * getTermsSettings only read those keys, so they return something only after applyRemoteConfig has
 * written them. buildAuthHeaders authenticates requests with a short-lived HS256 JWT carrying
 * device and user identifiers.
 */
package cz.dornetix.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cz.dornetix.login.CNCLogin;
import cz.dornetix.login.CNCUser;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

public class CNCData {
	
	/**
	 * The string becomes an HMAC key through its UTF-8 bytes, so it must stay at least 32 bytes
	 * long for HS256; a shorter key makes buildJwt catch the error and return an empty token.
	 */
	public static String getSigningSecret() { // Use to create a signature for data exchange.
		return     new String(new char[] {
				'Y', 'O', 'U', 'R', '_', 'J', 'W', 'T', '_', 'S', 'I', 'G', 'N', 'I', 'N', 'G', //16
				'_', 'S', 'E', 'C', 'R', 'E', 'T', '_', '3', '2', '_', 'B', 'Y', 'T', 'E', 'S'}); //16
	}
	
	
	
	
	
	/**
	 * Cycles a counter in cnc_udt_c from 0 to period-1 and answers true only when it was 0; with
	 * period 3, successive calls give true, false, false, true. An absent or zero period means no
	 * prompt.
	 */
	public static boolean shouldShowUpdatePrompt(Context context) { // Returns true only once for each shared preferences (updatePeriod)
		SharedPreferences pref = context.getSharedPreferences("cnc", Context.MODE_PRIVATE);
		int udtPeriod = pref.getInt("cnc_udt_f", 0);
		if(udtPeriod > 0) {
			int udtCount = pref.getInt("cnc_udt_c", 0);
			boolean shouldShow = (udtCount == 0);
			udtCount++;
			if(udtCount >= udtPeriod) udtCount = 0;
			pref.edit().putInt("cnc_udt_c", udtCount).apply();
			return shouldShow;
		}
		return false;
	}
	
	
	
	
	public static String createAuthToken(CNCUser user, String signingSecret, Context context) { // Creates JWT.
		String packageName = context.getApplicationContext().getPackageName();
		return buildJwt(user, signingSecret, packageName, context);
	}
	
	
	/**
	 * The payload holds issuer, issue and expiry times in whole seconds, the device id, and the
	 * user's id and email when a user is given; any failure yields an empty string instead of an
	 * exception.
	 */
	public static String buildJwt(CNCUser user, String signingSecret, String packageName, Context context) {
		try {
			final long iat = System.currentTimeMillis();
			// Tokens live 30 seconds; e.g. iat 1000000 ms gives exp 1030000 ms, written as 1000
			// and 1030 seconds.
			final long exp = iat + 30000L;
			
			final JSONObject claims = new JSONObject();
			claims.put("iss", packageName);
			claims.put("iat", iat / 1000L);
			claims.put("exp", exp / 1000L);
			claims.put("did", Tools.getDeviceId(context));
			if(user != null) {
				claims.put("sid", user.getId());
				claims.put("eml", user.getEmail());
			}
			final SecretKey key = Keys.hmacShaKeyFor(signingSecret.getBytes(StandardCharsets.UTF_8));
			
			return Jwts.builder()
					.content(claims.toString())
					.signWith(key, Jwts.SIG.HS256)
					.compact();
		}
		catch (Exception e) {
			return "";
		}
	}
	
	
	
	
	public static DataResponse deleteUserAccount(CNCUser user, Context context) {
		final String URL = "https://www.news-portal.example/userdelete/";
		return DataUtil.createDownloadTask(URL)
				.withHeaders(buildAuthHeaders(user, context))
				.fetchJsonObject();
	}
	
	
	
	
	
	/**
	 * Entries come in a fixed order: title, text, button, url. Each entry is null when unset,
	 * because applyRemoteConfig stores empty values as null and clears these keys when the rules
	 * change.
	 */
	public static String[] getTermsSettings(Context context) {
		SharedPreferences pref = context.getSharedPreferences("cnc", Context.MODE_PRIVATE);
		final String title = pref.getString("cnc_ter_t", null);
		final String text = pref.getString("cnc_ter_x", null);
		final String button = pref.getString("cnc_ter_b", null);
		final String url = pref.getString("cnc_ter_u", null);
		return new String[] {title, text, button, url};
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Runs in two phases: it refreshes the cached rule JSON in cnc_ver when needed, then on every
	 * call evaluates the cached rules against packageCode, even without a connection. It returns
	 * the value of the last matching key that is not -1, or 0 on no match or error, and also saves
	 * that value in cnc_ver_s.
	 */
	public static int applyRemoteConfig(String appName, int packageCode, Context context) {
		int apply = 0;
		SharedPreferences pref = null;
		String oldVer = null;
		try {
			pref = context.getSharedPreferences("cnc", Context.MODE_PRIVATE);
			int oldPackageCode = pref.getInt("cnc_ver_v", 0);
			long oldTim = pref.getLong("cnc_ver_tim", 0L);
			// For example, a stored code of 41 and a packageCode of 42 force a fetch at once.
			boolean update = (packageCode > oldPackageCode || System.currentTimeMillis() - oldTim > (8L*60L*60L*1000L));
			int connection = Tools.getConnectionQuality(context);
			if(update && connection >= 3) { // Good connection.
				final String URL = "https://img.news-portal.example/static/data/sport/app-branding/_ver2.json";
				DataResponse dr = DataUtil.createDownloadTask(URL).fetchJsonObject();
				JSONObject obj = dr.getDataObject();
				if(obj != null) {
					JSONObject androidConfig = obj.getJSONObject("And");
					JSONArray versionRules = androidConfig.optJSONArray(appName);
					// If the appName entry is a string, it names another key whose array holds the
					// rules. A missing entry makes optString return appName itself, so the result
					// is null again.
					if(versionRules == null) versionRules = androidConfig.optJSONArray(androidConfig.optString(appName, appName));
					
					if(versionRules != null) {
						try {oldVer = pref.getString("cnc_ver", null);} catch (Exception e) {}
						
						String newVer = versionRules.toString();
						SharedPreferences.Editor edit = pref.edit();
						edit.putString("cnc_ver", newVer);
						if(!newVer.equals(oldVer)) { // New update - reset the other keys.
							edit.remove("cnc_ter_t");
							edit.remove("cnc_ter_x");
							edit.remove("cnc_ter_b");
							edit.remove("cnc_ter_u");
							edit.remove("cnc_udt_f");
							edit.remove("cnc_udt_c");
						}
						// The timestamp only moves when rules for this app were found, so a
						// response without them is retried on the next call.
						edit.putLong("cnc_ver_tim", System.currentTimeMillis());
						edit.apply();
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception here, such as a response without the And object, skips evaluation and
			// stores nothing.
			return 0;
		}
		
		
		
		
		
		try {
			String newVer = pref.getString("cnc_ver", null);
			JSONArray versionRules = new JSONArray(newVer);
			for(int i=0; i<versionRules.length(); ++i) {
				JSONObject obj = versionRules.getJSONObject(i);
				Iterator<String> it = obj.keys();
				
				while(it.hasNext()) {
					String condition = null;
					try {condition = it.next();} catch (Exception e) {}
					if(condition == null) continue;

					boolean found = false;
					try {
						// The ">=" and "<=" prefixes must be tested before ">" and "<": otherwise
						// ">=5" would take the ">" branch, Integer.decode("=5") would throw, and
						// the key would be skipped. Keys such as freq or title match no branch and
						// stay not found.
						if(condition.startsWith(">=")) {
							found = (packageCode >= Integer.decode(condition.replace(">=", "")).intValue());
						}
						else if(condition.startsWith("<=")) {
							found = (packageCode <= Integer.decode(condition.replace("<=", "")).intValue());
						}
						else if(condition.startsWith(">")) {
							found = (packageCode > Integer.decode(condition.replace(">", "")).intValue());
						}
						else if(condition.startsWith("<")) {
							found = (packageCode < Integer.decode(condition.replace("<", "")).intValue());
						}
						else if(condition.startsWith("=")) {
							found = (packageCode == Integer.decode(condition.replace("=", "")).intValue());
						}
					}
					catch (Exception e) {
						continue; // Skip keys with an invalid version number.
					}
					
					if(found) {
						int valueUDT = obj.optInt(condition);
						
						if(valueUDT == 1) { // Prompt the user to update the app by creating an update key in preferences.
							int udtPeriod = obj.optInt("freq", 1); // Default = 1.
							SharedPreferences.Editor edit = pref.edit();
							edit.putInt("cnc_udt_f", udtPeriod);
							edit.apply();
						}
						else if(valueUDT == 3) { // Show terms and conditions on start.
							final String title = obj.optString("title");
							final String text = obj.optString("text");
							final String button = obj.optString("button");
							final String url = obj.optString("url");
							SharedPreferences.Editor edit = pref.edit();
							// putString with null removes the key, so an empty field reads back as
							// null in getTermsSettings.
							edit.putString("cnc_ter_t", TextUtils.isEmpty(title) ? null : title);
							edit.putString("cnc_ter_x", TextUtils.isEmpty(text) ? null : text);
							edit.putString("cnc_ter_b", TextUtils.isEmpty(button) ? null : button);
							edit.putString("cnc_ter_u", TextUtils.isEmpty(url) ? null : url);
							edit.apply();
						}
						
						// Across rules, later matches overwrite earlier ones. For example,
						// [{">=40":1,"freq":3},{"<50":3}] with packageCode 45 stores period 3,
						// then the terms, and returns 3.
						if(valueUDT != -1) apply = valueUDT;
					}
				}
			}
			
			SharedPreferences.Editor edit = pref.edit();
			// Storing the code means the fetch check above waits for a higher code or the
			// eight-hour timeout.
			edit.putInt("cnc_ver_v", packageCode);
			edit.putInt("cnc_ver_s", apply);
			edit.apply();
			return apply;
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	
	
	
	
	
	
	
	public static Map<String, String> getAuthHeaders(Context context) {
		CNCUser user = CNCLogin.getCurrentUser();
		return buildAuthHeaders(user, context);
	}
	
	
	/**
	 * A new token is built on every call because each one expires after 30 s. If signing fails,
	 * the header is still sent with an empty value.
	 */
	public static Map<String, String> buildAuthHeaders(CNCUser user, Context context) {
		Map<String, String> authHeaders = new HashMap<>();
		String signingSecret = getSigningSecret(); // Secret used to create a signature for data exchange.
		String authToken = createAuthToken(user, signingSecret, context);
		authHeaders.put("CNC-Auth-Token", authToken);
		return authHeaders;
	}
}
