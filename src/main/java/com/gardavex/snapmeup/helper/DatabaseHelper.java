/*
 * Stores the app's alarms, timers, dream entries, one settings row and one purchase row in a
 * single SQLite database, and reads and clears a chronology table. The constructor opens the
 * database through the inner SQLiteOpenHelper. On first open, that helper creates every table,
 * inserts the default settings and purchase rows, and then writes a system tone into the settings
 * row. Every later call uses that one open SQLiteDatabase until shutDown closes it. Writes turn
 * model objects into ContentValues keyed by the column constants, and the fill...FromCursor
 * methods turn a positioned cursor back into a model by looking up columns by name. The single-row
 * tables are updated at _id 0 and read from their first row.
 */
package com.gardavex.snapmeup.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.RingtoneManager;
import android.net.Uri;

import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.model.TimerRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one writable database handle for its whole life. Methods that return a Cursor leave
 * closing it to the caller, while the single-record and list getters close their own cursors.
 */
public class DatabaseHelper {

	private static final String DATABASE_NAME = "snapmeup.db";
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on an existing database, which here
	 * drops and recreates every table, so stored alarms, timers, dreams, chronology, settings and
	 * premium state are all lost.
	 */
	private static final int DATABASE_VERSION = 23;
	private Context mContext;
	/**
	 * Created in the constructor and set to null by shutDown.
	 */
	private MainOpenHelper openHelper;
	/**
	 * Shared by every method below; opened once in the constructor and never reopened.
	 */
	private SQLiteDatabase database;

	// Table Name
	public static final String TABLE_ALARMRECORD = "alarmRecord";
	public static final String TABLE_TIMERRECORD = "timerRecord";
	public static final String TABLE_DREAMRECORD = "dreamRecord";
	public static final String TABLE_SETTING = "setting";
	public static final String TABLE_PURCHASE = "purchase";
	public static final String TABLE_CHRONOLOGY = "chronology";
	// Common column names
	public static final String ID = "_id";
	// AlarmRecord column names
	public static final String ALARMRECORD_COLUMN_ID = "_id";
	public static final String ALARMRECORD_COLUMN_HOUR = "hour";
	public static final String ALARMRECORD_COLUMN_MINUTE = "minute";
	public static final String ALARMRECORD_COLUMN_DAYS = "days";
	public static final String ALARMRECORD_COLUMN_REPEAT_WEEKLY = "repeatWeekly";
	public static final String ALARMRECORD_COLUMN_NAME = "name";
	public static final String ALARMRECORD_COLUMN_TONE = "tone";
	public static final String ALARMRECORD_COLUMN_VOLUME = "volume";
	public static final String ALARMRECORD_COLUMN_SNOOZE_DURATION = "snoozeDuration";
	public static final String ALARMRECORD_COLUMN_THING_REMEMBER = "thingRemember";
	public static final String ALARMRECORD_COLUMN_COLOR = "color";
	public static final String ALARMRECORD_COLUMN_SNOOZED = "snoozed";
	public static final String ALARMRECORD_COLUMN_STATE = "state";
	// TimerRecord column names
	public static final String TIMERRECORD_COLUMN_ID = "_id";
	public static final String TIMERRECORD_COLUMN_REMAINING = "remaining";
	public static final String TIMERRECORD_COLUMN_DURATION = "duration";
	public static final String TIMERRECORD_COLUMN_NAME = "name";
	public static final String TIMERRECORD_COLUMN_VOLUME = "volume";
	public static final String TIMERRECORD_COLUMN_COLOR = "color";
	public static final String TIMERRECORD_COLUMN_STATE = "state";
	// DreamRecord column names
	public static final String DREAMRECORD_COLUMN_ID = "_id";
	public static final String DREAMRECORD_COLUMN_NAME = "name";
	public static final String DREAMRECORD_COLUMN_STORY = "story";
	public static final String DREAMRECORD_COLUMN_COLOR = "color";
	public static final String DREAMRECORD_COLUMN_TIME = "time";
	public static final String DREAMRECORD_COLUMN_IMAGE_PATH = "imagePath";
	public static final String DREAMRECORD_COLUMN_AUDIO_PATH = "audioPath";
	// Chronology column names
	public static final String CHRONOLOGY_COLUMN_ID = "_id";
	public static final String CHRONOLOGY_COLUMN_TIME = "time";
	public static final String CHRONOLOGY_COLUMN_NAME = "name";
	// Setting column names
	public static final String SETTING_COLUMN_ID = "_id";
	public static final String SETTING_COLUMN_PROGRESSIVE_VOLUME = "progressiveVolume";
	public static final String SETTING_COLUMN_VIBRATION = "vibration";
	public static final String SETTING_COLUMN_FAVORITE_TONE = "favoriteTone";
	public static final String SETTING_COLUMN_CAMERA_ORIENTATION = "cameraOrientation";
	public static final String SETTING_COLUMN_FACE_DETECTION = "faceDetection";
	public static final String SETTING_COLUMN_AM_PM = "amPm";
	public static final String SETTING_COLUMN_NOTIFICATION = "notification";
	public static final String SETTING_COLUMN_ALARM_REPEAT = "alarmRepeat";
	public static final String SETTING_COLUMN_AUTO_DREAM = "autoDream";
	public static final String SETTING_COLUMN_ROTATION_CORRECTION = "rotationCorrection";
	// Purchase column names
	public static final String PURCHASE_COLUMN_ID = "_id";
	public static final String PURCHASE_COLUMN_PREMIUM = "premium";
	// Purchase
	public static final int DEFAULT_PURCHASE_ID = 0;
	public static final int DEFAULT_PURCHASE_PREMIUM = 0;
	
