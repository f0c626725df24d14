/*
 * Sends an analytics event to the server as a signed, URL-encoded query through RequestSender, or
 * stores it in eventsTable through ScoreDbHelper when there is no network. When online with stored
 * rows, getEvents rebuilds each row as its own EventReporter, and each one is sent with its stored
 * timestamp before the current event. Server replies come back through handleResponse. Status code
 * 1000 clears the access token, sets OGN.tokenRefreshing, starts Retry, and resends once that flag
 * is cleared.
 */
package com.opera.ognsdk.reporting;

import android.database.sqlite.SQLiteDatabase;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.EventCallback;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.util.NetworkUtils;
import com.opera.ognsdk.util.RequestSigner;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter implements EventCallback<JSONObject> {

	/**
	 * Both buildQuery and the offline branch call toString on it, so a reporter made with the
	 * no-arg constructor must not reach either path.
	 */
	private Event event;
	private String storedEvent = "";
	private String timestamp = "";
	/**
	 * Stays -1 unless findEventRowId located a stored row for this reporter.
	 */
	private int rowId = -1;
	RequestSender dispatcher;

	public EventReporter() {

	}

	public EventReporter(Event event) {
		this.event = event;
	}

	/**
	 * Adds the Event pair, signs the list built so far with the secret key, then appends
	 * AuthString last so the signature never covers itself.
	 */
	private String buildQuery(String timestamp) {
		List<NameValuePair> params = QueryParams.base(timestamp);
		params.add(new BasicNameValuePair("Event", event.toString()));
		String signature = RequestSigner.signParams(OGN.getSecretKey(), params);
		params.add(new BasicNameValuePair("AuthString", signature));
		return URLEncodedUtils.format(params, "utf-8");
	}

	protected String getStoredEvent() {
		return storedEvent;
	}

	protected void setRowId(int rowId) {
		this.rowId = rowId;
	}

	/**
	 * With no access token nothing is sent or stored. Offline, the event goes to eventsTable with
	 * its timestamp. Online, queued rows are dispatched first, then this event.
	 */
	public void send(final String timestamp) {
		// Kept so that a retry from handleResponse resends the event with the same timestamp.
		this.timestamp = timestamp;
		// The network check comes before the token check, so offline events are stored even when
		// no access token exists.
		if (NetworkUtils.isNetworkAvailable(OGN.getContext())) {

			String accessToken = SettingsStore.getInstance().getAccessToken();
			if (accessToken.isEmpty()) {
				return;
			}
			ScoreDbHelper sqlDbHelper = new ScoreDbHelper(OGN.getContext());
			SQLiteDatabase db = sqlDbHelper.getWritableDatabase();

			if (sqlDbHelper.getEventCount(db) > 0) {

				List<EventReporter> events = sqlDbHelper.getEvents(db);

				for (EventReporter eventRecord : events) {
					// For a record from getEvents, the timestamp and stored text come from the
					// same row.
					int rowId = sqlDbHelper.findEventRowId(db,
							eventRecord.getTimestamp(),
							eventRecord.getStoredEvent());

					if (rowId != -1) {
						eventRecord.setRowId(rowId);
					}

					// Each record is its own sender and callback, so its reply reaches
					// handleResponse with that record.
					dispatcher = new RequestSender(eventRecord);
					dispatcher.send(eventRecord.buildQuery(eventRecord.getTimestamp()), eventRecord);
				}

				// Queued rows are dispatched before the current event.
				dispatcher = new RequestSender(this);
				dispatcher.send(this.buildQuery(timestamp), this);

			} else {
				// send event directly
				dispatcher = new RequestSender(this);
				dispatcher.send(this.buildQuery(timestamp), this);
			}
			// Only the online path closes here; on the offline path insertEvent closes the
			// database.
			db.close();

		} else {

			ScoreDbHelper sqlDbHelper = new ScoreDbHelper(OGN.getContext());
			SQLiteDatabase db = sqlDbHelper.getWritableDatabase();

			sqlDbHelper.insertEvent(db, event.toString(), timestamp);
		}

	}

	@Override
	public void onResponse(JSONObject response) {

	}

	@Override
	public void handleResponse(JSONObject response,
			final EventReporter eventReporter) {
		try {
			JSONObject status = response.getJSONObject("Status");

			int statusCode = status.getInt("StatusCode");

			// Any non-zero code other than 1000 is ignored, as is a reply without a Status object,
			// whose JSONException is only printed.
			if (statusCode != 0) {
				if (statusCode == 1000) {
					SettingsStore.getInstance().setAccessToken("");
					OGN.tokenRefreshing = true;
					(new Retry()).start();
					// Polls OGN.tokenRefreshing every 3 seconds on a separate thread, so the
					// response callback itself does not block.
					new Thread(new Runnable() {
						public void run() {
							while (OGN.tokenRefreshing) {
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

							// Calls send again, which repeats the network and token checks and
							// flushes any queued rows first.
							eventReporter.send(eventReporter.getTimestamp());

						}
					}).start();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	protected String getTimestamp() {
		return timestamp;
	}

	protected void setStoredEvent(String storedEvent) {
		this.storedEvent = storedEvent;
	}

	protected int getRowId() {
		return rowId;
	}

	protected void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
