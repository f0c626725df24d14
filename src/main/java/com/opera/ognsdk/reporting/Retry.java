package com.opera.ognsdk.reporting;

import android.util.Log;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.util.RequestSigner;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Asks the server for a new access token, signed as the reports are, and stores it. Whatever
 * happens, OGN.tokenRefreshing ends false, so the threads waiting on it go on.
 */
public final class Retry extends Thread {

	@Override
	public void run() {
		try {
			List<NameValuePair> params = QueryParams.base(String.valueOf(System.currentTimeMillis()));
			String signature = RequestSigner.signParams(OGN.getSecretKey(), params);
			params.add(new BasicNameValuePair("AuthString", signature));
			JSONObject reply = RequestSender.request("/token", URLEncodedUtils.format(params, "utf-8"));
			SettingsStore.getInstance().setAccessToken(reply.getString("AccessToken"));
		} catch (Exception e) {
			Log.e("OGNSDK", "no access token: " + e);
		} finally {
			OGN.tokenRefreshing = false;
		}
	}
}