	/**
	 * Seeds the purchase table with row _id 0 and premium 0; updatePurchasePremium and
	 * getPurchases both depend on that row existing.
	 */
	private static final String INSERT_DEFAULT_PURCHASE = "INSERT INTO "
			+ TABLE_PURCHASE + "( " + PURCHASE_COLUMN_ID + ", " + PURCHASE_COLUMN_PREMIUM + 
			" ) VALUES(" + DEFAULT_PURCHASE_ID + ", " + DEFAULT_PURCHASE_PREMIUM + " )";
	
	// SettingRecord
	public static final int DEFAULT_SETTING_ID = 0;
	public static final int DEFAULT_SETTING_PROGRESSIVE_VOLUME = 1;
	public static final int DEFAULT_SETTING_VIBRATION = 1;
	/**
	 * The single quotes are part of the value because the constant is pasted straight into
	 * INSERT_DEFAULT_SETTING as an SQL string literal; onCreate then overwrites it with a real
	 * tone URI via insertDefaultTone.
	 */
	public static final String DEFAULT_SETTING_FAVORITE_TONE = "'no_tone'";
	public static final int DEFAULT_SETTING_CAMERA_ORIENTATION = 1;
	public static final int DEFAULT_SETTING_FACE_DETECTION = 1;
	public static final int DEFAULT_SETTING_AM_PM = 0;
	public static final int DEFAULT_SETTING_NOTIFICATION = 1;
	
	/**
	 * Names only eight columns, so alarmRepeat, autoDream and rotationCorrection take DEFAULT 0
	 * from CREATE_TABLE_SETTING. The row gets _id 0, the row every settings update targets.
	 */
	private static final String INSERT_DEFAULT_SETTING = "INSERT INTO "
			+ TABLE_SETTING + "( " + SETTING_COLUMN_ID + ", " + SETTING_COLUMN_PROGRESSIVE_VOLUME + 
			", " + SETTING_COLUMN_VIBRATION + ", " + SETTING_COLUMN_FAVORITE_TONE + ", " + 
			SETTING_COLUMN_CAMERA_ORIENTATION + ", " + SETTING_COLUMN_FACE_DETECTION + ", " + SETTING_COLUMN_AM_PM +
			", " + SETTING_COLUMN_NOTIFICATION + " ) VALUES(" + DEFAULT_SETTING_ID + ", " + DEFAULT_SETTING_PROGRESSIVE_VOLUME + 
			", " + DEFAULT_SETTING_VIBRATION + ", " + DEFAULT_SETTING_FAVORITE_TONE + ", " + DEFAULT_SETTING_CAMERA_ORIENTATION + 
			", " + DEFAULT_SETTING_FACE_DETECTION + ", " + DEFAULT_SETTING_AM_PM + ", " + DEFAULT_SETTING_NOTIFICATION + " )";

	// Table Create Statements
	// alarmRecord table create statement
	private static final String CREATE_TABLE_ALARMRECORD = "CREATE TABLE "
			+ TABLE_ALARMRECORD + "( " + ALARMRECORD_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + ALARMRECORD_COLUMN_HOUR
			+ " INTEGER, " + ALARMRECORD_COLUMN_MINUTE + " INTEGER, "
			+ ALARMRECORD_COLUMN_DAYS + " TEXT, "
			+ ALARMRECORD_COLUMN_REPEAT_WEEKLY + " BOOLEAN, "
			+ ALARMRECORD_COLUMN_NAME + " TEXT, " + ALARMRECORD_COLUMN_TONE
			+ " TEXT, " + ALARMRECORD_COLUMN_VOLUME + " INTEGER, "
			+ ALARMRECORD_COLUMN_SNOOZE_DURATION + " INTEGER, "
			+ ALARMRECORD_COLUMN_THING_REMEMBER + " TEXT, "
			+ ALARMRECORD_COLUMN_COLOR + " TEXT, "
			+ ALARMRECORD_COLUMN_SNOOZED + " BOOLEAN, "
			+ ALARMRECORD_COLUMN_STATE + " BOOLEAN )";

	// timerRecord table create statement
	private static final String CREATE_TABLE_TIMERRECORD = "CREATE TABLE "
			+ TABLE_TIMERRECORD + "( " + TIMERRECORD_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TIMERRECORD_COLUMN_REMAINING + " INTEGER, "
			+ TIMERRECORD_COLUMN_DURATION + " INTEGER, "
			+ TIMERRECORD_COLUMN_NAME + " TEXT, " + TIMERRECORD_COLUMN_VOLUME
			+ " INTEGER, " + TIMERRECORD_COLUMN_COLOR + " TEXT, "
			+ TIMERRECORD_COLUMN_STATE + " INTEGER )";

