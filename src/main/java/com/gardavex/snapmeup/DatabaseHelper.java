/*
 * Stores alarms, an alarm history and app settings in one SQLite database with three tables: alarm
 * records, a chronology of past alarms, and a single settings row. The constructor opens a
 * writable database through the inner open helper. That helper creates the tables and the default
 * settings row on first use, and drops and recreates everything when the version rises. Alarms
 * travel as AlarmRecord objects: save and modify flatten them into ContentValues, and
 * fillAlarmFromCursor rebuilds them from a positioned cursor. Booleans are stored as 0/1 and read
 * back as "non-zero means true". Several queries return open cursors that the caller must position
 * and close.
 */
package com.gardavex.snapmeup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
    
	/**
	 * Kept only to open the database in the constructor; every query and update below goes through
	 * database.
	 */
	private MainOpenHelper openHelper;
	/**
	 * Opened once in the constructor and shared by all methods; this class never closes it.
	 */
	private SQLiteDatabase database;

	/**
	 * Primary key of the single settings row; every updateSetting method targets this id.
	 */
	public static final int DEFAULT_SETTING_ID = 0;
	public static final int DEFAULT_SETTING_ALARM_VOLUME = 100;
	public static final int DEFAULT_SETTING_PROGRESSIVE_VOLUME = 1;
	public static final int DEFAULT_SETTING_NOTIFICATION_ENABLED = 1;
	/**
	 * Spliced unquoted into INSERT_DEFAULT_SETTING, so the SQL gets a bare literal that the TEXT
	 * column stores as text.
	 */
	public static final String DEFAULT_SETTING_FAVORITE_TONE = "0";
	/**
	 * Integer defaults for BOOLEAN columns: 1 reads back as true and 0 as false in
	 * fillSettingFromCursor.
	 */
	public static final int DEFAULT_SETTING_CAMERA_ORIENTATION = 1;
	public static final int DEFAULT_SETTING_FACE_DETECTION = 1;
	public static final int DEFAULT_SETTING_ALARM_REPEAT = 0;
	public static final int DEFAULT_SETTING_TUTORIAL = 0;

	/**
	 * Column names are shared by the CREATE statements, ContentValues keys and cursor lookups, so
	 * renaming one changes the schema and needs a version bump.
	 */
	public static final String ALARMRECORD_COLUMN_ID = "_id";
	public static final String ALARMRECORD_COLUMN_HOUR = "hour";
	public static final String ALARMRECORD_COLUMN_MINUTE = "minute";
	public static final String ALARMRECORD_COLUMN_NAME = "name";
	public static final String ALARMRECORD_COLUMN_TONE = "tone";
	public static final String ALARMRECORD_COLUMN_SUNDAY = "sunday";
	public static final String ALARMRECORD_COLUMN_MONDAY = "monday";
	public static final String ALARMRECORD_COLUMN_TUESDAY = "tuesday";
	public static final String ALARMRECORD_COLUMN_WEDNESDAY = "wednesday";
	public static final String ALARMRECORD_COLUMN_THURSDAY = "thursday";
	public static final String ALARMRECORD_COLUMN_FRIDAY = "friday";
	public static final String ALARMRECORD_COLUMN_SATURDAY = "saturday";
	public static final String ALARMRECORD_COLUMN_STATE = "state";
	public static final String ALARMRECORD_COLUMN_WAKE_METHOD = "wake_method";
	public static final String ALARMRECORD_COLUMN_IS_NAP = "is_nap";
	public static final String ALARMRECORD_COLUMN_NAP_DURATION = "nap_duration";
	public static final String ALARMRECORD_COLUMN_COLOR = "color";

	public static final String SETTING_COLUMN_ID = "_id";
	public static final String SETTING_COLUMN_ALARM_VOLUME = "alarm_volume";
	public static final String SETTING_COLUMN_PROGRESSIVE_VOLUME = "progressive_volume";
	public static final String SETTING_COLUMN_NOTIFICATION_ENABLED = "notification_enabled";
	public static final String SETTING_COLUMN_FAVORITE_TONE = "favorite_tone";
	public static final String SETTING_COLUMN_CAMERA_ORIENTATION = "camera_orientation";
	public static final String SETTING_COLUMN_FACE_DETECTION = "face_detection";
	public static final String SETTING_COLUMN_ALARM_REPEAT = "alarm_repeat";
	public static final String SETTING_COLUMN_TUTORIAL = "tutorial";

	/**
	 * Chronology columns; time is ordered descending in getChronology.
	 */
	public static final String CHRONOLOGY_COLUMN_TIME = "time";
	
	public static final String CHRONOLOGY_COLUMN_ID = "_id";
	public static final String CHRONOLOGY_COLUMN_NAME = "name";
	
	/**
	 * The first getWritableDatabase call triggers onCreate or onUpgrade, so constructing this
	 * class can create or wipe the tables.
	 */
	public DatabaseHelper (Context context){
		openHelper = new MainOpenHelper(context);
		database = openHelper.getWritableDatabase();
	}
	
	/**
	 * Reads the cursor's current row without moving or closing it, so the caller must position the
	 * cursor first. Each flag column maps non-zero to true, for example state 1 becomes true.
	 */
	public AlarmRecord fillAlarmFromCursor(Cursor cursor) {
    	
		AlarmRecord model = new AlarmRecord();
		model.setId(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_ID)));
		model.setHour(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_HOUR)));
		model.setMinute(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_MINUTE)));
		model.setName(cursor.getString(cursor.getColumnIndex(ALARMRECORD_COLUMN_NAME)));
		// Tone is saved as the Uri's string form and parsed back here.
		model.setTone(Uri.parse(cursor.getString(cursor.getColumnIndex(ALARMRECORD_COLUMN_TONE))));
		model.setSunday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_SUNDAY)) == 0 ? false:true);
		model.setMonday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_MONDAY)) == 0 ? false:true);
		model.setTuesday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_TUESDAY)) == 0 ? false:true);
		model.setWednesday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_WEDNESDAY)) == 0 ? false:true);
		model.setThursday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_THURSDAY)) == 0 ? false:true);
		model.setFriday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_FRIDAY)) == 0 ? false:true);
		model.setSaturday(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_SATURDAY)) == 0 ? false:true);
		// The day flags are also stored by index, with 0 for Sunday through 6 for Saturday; save
		// and modify read getDayAt in this same order.
		model.setDayAt(0, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_SUNDAY)) == 0 ? false:true);
		model.setDayAt(1, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_MONDAY)) == 0 ? false:true);
		model.setDayAt(2, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_TUESDAY)) == 0 ? false:true);
		model.setDayAt(3, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_WEDNESDAY)) == 0 ? false:true);
		model.setDayAt(4, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_THURSDAY)) == 0 ? false:true);
		model.setDayAt(5, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_FRIDAY)) == 0 ? false:true);
		model.setDayAt(6, cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_SATURDAY)) == 0 ? false:true);
		model.setState(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_STATE)) == 0 ? false:true);
		model.setWakeMethod(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_WAKE_METHOD)));
		model.setIsNap(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_IS_NAP)) == 0 ? false:true);
		model.setNapDuration(cursor.getInt(cursor.getColumnIndex(ALARMRECORD_COLUMN_NAP_DURATION)));
		model.setColor(cursor.getString(cursor.getColumnIndex(ALARMRECORD_COLUMN_COLOR)));
		
		return model;
    }
	
	/**
	 * Inserts a new row without an id, so AUTOINCREMENT assigns one; getLastAlarm can then fetch
	 * it as the highest id. getTone() must be non-null.
	 */
	public void saveAlarmRecord(AlarmRecord myAlarm){
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ALARMRECORD_COLUMN_HOUR, myAlarm.getHour());
		contentValues.put(ALARMRECORD_COLUMN_MINUTE, myAlarm.getMinute());
		contentValues.put(ALARMRECORD_COLUMN_NAME, myAlarm.getName());
		contentValues.put(ALARMRECORD_COLUMN_TONE, myAlarm.getTone().toString());
		// Index 0 goes to the Sunday column, matching the setDayAt mapping in fillAlarmFromCursor.
		contentValues.put(ALARMRECORD_COLUMN_SUNDAY, myAlarm.getDayAt(0));
		contentValues.put(ALARMRECORD_COLUMN_MONDAY, myAlarm.getDayAt(1));
		contentValues.put(ALARMRECORD_COLUMN_TUESDAY, myAlarm.getDayAt(2));
		contentValues.put(ALARMRECORD_COLUMN_WEDNESDAY, myAlarm.getDayAt(3));
		contentValues.put(ALARMRECORD_COLUMN_THURSDAY, myAlarm.getDayAt(4));
		contentValues.put(ALARMRECORD_COLUMN_FRIDAY, myAlarm.getDayAt(5));
		contentValues.put(ALARMRECORD_COLUMN_SATURDAY, myAlarm.getDayAt(6));
		contentValues.put(ALARMRECORD_COLUMN_STATE, myAlarm.getState());
		contentValues.put(ALARMRECORD_COLUMN_WAKE_METHOD, myAlarm.getWakeMethod());
		contentValues.put(ALARMRECORD_COLUMN_IS_NAP, myAlarm.getIsNap());
		contentValues.put(ALARMRECORD_COLUMN_NAP_DURATION, myAlarm.getNapDuration());
		contentValues.put(ALARMRECORD_COLUMN_COLOR, myAlarm.getColor());
		
		database.insert(TABLE_ALARMRECORD, null, contentValues);
		
	}
	
	/**
	 * Rewrites every column except the id on the row whose _id equals myAlarm.getId(). If no row
	 * matches, nothing changes and no error is raised.
	 */
	public void modifyAlarmRecord(AlarmRecord myAlarm){
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ALARMRECORD_COLUMN_HOUR, myAlarm.getHour());
		contentValues.put(ALARMRECORD_COLUMN_MINUTE, myAlarm.getMinute());
		contentValues.put(ALARMRECORD_COLUMN_NAME, myAlarm.getName());
		contentValues.put(ALARMRECORD_COLUMN_TONE, myAlarm.getTone().toString());
		contentValues.put(ALARMRECORD_COLUMN_SUNDAY, myAlarm.getDayAt(0));
		contentValues.put(ALARMRECORD_COLUMN_MONDAY, myAlarm.getDayAt(1));
		contentValues.put(ALARMRECORD_COLUMN_TUESDAY, myAlarm.getDayAt(2));
		contentValues.put(ALARMRECORD_COLUMN_WEDNESDAY, myAlarm.getDayAt(3));
		contentValues.put(ALARMRECORD_COLUMN_THURSDAY, myAlarm.getDayAt(4));
		contentValues.put(ALARMRECORD_COLUMN_FRIDAY, myAlarm.getDayAt(5));
		contentValues.put(ALARMRECORD_COLUMN_SATURDAY, myAlarm.getDayAt(6));
		contentValues.put(ALARMRECORD_COLUMN_STATE, myAlarm.getState());
		contentValues.put(ALARMRECORD_COLUMN_WAKE_METHOD, myAlarm.getWakeMethod());
		contentValues.put(ALARMRECORD_COLUMN_IS_NAP, myAlarm.getIsNap());
		contentValues.put(ALARMRECORD_COLUMN_NAP_DURATION, myAlarm.getNapDuration());
		contentValues.put(ALARMRECORD_COLUMN_COLOR, myAlarm.getColor());
		
		// The id is an int concatenated into the where clause, so no selection arguments are
		// needed.
		database.update(TABLE_ALARMRECORD, contentValues, ALARMRECORD_COLUMN_ID + " = " + myAlarm.getId(), null);
		
	}
	
	/**
	 * Removing an id that does not exist deletes zero rows silently.
	 */
	public void deleteAlarm(int id){
		database.delete(TABLE_ALARMRECORD, ALARMRECORD_COLUMN_ID + " = " + id, null);
	}
	
	/**
	 * Updates only the state column and leaves the schedule, tone and other fields untouched.
	 */
	public void changeAlarmState(int id, boolean value){
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ALARMRECORD_COLUMN_STATE, value);
		
		database.update(TABLE_ALARMRECORD, contentValues, ALARMRECORD_COLUMN_ID + " = " + id, null);
		
	}
	
	/**
	 * Returns only non-nap rows, sorted by hour then minute. The cursor sits before the first row
	 * and the caller must close it.
	 */
	public Cursor getAllAlarm(){
		String selectQuery = "SELECT * FROM alarmrecord WHERE is_nap = 0 ORDER BY hour, minute";
	
		return database.rawQuery(selectQuery, null);	
	}
	
	/**
	 * Same ordering as getAllAlarm, restricted to rows flagged as naps.
	 */
	public Cursor getAllNap(){
		String selectQuery = "SELECT * FROM alarmrecord WHERE is_nap = 1 ORDER BY hour, minute";
	
		return database.rawQuery(selectQuery, null);	
	}
	
	/**
	 * Moves to the first row before returning; if no row has this id, the cursor is empty. Callers
	 * check that and close it.
	 */
	public Cursor getAlarmFromId(int id){
		
		String selectQuery = "SELECT * FROM alarmrecord WHERE _id = " + id;
		
		Cursor cursor = database.rawQuery(selectQuery, null);
		cursor.moveToFirst();
		return cursor;
		
	}
	
	/**
	 * The highest _id is the most recently inserted row because AUTOINCREMENT ids only grow; naps
	 * are included. It assumes the table holds at least one row.
	 */
	public AlarmRecord getLastAlarm(){
		String selectQuery = "SELECT * FROM alarmrecord ORDER BY _id DESC LIMIT 1";
		
		Cursor cursor = database.rawQuery(selectQuery, null);
		cursor.moveToFirst();

		AlarmRecord lastAlarm = fillAlarmFromCursor(cursor);
		cursor.close();
		
		return lastAlarm;
	}
	
	/**
	 * Collects every enabled alarm, naps included, in time order, for example 06:30 before 07:00.
	 * It returns null rather than an empty list, so callers must null-check.
	 */
	public List<AlarmRecord> getAlarmListOn(){
		String selectQuery = "SELECT * FROM alarmrecord WHERE state = 1 ORDER BY hour, minute";
		
		Cursor cursor = database.rawQuery(selectQuery, null);
		
		List<AlarmRecord> AlarmList = new ArrayList<AlarmRecord>();
		
		// A fresh cursor starts before the first row, so moveToNext visits each row exactly once.
		while(cursor.moveToNext()){
			AlarmList.add(fillAlarmFromCursor(cursor));
		}
		cursor.close();
		
		if(AlarmList.isEmpty())
			AlarmList = null;

		return AlarmList;
	}
	
	/**
	 * Deletes all nap rows at once; regular alarms are kept.
	 */
	public void deleteAllNap(){
		database.delete(TABLE_ALARMRECORD, ALARMRECORD_COLUMN_IS_NAP + " = 1", null);
	}

	/**
	 * Appends one history entry; the time value is stored as given.
	 */
	public void saveAlarmToChronology(long time, String name){
		
		ContentValues contentValues = new ContentValues();
		
		contentValues.put(CHRONOLOGY_COLUMN_TIME, time);
		contentValues.put(CHRONOLOGY_COLUMN_NAME, name);
		
		database.insert(TABLE_CHRONOLOGY, null, contentValues);
	
	}
	
	/**
	 * Newest entries first by time; the caller closes the cursor.
	 */
	public Cursor getChronology(){
		
		String selectQuery = "SELECT * FROM chronology ORDER BY time DESC";
		
		return database.rawQuery(selectQuery, null);

	}
	
	/**
	 * A null where clause deletes every chronology row.
	 */
	public void deleteChronology(){
		
		database.delete(TABLE_CHRONOLOGY, null, null);
		
	}
	
	/**
	 * Expects exactly the one settings row inserted by onCreate; the cursor is read once and
	 * closed here.
	 */
	public SettingData getSettings(){
		
		String selectQuery = "SELECT * FROM setting";
		
		Cursor cursor = database.rawQuery(selectQuery, null);
		cursor.moveToFirst();

		SettingData settings = fillSettingFromCursor(cursor);
		cursor.close();
		
		return settings;
	}
	
	/**
	 * The _id column is not read; the favorite tone string is parsed back into a Uri.
	 */
	private SettingData fillSettingFromCursor(Cursor cursor) {
    	
		SettingData model = new SettingData();
		
		model.setAlarmVolume(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_ALARM_VOLUME)));
		model.setProgressiveVolume(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_PROGRESSIVE_VOLUME)) == 0 ? false:true);
		model.setNotificationEnabled(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_NOTIFICATION_ENABLED)) == 0 ? false:true);
		model.setFavoriteTone(Uri.parse(cursor.getString(cursor.getColumnIndex(SETTING_COLUMN_FAVORITE_TONE))));
		model.setCameraOrientation(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_CAMERA_ORIENTATION)) == 0 ? false:true);
		model.setFaceDetection(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_FACE_DETECTION)) == 0 ? false:true);
		model.setAlarmRepeat(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_ALARM_REPEAT)) == 0 ? false:true);
		model.setTutorial(cursor.getInt(cursor.getColumnIndex(SETTING_COLUMN_TUTORIAL)) == 0 ? false:true);

		return model;
    }

	/**
	 * Each updateSetting method changes one column of the single settings row; the boolean
	 * variants store true/false as 1/0.
	 */
	public void updateSettingAlarmVolume(int value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_ALARM_VOLUME, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = "  + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingProgressiveVolume(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_PROGRESSIVE_VOLUME, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingNotificationEnabled(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_NOTIFICATION_ENABLED, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	/**
	 * Takes the tone as a string, whereas fillSettingFromCursor returns it as a Uri parsed from
	 * that string.
	 */
	public void updateSettingFavoriteTone(String value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_FAVORITE_TONE, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingCameraOrientation(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_CAMERA_ORIENTATION, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingFaceDetection(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_FACE_DETECTION, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingAlarmRepeat(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_ALARM_REPEAT, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}
	
	public void updateSettingTutorial(boolean value){

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(SETTING_COLUMN_TUTORIAL, value);
		
		database.update(TABLE_SETTING, contentValues, SETTING_COLUMN_ID + " = " + DEFAULT_SETTING_ID, null);
		
	}

	/**
	 * Raising this number runs onUpgrade on existing installs, which drops all stored alarms,
	 * history and settings.
	 */
	private static final int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "snapmeup.db";

	private static final String TABLE_ALARMRECORD = "alarmrecord";
	private static final String TABLE_SETTING = "setting";
	private static final String TABLE_CHRONOLOGY = "chronology";

	/**
	 * BOOLEAN and LONG are not native SQLite types; SQLite stores these values as integers under
	 * numeric affinity.
	 */
	private static final String CREATE_TABLE_ALARMRECORD =
	"CREATE TABLE " + TABLE_ALARMRECORD + "( "+
	ALARMRECORD_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	ALARMRECORD_COLUMN_HOUR + " INTEGER, " +
	ALARMRECORD_COLUMN_MINUTE + " INTEGER, " +
	ALARMRECORD_COLUMN_NAME + " TEXT, " +
	ALARMRECORD_COLUMN_TONE + " TEXT, " +
	ALARMRECORD_COLUMN_SUNDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_MONDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_TUESDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_WEDNESDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_THURSDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_FRIDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_SATURDAY + " BOOLEAN, " +
	ALARMRECORD_COLUMN_STATE + " BOOLEAN, " +
	ALARMRECORD_COLUMN_WAKE_METHOD + " INTEGER, " +
	ALARMRECORD_COLUMN_IS_NAP + " BOOLEAN, " +
	ALARMRECORD_COLUMN_NAP_DURATION + " INTEGER, " +
	ALARMRECORD_COLUMN_COLOR + " TEXT " +
	")";

	/**
	 * No AUTOINCREMENT here, because the only row is inserted with the explicit id
	 * DEFAULT_SETTING_ID.
	 */
	private static final String CREATE_TABLE_SETTING =
	"CREATE TABLE " + TABLE_SETTING + "( " +
	SETTING_COLUMN_ID + " INTEGER PRIMARY KEY, " +
	SETTING_COLUMN_ALARM_VOLUME + " INTEGER, " +
	SETTING_COLUMN_PROGRESSIVE_VOLUME + " BOOLEAN, " +
	SETTING_COLUMN_NOTIFICATION_ENABLED + " BOOLEAN, " +
	SETTING_COLUMN_FAVORITE_TONE + " TEXT, " +
	SETTING_COLUMN_CAMERA_ORIENTATION + " BOOLEAN, " +
	SETTING_COLUMN_FACE_DETECTION + " BOOLEAN, " +
	SETTING_COLUMN_ALARM_REPEAT + " BOOLEAN , " +
	SETTING_COLUMN_TUTORIAL + " BOOLEAN " +	
	")";
	
	private static final String CREATE_TABLE_CHRONOLOGY =
	"CREATE TABLE " + TABLE_CHRONOLOGY + "( " +
	CHRONOLOGY_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
	CHRONOLOGY_COLUMN_TIME + " LONG, " +
	CHRONOLOGY_COLUMN_NAME + " TEXT " +	
	")";
	
	/**
	 * Built at class load from the DEFAULT_SETTING constants, with values listed in the same order
	 * as the columns.
	 */
	private static final String INSERT_DEFAULT_SETTING =
	"INSERT INTO " + TABLE_SETTING + "( " +
	SETTING_COLUMN_ID + ", " +
	SETTING_COLUMN_ALARM_VOLUME + ", " +
	SETTING_COLUMN_PROGRESSIVE_VOLUME + ", " +
	SETTING_COLUMN_NOTIFICATION_ENABLED + ", " +
	SETTING_COLUMN_FAVORITE_TONE + ", " +
	SETTING_COLUMN_CAMERA_ORIENTATION + ", " +
	SETTING_COLUMN_FACE_DETECTION + ", " +
	SETTING_COLUMN_ALARM_REPEAT + ", " +
	SETTING_COLUMN_TUTORIAL + 
	" ) VALUES(" +
	DEFAULT_SETTING_ID + ", " +
	DEFAULT_SETTING_ALARM_VOLUME + ", " + 
	DEFAULT_SETTING_PROGRESSIVE_VOLUME + ", " +
	DEFAULT_SETTING_NOTIFICATION_ENABLED + ", " +
	DEFAULT_SETTING_FAVORITE_TONE + ", " +
	DEFAULT_SETTING_CAMERA_ORIENTATION + ", " +
	DEFAULT_SETTING_FACE_DETECTION + ", " +
	DEFAULT_SETTING_ALARM_REPEAT + ", " +
	DEFAULT_SETTING_TUTORIAL +
	" )";

	/**
	 * Inner class, so it reads the outer class's SQL constants directly.
	 */
	private class MainOpenHelper extends SQLiteOpenHelper {

		public MainOpenHelper(Context context) {
		    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database file is new. The seeded settings row is what getSettings and
		 * every updateSetting call rely on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db){
			db.execSQL(CREATE_TABLE_ALARMRECORD);
			db.execSQL(CREATE_TABLE_CHRONOLOGY);
			db.execSQL(CREATE_TABLE_SETTING);
			db.execSQL(INSERT_DEFAULT_SETTING);
		}

		/**
		 * Called when the stored version is below DATABASE_VERSION. It drops all three tables and
		 * rebuilds them, discarding user data and restoring default settings.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMRECORD);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHRONOLOGY);
		    db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETTING);
		    onCreate(db);
		}
	
	}
}
