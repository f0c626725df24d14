package com.opera.ognsdk.reporting;

import com.opera.ognsdk.OGN;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The pairs that every request to the analytics server carries.
 */
final class QueryParams {

	private QueryParams() {
	}

	/**
	 * Returns a new mutable list, so that each request can add its own pairs before signing.
	 */
	static List<NameValuePair> base(String timestamp) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("AccessToken", SettingsStore.getInstance().getAccessToken()));
		params.add(new BasicNameValuePair("Timestamp", timestamp));
		params.add(new BasicNameValuePair("AppId", OGN.getAppId()));
		params.add(new BasicNameValuePair("Ecid", SettingsStore.getInstance().getEcid()));
		params.add(new BasicNameValuePair("AndroidId", OGN.getAndroidId()));
		params.add(new BasicNameValuePair("MCC", OGN.getMcc()));
		params.add(new BasicNameValuePair("MNC", OGN.getMnc()));
		params.add(new BasicNameValuePair("Msisdn", OGN.getPhoneNumber()));
		return params;
	}
}
