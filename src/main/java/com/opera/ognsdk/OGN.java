package com.opera.ognsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.reporting.EventReporter;
import com.opera.ognsdk.reporting.Retry;
import com.opera.ognsdk.reporting.ScoreDbHelper;
import com.opera.ognsdk.reporting.SettingsStore;
import com.opera.ognsdk.util.DeviceInfo;

/**
 * Entry point of the analytics SDK. It keeps the game's context, app id and secret, and the device
 * values that go out with every request.
 */
public final class OGN {

	/**
	 * True while Retry fetches an access token. Senders wait until it turns false.
	 */
	public static volatile boolean tokenRefreshing = false;

	static OGN instance = null;
	private static Context context;
	private static String appId;
	private static String secretKey;
	private static String androidId = "";
	private static String mcc = "";
	private static String mnc = "";
	private static String phoneNumber = "";

	private OGN() {
	}

	/**
	 * The first call keeps the context, app id and secret, points the SDK at the server named by
	 * the manifest meta-data "ogn.baseUrl", reads the device values, opens the queue's database
	 * and, while no access token is stored, starts fetching one. Later calls return the same instance.
	 */
	public static synchronized OGN getInstance(Context ctx, String appId, String secret) {
		if (instance == null) {
			context = ctx.getApplicationContext();
			OGN.appId = appId;
			secretKey = secret;
			String baseUrl = "";
			try {
				Bundle bundle = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
				baseUrl = bundle.getString("ogn.baseUrl", "");
			} catch (Exception e) {
				Log.e("OGNSDK", "no ogn.baseUrl meta-data: " + e);
			}
			SettingsStore.getInstance().setOgnBaseUrl(baseUrl);
			new DeviceInfo();
			// The queue's tables are made here, before report threads could race to make them.
			new ScoreDbHelper(context).getWritableDatabase().close();
			instance = new OGN();
			if (SettingsStore.getInstance().getAccessToken().isEmpty()) {
				tokenRefreshing = true;
				new Retry().start();
			}
		}
		return instance;
	}

	/**
	 * Sends the event off the main thread, once any token refresh is over.
	 */
	public void sendEvent(final Event event) {
		new Thread(new Runnable() {
			public void run() {
				while (tokenRefreshing) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				new EventReporter(event).send(String.valueOf(System.currentTimeMillis()));
			}
		}).start();
	}

	public static Context getContext() {
		return context;
	}

	public static String getSecretKey() {
		return secretKey;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAndroidId() {
		return androidId;
	}

	public static void setAndroidId(String androidId) {
		OGN.androidId = androidId;
	}

	public static String getMcc() {
		return mcc;
	}

	public static void setMcc(String mcc) {
		OGN.mcc = mcc;
	}

	public static String getMnc() {
		return mnc;
	}

	public static void setMnc(String mnc) {
		OGN.mnc = mnc;
	}

	public static String getPhoneNumber() {
		return phoneNumber;
	}

	public static void setPhoneNumber(String phoneNumber) {
		OGN.phoneNumber = phoneNumber;
	}
}