	// dreamRecord table create statement
	private static final String CREATE_TABLE_DREAMRECORD = "CREATE TABLE "
			+ TABLE_DREAMRECORD + "( " + DREAMRECORD_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + DREAMRECORD_COLUMN_NAME
			+ " TEXT, " + DREAMRECORD_COLUMN_STORY + " TEXT, "
			+ DREAMRECORD_COLUMN_COLOR + " TEXT, " + DREAMRECORD_COLUMN_TIME
			+ " LONG, " + DREAMRECORD_COLUMN_IMAGE_PATH + " TEXT, "
			+ DREAMRECORD_COLUMN_AUDIO_PATH + " TEXT )";

	// chronology table create statement
	private static final String CREATE_TABLE_CHRONOLOGY = "CREATE TABLE "
			+ TABLE_CHRONOLOGY + "( " + CHRONOLOGY_COLUMN_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + CHRONOLOGY_COLUMN_TIME
			+ " LONG, " + CHRONOLOGY_COLUMN_NAME + " TEXT )";

	// setting table create statement
	private static final String CREATE_TABLE_SETTING = "CREATE TABLE "
			+ TABLE_SETTING + "( " + SETTING_COLUMN_ID
			+ " INTEGER PRIMARY KEY, " + SETTING_COLUMN_PROGRESSIVE_VOLUME
			+ " BOOLEAN, " + SETTING_COLUMN_VIBRATION + " BOOLEAN, "
			+ SETTING_COLUMN_FAVORITE_TONE + " TEXT, "
			+ SETTING_COLUMN_CAMERA_ORIENTATION + " BOOLEAN, "
			+ SETTING_COLUMN_FACE_DETECTION + " BOOLEAN, "
			+ SETTING_COLUMN_AM_PM + " BOOLEAN, "
			+ SETTING_COLUMN_NOTIFICATION + " BOOLEAN, "
			// Settings of the older version: repeat and auto-dream off, no rotation correction
			+ SETTING_COLUMN_ALARM_REPEAT + " BOOLEAN DEFAULT 0, "
			+ SETTING_COLUMN_AUTO_DREAM + " BOOLEAN DEFAULT 0, "
			+ SETTING_COLUMN_ROTATION_CORRECTION + " INTEGER DEFAULT 0 )";
	
	// purchase table create statement
	private static final String CREATE_TABLE_PURCHASE = "CREATE TABLE "
			+ TABLE_PURCHASE + "( " + PURCHASE_COLUMN_ID
			+ " INTEGER PRIMARY KEY, "
			+ PURCHASE_COLUMN_PREMIUM + " BOOLEAN )";

