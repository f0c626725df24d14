/*
 * Keeps two offline queues in the SQLite database "scoreDb": scoresTable for ScoreReporter and
 * eventsTable for EventReporter. The reporters fill them while offline and read them back when
 * online. Callers pass in the database from getWritableDatabase. The insert and delete methods
 * close it themselves, while the read, count and lookup methods leave it open. getScores and
 * getEvents turn rows into ScoreRecord and EventReporter objects. The row-id lookups return the
 * SQLite rowid, or -1 when nothing matches.
 */
package com.opera.ognsdk.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.common.Score;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which create sqlitedb tables
 * 
 */
public class ScoreDbHelper extends SQLiteOpenHelper {

	public ScoreDbHelper(Context context) {
		// Version 1; raising it runs onUpgrade, which drops both tables and loses every queued
		// row.
		super(context, "scoreDb", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// level and levelcleared may be NULL, and score is kept as the text of a Long.
		db.execSQL("CREATE TABLE scoresTable("
				+ "_id INTEGER PRIMARY KEY," + "applabel TEXT," + "score TEXT,"
				+ "level INTEGER," + "levelcleared INTEGER,"
				+ "timestamp TEXT)");

		// getEvents loads timestamp into the reporter's timestamp and the event column into its
		// event and storedEvent.
		db.execSQL("CREATE TABLE eventsTable(" + "_id INTEGER PRIMARY KEY,"
				+ "event TEXT," + "timestamp TEXT)");
	}

	/**
	 * Reads every scoresTable row into a ScoreRecord.
	 */
	public List<ScoreRecord> getScores(SQLiteDatabase db) {
		List<ScoreRecord> scoreList = new ArrayList<ScoreRecord>();

		String selectQuery = "SELECT  * FROM scoresTable";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ScoreRecord score = new ScoreRecord();

				score.setLabel(cursor.getString(cursor
						.getColumnIndexOrThrow("applabel")));
				score.setScore(cursor.getLong(cursor
						.getColumnIndexOrThrow("score")));
				// A NULL level becomes null rather than 0, keeping "not given" apart from level 0.
				score.setLevel(cursor.isNull(cursor.getColumnIndexOrThrow("level")) ? null
						: cursor.getInt(cursor.getColumnIndexOrThrow("level")));

				int levelCleared = cursor.getInt(cursor
						.getColumnIndexOrThrow("levelcleared"));

				// Reverses insertScore: NULL gives null, 1 gives true, and any other value gives
				// false.
				if (cursor.isNull(cursor.getColumnIndexOrThrow("levelcleared"))) {
					score.setLevelCleared(null);
				} else if (levelCleared == 1) {
					score.setLevelCleared(true);
				} else {
					score.setLevelCleared(false);
				}

				score.setTimestamp(cursor.getString(cursor
						.getColumnIndexOrThrow("timestamp")));

				scoreList.add(score);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return scoreList;
	}

	public void deleteScore(SQLiteDatabase db, int rowId) {
		// Because _id is declared INTEGER PRIMARY KEY, SQLite treats rowid as the same column.
		db.delete("scoresTable", "rowid = ?",
				new String[] { String.valueOf(rowId) });
		db.close();
	}

	void insertScore(SQLiteDatabase db, Score score, Integer level,
			Boolean levelCleared, String timeStamp) {

		// Starts at 0 so that a non-null false is stored as 0.
		int levelclr = 0;

		// A false levelCleared is stored as 0, a null one as NULL.
		if (levelCleared != null && levelCleared) {
			levelclr = 1;
		}

		ContentValues cv = new ContentValues();
		cv.put("applabel", score.getLabel());
		// For example, a score of 1500 is stored as "1500", the same text findScoreRowId later
		// compares against.
		cv.put("score", score.getScore().toString());
		cv.put("level", level);
		cv.put("levelcleared", levelCleared == null ? null : levelclr);
		cv.put("timestamp", timeStamp);

		db.insert("scoresTable", null, cv);

		db.close();
	}

	void insertEvent(SQLiteDatabase db, String event, String timeStamp) {
		ContentValues cv = new ContentValues();
		cv.put("event", event);
		cv.put("timestamp", timeStamp);

		db.insert("eventsTable", null, cv);

		db.close();
	}

	public int findScoreRowId(SQLiteDatabase db, String timestamp, String scoreText) {

		int rowId = -1;

		// Matches on both timestamp and score text, and takes only the first row when several
		// match.
		String sqlQuery = "SELECT rowid, * FROM scoresTable WHERE  timestamp = ?"
				+ " AND score = ? limit 1";

		Cursor cursor = db.rawQuery(sqlQuery, new String[] { timestamp, scoreText });

		if (cursor != null && cursor.moveToFirst()) {
			// Column 0 is rowid because it is selected first. The long value is narrowed to int.
			rowId = (int) cursor.getLong(0);
		}
		cursor.close();

		return rowId;
	}

	/**
	 * Parses each row's event text back with Event.valueOf and also keeps the raw text as
	 * storedEvent.
	 */
	public List<EventReporter> getEvents(SQLiteDatabase db) {
		List<EventReporter> eventList = new ArrayList<EventReporter>();

		String selectQuery = "SELECT  * FROM eventsTable";

		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				EventReporter eventReporter = new EventReporter(Event.valueOf(cursor
						.getString(cursor.getColumnIndexOrThrow("event"))));
				Log.i("SqlDatabaseHelper",
						"Event details from Db: "
								+ cursor.getString(cursor
										.getColumnIndexOrThrow("event")));
				Log.i("SqlDatabaseHelper",
						"Event details 1 from Db: "
								+ cursor.getString(cursor
										.getColumnIndexOrThrow("timestamp")));

				eventReporter.setStoredEvent(cursor.getString(cursor
						.getColumnIndexOrThrow("event")));
				// EventReporter.send later uses this timestamp both for the row lookup and for
				// signing the resent query.
				eventReporter.setTimestamp(cursor.getString(cursor
						.getColumnIndexOrThrow("timestamp")));

				eventList.add(eventReporter);

			} while (cursor.moveToNext());
		}
		cursor.close();

