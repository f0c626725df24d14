package com.opera.ognsdk.reporting;

import android.database.sqlite.SQLiteDatabase;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.ScoreCallback;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.util.NetworkUtils;
import com.opera.ognsdk.util.RequestSigner;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reporter which is responsible to send score requests to server 
 * 
 */
public final class ScoreReporter implements ScoreCallback<JSONObject> {
	private Score score = null;
	private Integer level = null;
	private Boolean levelCleared = null;

	private int rowId = -1;

	RequestSender dispatcher;
	
	/**
	 * Create instance of reporter
	 * @param score
	 */
	public ScoreReporter(Score score) {
		this.score = score;
	}
	
	/**
	 * Create instance of reporter
	 * @param score
	 * @param level
	 * @param levelCleared
	 */
	public ScoreReporter(Score score, Integer level, Boolean levelCleared) {
		this.score = score;
		this.level = level;
		this.levelCleared = levelCleared;
	}

	/**
	 * Level and LevelCleared are always present, as empty strings when null, so every score is
	 * signed over the same keys. AuthString is appended after signing, so it is not part of the
	 * signed set.
	 */
	private String buildQuery(Score score, Integer level, Boolean levelCleared,
			String timestamp) {
		List<NameValuePair> params = QueryParams.base(timestamp);
		params.add(new BasicNameValuePair("Score", score.getScore().toString()));
		params.add(new BasicNameValuePair("Label", score.getLabel()));

		String levelText = "";
		if (level != null) {
			levelText = level.toString();
		}

		params.add(new BasicNameValuePair("Level", levelText));

		String levelClearedText = "";
		if (levelCleared != null) {
			levelClearedText = levelCleared.toString();
		}

		params.add(new BasicNameValuePair("LevelCleared", levelClearedText));
		String signature = RequestSigner.signParams(OGN.getSecretKey(), params);
		params.add(new BasicNameValuePair("AuthString", signature));
		return URLEncodedUtils.format(params, "utf-8");
	}

	/**
	 * Get score 
	 * @return Score instance
	 */
	public Score getScore() {
		return score;
	}

	protected void setRowId(int rowId) {
		this.rowId = rowId;
	}
	
	/**
	 * Send score to server	
	 * @param score 
	 * @param scoreReporter 
	 * @param timestamp 
	 */
	public void send(final Score score, ScoreReporter scoreReporter,
			final String timestamp) {
		// Without level details, Level and LevelCleared go out as empty strings.
		this.send(score, null, null, scoreReporter, timestamp);
	}
	
	/**
	 * Send score with level details to server, or store it while offline
	 * @param score
	 * @param level
	 * @param levelCleared
	 * @param scoreReporter
	 * @param timestamp
	 */
	public void send(final Score score, final Integer level,
			final Boolean levelCleared, ScoreReporter scoreReporter,
			final String timestamp) {

		// Queued scores are dispatched before the current one. Queued rows stay in scoresTable
		// here. Only their rowId is attached to the reporter passed with each request.
		if (NetworkUtils.isNetworkAvailable(OGN.getContext())) {

			// An empty token ends the call without sending or storing the score.
			String accessToken = SettingsStore.getInstance().getAccessToken();
			if (accessToken.isEmpty()) {
				return;
			}
			ScoreDbHelper sqlDbHelper = new ScoreDbHelper(OGN.getContext());
			SQLiteDatabase db = sqlDbHelper.getWritableDatabase();

			if (sqlDbHelper.getScoreCount(db) > 0) {

				List<ScoreRecord> scores = sqlDbHelper.getScores(db);

				for (ScoreRecord scoreRecord : scores) {
					ScoreReporter reporter = new ScoreReporter(new Score(scoreRecord.getScore(), scoreRecord.getLabel()), scoreRecord.getLevel(),scoreRecord.getLevelCleared());

					// Matches on both the stored timestamp and the score text, and gives -1 when
					// nothing matches.
					int rowId = sqlDbHelper.findScoreRowId(db,
							scoreRecord.getTimestamp(), scoreRecord.getScore()
									.toString());

					if (rowId != -1) {
						reporter.setRowId(rowId);
					}

					// Each queued score is signed with its own stored timestamp, not with the
					// timestamp of the current call.
					String query = buildQuery(new Score(scoreRecord.getScore(),
							scoreRecord.getLabel()), scoreRecord.getLevel(),
							scoreRecord.getLevelCleared(), scoreRecord
									.getTimestamp());

					this.dispatcher = new RequestSender(this);
					this.dispatcher.send(query, reporter);
				}

				String query = buildQuery(score, level, levelCleared,
						timestamp);

				this.dispatcher = new RequestSender(this);
				this.dispatcher.send(query, scoreReporter);

			} else {

				String query = buildQuery(score, level, levelCleared,
						timestamp);

				this.dispatcher = new RequestSender(this);
				this.dispatcher.send(query, scoreReporter);
			}
			db.close();
		} else {

			// Offline, the timestamp is stored with the score and reused when the row is resent.
			ScoreDbHelper sqlDbHelper = new ScoreDbHelper(OGN.getContext());
			SQLiteDatabase db = sqlDbHelper.getWritableDatabase();
			sqlDbHelper.insertScore(db, score, level, levelCleared, timestamp);
		}

	}

	/**
	 * StatusCodes 1000 and 153 are handled alike. The token is cleared and a refresh is started. A
	 * background thread checks OGN.tokenRefreshing every 3 seconds before resending. All other
	 * codes, including 0, need no action here.
	 */
	@Override
	public void handleResponse(JSONObject response, final ScoreReporter scoreReporter) {
		try {
			JSONObject status = response.getJSONObject("Status");

			int statusCode = status.getInt("StatusCode");

			switch (statusCode) {
			case 1000:
				SettingsStore.getInstance().setAccessToken("");
				OGN.tokenRefreshing = true;
				(new Retry()).start();
				new Thread(new Runnable() {
					public void run() {
						while (OGN.tokenRefreshing) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// The resend uses the current time in milliseconds as its timestamp, so it
						// is signed afresh rather than with the original value.
						scoreReporter.send(scoreReporter.getScore(),scoreReporter.getLevel(), scoreReporter.getLevelCleared(), scoreReporter, String.valueOf(System.currentTimeMillis()));

					}
				}).start();
				break;
			case 153:
				SettingsStore.getInstance().setAccessToken("");
				OGN.tokenRefreshing = true;
				(new Retry()).start();
				new Thread(new Runnable() {
					public void run() {
						while (OGN.tokenRefreshing) {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						scoreReporter.send(scoreReporter.getScore(),scoreReporter.getLevel(), scoreReporter.getLevelCleared(), scoreReporter, String.valueOf(System.currentTimeMillis()));

					}
				}).start();
				break;

			default:
				break;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get Level if it is provided by user otherwise null
	 * @return level
	 */
	public Integer getLevel() {
		return level;
	}
	
	/**
	 * Gets LevelCleared flag if it is provided by user
	 * @return levelCleared flag
	 */
	public Boolean getLevelCleared() {
		return levelCleared;
	}

	protected int getRowId() {
		return this.rowId;
	}

}