	/**
	 * Opening the database writable here runs onCreate on a new file, or onUpgrade after a version
	 * rise, before any other method can run, so the settings and purchase rows are in place when
	 * the getters read them.
	 */
	public DatabaseHelper(Context context) {
		mContext = context;
		openHelper = new MainOpenHelper(context);
		database = openHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper closes the database it opened, so call this last; every other method
	 * keeps using the database field.
	 */
	public void shutDown() {
		openHelper.close();
		openHelper = null;
	}
	
	/**
	 * Takes the first non-null default URI in the order alarm, ringtone, notification and stores
	 * its string as the favorite tone of row _id 0. For example, a device with no alarm default
	 * but a ringtone default gets the ringtone. It only updates, so the default settings row must
	 * already exist, as onCreate ensures by inserting it just before.
	 */
	private void insertDefaultTone(SQLiteDatabase database) {
		Uri defaultTone = null;
		int[] type = { RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE,
			RingtoneManager.TYPE_NOTIFICATION };
		for(int i = 0; i < 3; i++) {
			defaultTone = RingtoneManager.getDefaultUri(type[i]);
			if(defaultTone != null)
				break;
		}
		ContentValues values = new ContentValues();
		values.put(SETTING_COLUMN_FAVORITE_TONE, defaultTone.toString());
		database.update(TABLE_SETTING, values, "" 
				+ SETTING_COLUMN_ID + " = 0", null);
	}
	
	/**
	 * Rebuilds the settings table while keeping the favorite tone. It reads the tone from the
	 * first row, drops and recreates the table, inserts the default row, then writes the tone back
	 * to _id 0. Every other setting returns to its default, and alarmRepeat, autoDream and
	 * rotationCorrection become 0. The settings table must hold a row, because getString reads the
	 * cursor's first row directly.
	 */
	private void dropAndRecreateSetting(SQLiteDatabase database) {
		// We save favoriteTone for next drop/create
		String getToneQuery = "SELECT " + SETTING_COLUMN_FAVORITE_TONE 
				+ " FROM " + TABLE_SETTING;
		Cursor toneCursor = database.rawQuery(getToneQuery, null);
		toneCursor.moveToFirst();
		String oldTone = toneCursor.getString(0);
		
		// Drop and create table
		String DROP_TABLE_SETTING = "DROP TABLE IF EXISTS " + TABLE_SETTING;
		database.execSQL(DROP_TABLE_SETTING);
		database.execSQL(CREATE_TABLE_SETTING);
		
		// The tone update that follows only takes effect because this insert recreates row _id 0.
		database.execSQL(INSERT_DEFAULT_SETTING);
		// Set old tone
		ContentValues values = new ContentValues();
		values.put(SETTING_COLUMN_FAVORITE_TONE, oldTone);
		database.update(TABLE_SETTING, values, "" 
				+ SETTING_COLUMN_ID + " = 0", null);
		
	}

	// AlarmRecord table operation --------------------------------------------

	// Save a row in TABLE_ALARMRECORD
	public void saveAlarmRecord(AlarmRecord myAlarm) {
		// No _id is put, so SQLite assigns the next AUTOINCREMENT id, which getLastAlarm can read
		// back. Booleans are stored as 1 or 0, and the tone Uri is stored as its string form,
		// which fillAlarmFromCursor parses back with Uri.parse.
		ContentValues contentValues = new ContentValues();
		contentValues.put(ALARMRECORD_COLUMN_HOUR, myAlarm.getHour());
		contentValues.put(ALARMRECORD_COLUMN_MINUTE, myAlarm.getMinute());
		contentValues.put(ALARMRECORD_COLUMN_DAYS, myAlarm.getDaysForCursor());
		contentValues.put(ALARMRECORD_COLUMN_REPEAT_WEEKLY,
				myAlarm.getRepeatWeekly());
		contentValues.put(ALARMRECORD_COLUMN_NAME, myAlarm.getName());
		contentValues.put(ALARMRECORD_COLUMN_TONE, myAlarm.getTone()
				.toString());
		contentValues.put(ALARMRECORD_COLUMN_VOLUME, myAlarm.getVolume());
		contentValues.put(ALARMRECORD_COLUMN_SNOOZE_DURATION,
				myAlarm.getSnoozeDuration());
		contentValues.put(ALARMRECORD_COLUMN_THING_REMEMBER,
				myAlarm.getThingForCursor());
		contentValues.put(ALARMRECORD_COLUMN_COLOR, myAlarm.getColor());
		contentValues.put(ALARMRECORD_COLUMN_SNOOZED, myAlarm.getSnoozed());
		contentValues.put(ALARMRECORD_COLUMN_STATE, myAlarm.getState());

		database.insert(TABLE_ALARMRECORD, null, contentValues);
	}

	// Modify a row in TABLE_ALARMRECORD
	public void modifyAlarmRecord(AlarmRecord myAlarm) {
		// Overwrites every column except _id in the row whose _id equals myAlarm.getId(); if no
		// row has that id, nothing changes.
		ContentValues contentValues = new ContentValues();
		contentValues.put(ALARMRECORD_COLUMN_HOUR, myAlarm.getHour());
		contentValues.put(ALARMRECORD_COLUMN_MINUTE, myAlarm.getMinute());
		contentValues.put(ALARMRECORD_COLUMN_DAYS, myAlarm.getDaysForCursor());
		contentValues.put(ALARMRECORD_COLUMN_REPEAT_WEEKLY,
				myAlarm.getRepeatWeekly());
		contentValues.put(ALARMRECORD_COLUMN_NAME, myAlarm.getName());
		contentValues.put(ALARMRECORD_COLUMN_TONE, myAlarm.getTone()
				.toString());
		contentValues.put(ALARMRECORD_COLUMN_VOLUME, myAlarm.getVolume());
		contentValues.put(ALARMRECORD_COLUMN_SNOOZE_DURATION,
				myAlarm.getSnoozeDuration());
		contentValues.put(ALARMRECORD_COLUMN_THING_REMEMBER,
				myAlarm.getThingForCursor());
		contentValues.put(ALARMRECORD_COLUMN_COLOR, myAlarm.getColor());
		contentValues.put(ALARMRECORD_COLUMN_SNOOZED, myAlarm.getSnoozed());
		contentValues.put(ALARMRECORD_COLUMN_STATE, myAlarm.getState());

		database.update(TABLE_ALARMRECORD, contentValues, "" + ALARMRECORD_COLUMN_ID
				+ " = " + myAlarm.getId(), null);
	}

	// Delete a row in TABLE_ALARMRECORD
	public void deleteAlarm(int id) {
		// Deleting an id with no row changes nothing, and AUTOINCREMENT keeps a freed id from
		// being reused by a later alarm.
		database.delete(TABLE_ALARMRECORD, "" + ALARMRECORD_COLUMN_ID + " = "
				+ id, null);
	}

	/**
	 * Changes only the state column. True is stored as 1, which is the value getAlarmOnList and
	 * getAllAlarmOnCursor select on.
	 */
	public void updateAlarmState(int id, boolean value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ALARMRECORD_COLUMN_STATE, value);

		database.update(TABLE_ALARMRECORD, contentValues, "" + ALARMRECORD_COLUMN_ID
				+ " = " + id, null);
	}

