package com.opera.ognsdk.reporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.opera.ognsdk.OGN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

/**
 * This class stores key value sets in the shared preferences.
 * 
 */
public final class SettingsStore {
	/**
	 * Singleton over the "ogn-sdk" shared preferences. Every write uses commit, so it is finished
	 * before the call returns.
	 */
	private SharedPreferences prefs;
	private String prefsName = "ogn-sdk";
	private String accessTokenKey = "access-token";
	private String adIdKey = "ad-id";
	private String siteIdKey = "site-id";
    private String mccKey = "mcc";
    private String mncKey = "mnc";
	private String msisdnKey = "msisdn";
	private String ognBaseUrlKey = "ogn-baseurl";
	private String ossBaseUrlKey = "oss-baseurl";
	private String opxBaseUrlKey = "opx-baseurl";
	private final String folderName = "/ogn";
	private final String ecidKey = "ecid";

	static SettingsStore instance = null;

	/**
	 * Private constructor for singleton
	 */
	private SettingsStore() {
		prefs = OGN.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * The instance is built on first use, which needs OGN.getContext() to be available at that
	 * moment.
	 */
	public static SettingsStore getInstance() {
		if (instance == null) {
			instance = new SettingsStore();
		}

		return instance;
	}

	/**
	 * Writes to /ogn/ecid on external storage and falls back to preferences when storage is not
	 * mounted. Write errors are only printed.
	 */
	private void saveEcid(String str) {
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File file = new File(Environment.getExternalStorageDirectory()
						+ folderName);
				if (!file.exists()) {
					file.mkdirs();
				}

				FileOutputStream fOut = new FileOutputStream(new File(file,
						ecidKey));
				fOut.write(str.getBytes());
				fOut.close();
			} else {
				saveEcidToPrefs(str);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String generateEcid() {
		SecureRandom rand = new SecureRandom();
		byte[] bytes = new byte[10];
		rand.nextBytes(bytes);

		// With Base64.DEFAULT, ten random bytes encode to 16 Base64 characters plus a line break. The last
		// two characters are "=" padding. The first 10 characters kept here all come from random
		// data.
		return Base64.encodeToString(bytes, Base64.DEFAULT).substring(0, 10);
	}

	private void saveEcidToPrefs(String str) {
		this.setValue("user-ecid", str);
	}

	public void setAccessToken(String accessToken) {
		prefs.edit().putString(accessTokenKey, accessToken).commit();
	}

	public void setValue(String key, String value) {
		try {
			prefs.edit().putString(key, value).commit();
		} catch (Exception e) {
			Log.e("OGNSDK", Log.getStackTraceString(e));
		}
	}

	public String getAccessToken() {
		return prefs.getString(accessTokenKey, "");
	}

	public String getValue(final String key, String defaultValue) {
		String value = defaultValue;
		try {
			value = prefs.getString(key, defaultValue);
		} catch (Exception e) {
			Log.e("OGNSDK", Log.getStackTraceString(e));
		}

		return value;
	}

	/**
	 * An empty string leaves the stored site id unchanged.
	 */
	public void setSiteId(String siteId) {
		if (!siteId.isEmpty()) {
			prefs.edit().putString(siteIdKey, siteId).commit();
		}
	}

	public String getSiteId() {
		return prefs.getString(siteIdKey, "");
	}

	public void setOgnBaseUrl(String baseUrl) {
		if (!baseUrl.isEmpty()) {
			prefs.edit().putString(ognBaseUrlKey, baseUrl).commit();
		}
	}

	public String getOgnBaseUrl() {
		return prefs.getString(ognBaseUrlKey, "");
	}

	public void setOssBaseUrl(String baseUrl) {
		if (!baseUrl.isEmpty() ) {
			prefs.edit().putString(ossBaseUrlKey, baseUrl).commit();
		}
	}

	public String getOpxBaseUrl() {
		return prefs.getString(opxBaseUrlKey, "");
	}
		
	public void setOpxBaseUrl(String baseUrl) {
		if (StringUtils.isNotBlank(baseUrl)) {
			String url = StringUtils.replace(baseUrl, "http://", "https://");
			prefs.edit().putString(opxBaseUrlKey, url).commit();
		}
	}
	

	/**
	 * Reads the first line of /ogn/ecid on external storage or, without mounted storage, the
	 * preference "user-ecid". When that value is missing or blank, a new value is generated and
	 * saved in the same place. On any error the value read so far is returned, possibly "".
	 */
	public String getEcid() {

		String str = "";
		try {

			// GET ECID From External
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				File file = new File(Environment.getExternalStorageDirectory()
						+ folderName, ecidKey);
				if (file.exists()) {
					BufferedReader buf = new BufferedReader(
							new InputStreamReader(new FileInputStream(file)));
					str = buf.readLine();
					buf.close();
				}
			} else {
				str = getValue("user-ecid", "");
			}

			if (StringUtils.isBlank(str)) {
				str = generateEcid();
				saveEcid(str);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return str;
	}
}