		return eventList;
	}

	public void deleteEvent(SQLiteDatabase db, int rowId) {
		db.delete("eventsTable", "rowid = ?",
				new String[] { String.valueOf(rowId) });
		db.close();
	}

	/**
	 * Counts rows by loading them all and reading the cursor size. A result of 0 means the online
	 * send paths skip the queue.
	 */
	public int getScoreCount(SQLiteDatabase db) {
		String selectQuery = "SELECT  * FROM scoresTable";

		Cursor cursor = db.rawQuery(selectQuery, null);
		int scoreCount = cursor.getCount();
		cursor.close();
		return scoreCount;
	}

	/**
	 * The query filters on timestamp alone and returns the rowid of the first matching row, or -1.
	 */
	public int findEventRowId(SQLiteDatabase db, String timestamp, String event) {
		int rowId = -1;

		String sqlQuery = "SELECT rowid, * FROM eventsTable WHERE  timestamp = ?"
				+ " limit 1";

		Cursor cursor = db.rawQuery(sqlQuery, new String[] { timestamp });

		if (cursor != null && cursor.moveToFirst()) {
			rowId = (int) cursor.getLong(0);
		}
		cursor.close();

		return rowId;
	}

	public int getEventCount(SQLiteDatabase db) {
		String selectQuery = "SELECT  * FROM eventsTable";

		Cursor cursor = db.rawQuery(selectQuery, null);
		int eventCount = cursor.getCount();
		cursor.close();
		return eventCount;
	}

	/**
	 * Drops both tables and rebuilds them through onCreate, so queued scores and events do not
	 * survive a version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS scoresTable");
		db.execSQL("DROP TABLE IF EXISTS eventsTable");
		onCreate(db);
	}
}