	/**
	 * Same pattern as updateAlarmState, but for the snoozed column alone.
	 */
	public void updateAlarmSnoozed(int id, boolean value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(ALARMRECORD_COLUMN_SNOOZED, value);

		database.update(TABLE_ALARMRECORD, contentValues, "" + ALARMRECORD_COLUMN_ID
				+ " = " + id, null);
	}

	// Get an AlarmRecord object from Cursor
	public AlarmRecord fillAlarmFromCursor(Cursor cursor) {
		// The cursor must already sit on a row. Columns are found by name, so any query that
		// returns all alarm columns works, in any column order. Each boolean column maps 0 to
		// false and any other value to true.
		AlarmRecord model = new AlarmRecord();
		model.setId(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_ID)));
		model.setHour(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_HOUR)));
		model.setMinute(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_MINUTE)));
		model.setDaysFromCursor(cursor.getString(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_DAYS)));
		model.setRepeatWeekly(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_REPEAT_WEEKLY)) == 0 ? false
				: true);
		model.setName(cursor.getString(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_NAME)));
		model.setTone(Uri.parse(cursor.getString(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_TONE))));
		model.setVolume(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_VOLUME)));
		model.setSnoozeDuration(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_SNOOZE_DURATION)));
		model.setThingFromCursor(cursor.getString(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_THING_REMEMBER)));
		model.setColor(cursor.getString(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_COLOR)));
		model.setSnoozed(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_SNOOZED)) == 0 ? false
				: true);
		model.setState(cursor.getInt(cursor
				.getColumnIndex(ALARMRECORD_COLUMN_STATE)) == 0 ? false : true);

		return model;
	}

	// Get an AlarmRecord object with id
	public AlarmRecord getAlarmFromId(int id) {
		// The id is an int concatenated into the SQL, so it needs no quoting. Only the first row
		// is read, so a row with this id is expected to exist.
		String query = "SELECT * FROM " + TABLE_ALARMRECORD + " WHERE "
				+ ALARMRECORD_COLUMN_ID + " = " + id;
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		AlarmRecord alarm = fillAlarmFromCursor(cursor);
		cursor.close();
		return alarm;
	}

	// Get the last AlarmRecord object inserted in TABLE_ALARMRECORD
	public AlarmRecord getLastAlarm() {
		// Ordering by _id descending with LIMIT 1 yields the largest id. Because AUTOINCREMENT ids
		// only grow, right after saveAlarmRecord this is the alarm just saved, now carrying its
		// generated id.
		String query = "SELECT * FROM " + TABLE_ALARMRECORD + " ORDER BY "
				+ ALARMRECORD_COLUMN_ID + " DESC LIMIT 1";
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		AlarmRecord lastAlarm = fillAlarmFromCursor(cursor);
		cursor.close();
		return lastAlarm;
	}

	// Get a list of the AlarmRecord objects that are on, or null if there is none
	public List<AlarmRecord> getAlarmOnList() {
		// Returns null rather than an empty list when no alarm has state 1, so callers must check
		// for null. Alarms come out by hour, then minute; for example, 6:45 comes before 7:05,
		// which comes before 7:30.
		String query = "SELECT * FROM " + TABLE_ALARMRECORD + " WHERE "
				+ ALARMRECORD_COLUMN_STATE + " = " + 1 + " ORDER BY "
				+ ALARMRECORD_COLUMN_HOUR + ", " + ALARMRECORD_COLUMN_MINUTE;
		Cursor cursor = database.rawQuery(query, null);
		List<AlarmRecord> alarmList = new ArrayList<AlarmRecord>();
		// moveToNext starts before the first row, visits each row once, and returns false at once
		// on an empty result.
		while (cursor.moveToNext()) {
			alarmList.add(fillAlarmFromCursor(cursor));
		}
		cursor.close();
		if (alarmList.isEmpty())
			alarmList = null;
		return alarmList;
	}

	// Get a cursor with all the alarm records
	public Cursor getAllAlarmCursor() {
		// The caller owns the returned cursor and must close it; rows come in time-of-day order by
		// hour, then minute.
		String query = "SELECT * FROM " + TABLE_ALARMRECORD + " ORDER BY "
				+ ALARMRECORD_COLUMN_HOUR + ", " + ALARMRECORD_COLUMN_MINUTE;
		return database.rawQuery(query, null);
	}

	// Get a cursor with all the alarm (on) records
	public Cursor getAllAlarmOnCursor() {
		// Same filter and order as getAlarmOnList, but returns the open cursor instead of a list,
		// and the caller closes it.
		String query = "SELECT * FROM " + TABLE_ALARMRECORD + " WHERE "
				+ ALARMRECORD_COLUMN_STATE + " = " + 1 + " ORDER BY "
				+ ALARMRECORD_COLUMN_HOUR + ", " + ALARMRECORD_COLUMN_MINUTE;
		return database.rawQuery(query, null);
	}

	// TimerRecord table operation --------------------------------------------

	// Save a row in TABLE_TIMERRECORD
	public void saveTimerRecord(TimerRecord myTimer) {
		// Unlike the alarm state, the timer state is an int, so it holds more than two values,
		// such as the 1 and 3 used by consumeAllPlayingTimer.
		ContentValues contentValues = new ContentValues();
		contentValues.put(TIMERRECORD_COLUMN_REMAINING, myTimer.getRemaining());
		contentValues.put(TIMERRECORD_COLUMN_DURATION, myTimer.getDuration());
		contentValues.put(TIMERRECORD_COLUMN_NAME, myTimer.getName());
		contentValues.put(TIMERRECORD_COLUMN_VOLUME, myTimer.getVolume());
		contentValues.put(TIMERRECORD_COLUMN_COLOR, myTimer.getColor());
		contentValues.put(TIMERRECORD_COLUMN_STATE, myTimer.getState());

		database.insert(TABLE_TIMERRECORD, null, contentValues);
	}

	// Modify a row in TABLE_TIMERRECORD
	public void modifyTimerRecord(TimerRecord myTimer) {
		// Rewrites every stored field of the timer whose _id is myTimer.getId(); the id itself is
		// not changed.
		ContentValues contentValues = new ContentValues();
		contentValues.put(TIMERRECORD_COLUMN_REMAINING, myTimer.getRemaining());
		contentValues.put(TIMERRECORD_COLUMN_DURATION, myTimer.getDuration());
		contentValues.put(TIMERRECORD_COLUMN_NAME, myTimer.getName());
		contentValues.put(TIMERRECORD_COLUMN_VOLUME, myTimer.getVolume());
		contentValues.put(TIMERRECORD_COLUMN_COLOR, myTimer.getColor());
		contentValues.put(TIMERRECORD_COLUMN_STATE, myTimer.getState());

		database.update(TABLE_TIMERRECORD, contentValues, ""
				+ TIMERRECORD_COLUMN_ID + " = " + myTimer.getId(), null);
	}

	// Update the value of the TIMERRECORD_COLUMN_REMAINING of a timer
	public void updateTimerRemaining(int id, int value) {
		// Touches only remaining and leaves the timer's other stored fields as they are.
		ContentValues contentValues = new ContentValues();
		contentValues.put(TIMERRECORD_COLUMN_REMAINING, value);

		database.update(TABLE_TIMERRECORD, contentValues, "" + TIMERRECORD_COLUMN_ID
				+ " = " + id, null);
	}

	// Update the value of the TIMERRECORD_COLUMN_STATE of a timer
	public void updateTimerState(int id, int value) {
		// Stores value as given, with no range check.
		ContentValues contentValues = new ContentValues();
		contentValues.put(TIMERRECORD_COLUMN_STATE, value);

		database.update(TABLE_TIMERRECORD, contentValues, "" + TIMERRECORD_COLUMN_ID
				+ " = " + id, null);
	}

	// Delete a row in TABLE_TIMERRECORD
	public void deleteTimer(int id) {
		database.delete(TABLE_TIMERRECORD, "" + TIMERRECORD_COLUMN_ID + " = "
				+ id, null);
	}
	
	// Every timer in state 1 gets remaining 0 and state 3
	public void consumeAllPlayingTimer() {
		// A single UPDATE changes every matching row at once. For example, two timers in state 1
		// with 40 and 90 remaining both become remaining 0 and state 3, while timers in any other
		// state are untouched.
		ContentValues contentValues = new ContentValues();
		contentValues.put(TIMERRECORD_COLUMN_REMAINING, 0);
		contentValues.put(TIMERRECORD_COLUMN_STATE, 3);

		database.update(TABLE_TIMERRECORD, contentValues, ""
				+ TIMERRECORD_COLUMN_STATE + " = " + 1, null);
	}

	// Get an TimerRecord object from Cursor
	public TimerRecord fillTimerFromCursor(Cursor cursor) {
		// Expects the cursor on a row; unlike the alarm fill, state is copied as the raw int.
		TimerRecord model = new TimerRecord();
		model.setId(cursor.getInt(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_ID)));
		model.setRemaining(cursor.getInt(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_REMAINING)));
		model.setDuration(cursor.getInt(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_DURATION)));
		model.setName(cursor.getString(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_NAME)));
		model.setVolume(cursor.getInt(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_VOLUME)));
		model.setColor(cursor.getString(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_COLOR)));
		model.setState(cursor.getInt(cursor
				.getColumnIndex(TIMERRECORD_COLUMN_STATE)));

		return model;
	}

	// Get an TimerRecord object with id
	public TimerRecord getTimerFromId(int id) {
		String query = "SELECT * FROM " + TABLE_TIMERRECORD + " WHERE "
				+ TIMERRECORD_COLUMN_ID + " = " + id;
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		TimerRecord timer = fillTimerFromCursor(cursor);
		cursor.close();
		return timer;
	}

	// Get a cursor with all the timer records
	public Cursor getAllTimerCursor() {
		// Longest duration first; the caller closes the cursor.
		String query = "SELECT * FROM " + TABLE_TIMERRECORD + " ORDER BY "
				+ TIMERRECORD_COLUMN_DURATION + " DESC";
		return database.rawQuery(query, null);
	}

	// DreamRecord table operation --------------------------------------------

	// Save a row in TABLE_DREAMRECORD
	public void saveDreamRecord(DreamRecord dream) {
		// The audio path goes through toString and comes back through Uri.parse in
		// fillDreamFromCursor, while the image path is already a plain string and is stored as is.
		ContentValues contentValues = new ContentValues();
		contentValues.put(DREAMRECORD_COLUMN_NAME, dream.getName());
		contentValues.put(DREAMRECORD_COLUMN_STORY, dream.getStory());
		contentValues.put(DREAMRECORD_COLUMN_COLOR, dream.getColor());
		contentValues.put(DREAMRECORD_COLUMN_TIME, dream.getTime());
		contentValues.put(DREAMRECORD_COLUMN_IMAGE_PATH, dream.getImagePath());
		contentValues.put(DREAMRECORD_COLUMN_AUDIO_PATH, dream.getAudioPath().toString());

		database.insert(TABLE_DREAMRECORD, null, contentValues);
	}

	// Modify a row in TABLE_DREAMRECORD
	public void modifyDreamRecord(DreamRecord dream) {
		// Rewrites every stored field of the dream whose _id is dream.getId().
		ContentValues contentValues = new ContentValues();
		contentValues.put(DREAMRECORD_COLUMN_NAME, dream.getName());
		contentValues.put(DREAMRECORD_COLUMN_STORY, dream.getStory());
		contentValues.put(DREAMRECORD_COLUMN_COLOR, dream.getColor());
		contentValues.put(DREAMRECORD_COLUMN_TIME, dream.getTime());
		contentValues.put(DREAMRECORD_COLUMN_IMAGE_PATH, dream.getImagePath());
		contentValues.put(DREAMRECORD_COLUMN_AUDIO_PATH, dream.getAudioPath().toString());

		database.update(TABLE_DREAMRECORD, contentValues, ""
				+ DREAMRECORD_COLUMN_ID + " = " + dream.getId(), null);
	}

	public void deleteDream(int id) {
		database.delete(TABLE_DREAMRECORD, "" + DREAMRECORD_COLUMN_ID + " = "
				+ id, null);
	}

	public DreamRecord fillDreamFromCursor(Cursor cursor) {
		// time is read with getLong to match the LONG column, so values beyond the int range keep
		// their full width.
		DreamRecord model = new DreamRecord();
		model.setId(cursor.getInt(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_ID)));
		model.setName(cursor.getString(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_NAME)));
		model.setStory(cursor.getString(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_STORY)));
		model.setColor(cursor.getString(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_COLOR)));
		model.setTime(cursor.getLong(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_TIME)));
		model.setImagePath(cursor.getString(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_IMAGE_PATH)));
		model.setAudioPath(Uri.parse(cursor.getString(cursor
				.getColumnIndex(DREAMRECORD_COLUMN_AUDIO_PATH))));

		return model;
	}

	public DreamRecord getDreamFromId(int id) {
		// Reads only the first row, so a dream with this id is expected to exist.
		String query = "SELECT * FROM " + TABLE_DREAMRECORD + " WHERE "
				+ DREAMRECORD_COLUMN_ID + " = " + id;
		Cursor cursor = database.rawQuery(query, null);
		cursor.moveToFirst();
		DreamRecord dream = fillDreamFromCursor(cursor);
		cursor.close();
		return dream;
	}

	public Cursor getAllDreamCursor() {
		// Largest time first; the caller closes the cursor.
		String query = "SELECT * FROM " + TABLE_DREAMRECORD + " ORDER BY "
				+ DREAMRECORD_COLUMN_TIME + " DESC";
		return database.rawQuery(query, null);
	}

	// One random non-empty dream picture path, or null when no dream has one
	public String getRandomImagePathFromDream() {
		// The != '' test also drops rows with a NULL image path, because a comparison with NULL is
		// never true in SQL. RANDOM() with a limit of 1 then picks one of the remaining rows.
		Cursor cursor = database.query(TABLE_DREAMRECORD, new String[]{DREAMRECORD_COLUMN_IMAGE_PATH},
				DREAMRECORD_COLUMN_IMAGE_PATH + " != ?", new String[]{""}, null, null, "RANDOM()", "1");
		// moveToFirst returns false on an empty result, which is how the null case arises.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}

	// Chronology table operation ---------------------------------------------

	// Get a cursor with all the past alarm rings, newest first
	public Cursor getChronology() {
		// The literal names chronology and time match TABLE_CHRONOLOGY and CHRONOLOGY_COLUMN_TIME;
		// the caller closes the returned cursor.
		String selectQuery = "SELECT * FROM chronology ORDER BY time DESC";
		return database.rawQuery(selectQuery, null);
	}

	public void deleteChronology() {
		// A null where clause deletes every row of the chronology table.
		database.delete(TABLE_CHRONOLOGY, null, null);
	}

	// Setting ---------------------------------------------------------------

	// Update setting
	public void updateSettingBooleanAtColumn(String column, boolean value) {
		// column must name a column of the setting table. The boolean is stored as 1 or 0 in row
		// _id 0, and fillSettingFromCursor turns any nonzero value back into true.
		ContentValues contentValues = new ContentValues();
		contentValues.put(column, value);

		database.update(TABLE_SETTING, contentValues, ""
				+ SETTING_COLUMN_ID + " = 0", null);
	}
	
	public void updateSettingFavoriteTone(String favoriteTone) {
		// The string is stored as given; getSettings later parses it with Uri.parse, so it is
		// expected to be a URI string.
		ContentValues contentValues = new ContentValues();
		contentValues.put(SETTING_COLUMN_FAVORITE_TONE, favoriteTone);

		database.update(TABLE_SETTING, contentValues, ""
				+ SETTING_COLUMN_ID + " = 0", null);
	}

	// get the saved setting
	public SettingData getSettings() {
		// Has no WHERE clause and reads the first row returned, relying on the table holding only
		// row _id 0.
		String query = "SELECT * FROM " + TABLE_SETTING;
		Cursor settingCursor = database.rawQuery(query, null);
		settingCursor.moveToFirst();
		SettingData settings = fillSettingFromCursor(settingCursor);
		settingCursor.close();
		return settings;
	}

	public SettingData fillSettingFromCursor(Cursor cursor) {
		// Columns are read by name. rotationCorrection is the one non-boolean setting and is
		// copied as an int; the other columns map 0 to false and anything else to true.
		SettingData model = new SettingData();

		model.setProgressiveVolume(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_PROGRESSIVE_VOLUME)) == 0 ? false
				: true);
		model.setVibration(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_VIBRATION)) == 0 ? false : true);
		// Turns the tone string written by insertDefaultTone or updateSettingFavoriteTone back
		// into a Uri.
		model.setFavoriteTone(Uri.parse(cursor.getString(cursor
				.getColumnIndex(SETTING_COLUMN_FAVORITE_TONE))));
		model.setCameraOrientation(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_CAMERA_ORIENTATION)) == 0 ? false
				: true);
		model.setFaceDetection(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_FACE_DETECTION)) == 0 ? false
				: true);
		model.setAmPm(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_AM_PM)) == 0 ? false : true);
		model.setNotification(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_NOTIFICATION)) == 0 ? false : true);
		model.setAlarmRepeat(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_ALARM_REPEAT)) == 0 ? false : true);
		model.setAutoDream(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_AUTO_DREAM)) == 0 ? false : true);
		model.setRotationCorrection(cursor.getInt(cursor
				.getColumnIndex(SETTING_COLUMN_ROTATION_CORRECTION)));
		
		return model;
	}
	
	// Purchase ---------------------------------------------------------------
	
	// Update premium
	public void updatePurchasePremium(boolean value) {
		ContentValues contentValues = new ContentValues();
		// Targets row _id 0, seeded by INSERT_DEFAULT_PURCHASE; without that row, the update
		// changes nothing.
		contentValues.put(PURCHASE_COLUMN_PREMIUM, value);

		database.update(TABLE_PURCHASE, contentValues, ""
				+ PURCHASE_COLUMN_ID + " = 0", null);
	}

	// get the saved purchases
	public PurchaseData getPurchases() {
		// Reads the first row, which is the single row seeded when the database was created.
		String query = "SELECT * FROM " + TABLE_PURCHASE;
		Cursor purchaseCursor = database.rawQuery(query, null);
		purchaseCursor.moveToFirst();
		PurchaseData purchases = fillPurchaseFromCursor(purchaseCursor);
		purchaseCursor.close();
		return purchases;
	}

	public PurchaseData fillPurchaseFromCursor(Cursor cursor) {
		// Only the premium column is mapped; the row id is not copied into the model.
		PurchaseData model = new PurchaseData();

		model.setPremium(cursor.getInt(cursor
				.getColumnIndex(PURCHASE_COLUMN_PREMIUM)) == 0 ? false
				: true);
		
		return model;
	}

	// Helper ---------------
	private class MainOpenHelper extends SQLiteOpenHelper {

		/**
		 * SQLiteOpenHelper compares DATABASE_VERSION with the version stored in the file to choose
		 * between onCreate, onUpgrade or neither.
		 */
		public MainOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs when the file has no tables yet. The two INSERTs must follow the CREATE statements,
		 * and insertDefaultTone must come after INSERT_DEFAULT_SETTING, because it updates row _id
		 * 0 and would change nothing if that row were not there yet.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_ALARMRECORD);
			db.execSQL(CREATE_TABLE_TIMERRECORD);
			db.execSQL(CREATE_TABLE_DREAMRECORD);
			db.execSQL(CREATE_TABLE_SETTING);
			db.execSQL(CREATE_TABLE_PURCHASE);
			db.execSQL(CREATE_TABLE_CHRONOLOGY);
			db.execSQL(INSERT_DEFAULT_SETTING);
			db.execSQL(INSERT_DEFAULT_PURCHASE);
			insertDefaultTone(db);
		}

		/**
		 * Ignores oldVersion and newVersion. On every upgrade, all six tables are dropped and
		 * onCreate rebuilds them, leaving the same state as a fresh database: default settings, a
		 * system tone and premium 0.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// on upgrade drop older tables
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMRECORD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIMERRECORD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DREAMRECORD);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHRONOLOGY);

			// create new tables
			onCreate(db);
		}
	}
}
