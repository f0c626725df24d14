/*
 * Queues posts to the analytics server on one shared worker thread, so requests leave in the order
 * they were submitted and never on the caller's thread. The two send overloads choose the server
 * path and which reporter goes along with the reply. post then runs request, deletes the
 * reporter's queued row when the reply's Status.StatusCode is 0, and hands the reply to the
 * matching callback. Any exception thrown on the way is logged under "OGNSDK", and the row stays
 * in its table.
 */
package com.opera.ognsdk.reporting;

import android.util.Log;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.EventCallback;
import com.opera.ognsdk.callback.ScoreCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts signed queries to the analytics server, one at a time and off the main thread, in the
 * order they are sent. A queued row is deleted once the server accepted it (StatusCode 0); a
 * network error leaves it queued.
 */
final class RequestSender {

	/**
	 * The executor is static and single-threaded and is shared by every RequestSender instance,
	 * which is what keeps requests from different reporters in one sequence.
	 */
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * Only the field that matches the constructor used is set; the other one stays null.
	 */
	private EventCallback<JSONObject> eventCallback;
	private ScoreCallback<JSONObject> scoreCallback;

	RequestSender(EventCallback<JSONObject> callback) {
		this.eventCallback = callback;
	}

	RequestSender(ScoreCallback<JSONObject> callback) {
		this.scoreCallback = callback;
	}

	void send(String query, EventReporter reporter) {
		post("/event", query, reporter.getRowId(), reporter, null);
	}

	void send(String query, ScoreReporter reporter) {
		post("/score", query, reporter.getRowId(), null, reporter);
	}

	private void post(final String path, final String query, final int rowId,
			final EventReporter eventReporter, final ScoreReporter scoreReporter) {
		worker.execute(new Runnable() {
			public void run() {
				try {
					JSONObject reply = request(path, query);
					// A rowId of -1 skips the delete, and because of the short-circuit the reply's
					// Status is then not read at all.
					if (rowId != -1 && reply.getJSONObject("Status").getInt("StatusCode") == 0) {
						ScoreDbHelper helper = new ScoreDbHelper(OGN.getContext());
						if (eventReporter != null) {
							// The table to delete from follows from which reporter was passed, not
							// from the path.
							helper.deleteEvent(helper.getWritableDatabase(), rowId);
						} else {
							helper.deleteScore(helper.getWritableDatabase(), rowId);
						}
					}
					if (eventReporter != null) {
						// handleResponse runs before onResponse, and both run after any delete
						// above.
						eventCallback.handleResponse(reply, eventReporter);
						eventCallback.onResponse(reply);
					} else {
						scoreCallback.handleResponse(reply, scoreReporter);
					}
				} catch (Exception e) {
					Log.e("OGNSDK", path + " not sent: " + e);
				}
			}
		});
	}

	/**
	 * POSTs the form-encoded query to the server's path and returns its JSON reply.
	 */
	static JSONObject request(String path, String query) throws IOException, JSONException {
		URL url = new URL(SettingsStore.getInstance().getOgnBaseUrl() + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			// With the "\\A" delimiter, next() returns the whole body as one token; an empty body
			// makes next() throw NoSuchElementException, which post's catch logs.
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			// disconnect sits in finally so that the connection is released on the error paths
			// too.
			connection.disconnect();
		}
	}
}
