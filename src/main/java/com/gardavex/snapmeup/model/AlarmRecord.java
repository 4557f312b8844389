/*
 * Models one alarm: its time, weekday flags, repeat flag, name, tone and volume, snooze length,
 * things to remember, colour, active and snoozed flags, and wake method. The Context constructor
 * fills defaults from the current clock, the maximum alarm-stream volume and a random palette
 * colour; the two-argument form turns the record into a one-off nap. Days and things are flattened
 * into dot-separated strings for database cursors and rebuilt by the matching setters, and the
 * record is passed between components as a Parcelable. The text methods need a Context, and the
 * snooze helpers work out the next snooze time from the alarm time and the current clock.
 */
package com.gardavex.snapmeup.model;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.util.FileUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class AlarmRecord implements Parcelable {

    // Intent extra
    public static final String ALARM_INTENT_ID = "id";

    // Snooze duration
    public static final int SNOOZE_DURATION_NONE = 0;
    /**
     * Snooze lengths are in minutes; getSnoozeDelay converts them to milliseconds.
     */
    public static final int SNOOZE_DURATION_5 = 5;
    public static final int SNOOZE_DURATION_10 = 10;
    public static final int SNOOZE_DURATION_15 = 15;

    // Alarm tones
    public static final Uri NO_TONE = Uri.parse("no_tone");

    // Context
    private Context mContext;

    // Variables
    private int id;
    private int hour;
    private int minute;
    /**
     * Seven flags, Sunday at index 0 through Saturday at 6, the order used by getTextDayAt and
     * setCorrectedTimeForNap.
     */
    private boolean[] days;
    private boolean repeatWeekly;
    private String name;
    /**
     * May hold a uri that is not playable; read it through getTone, which substitutes NO_TONE.
     */
    private Uri tone;
    /**
     * Measured in alarm-stream volume steps, on the same scale as getStreamMaxVolume;
     * getTextVolume shows it as a percentage.
     */
    private int volume;
    private int snoozeDuration;
    private ArrayList<String> thingRemember;
    /**
     * A code from ColorListViewAdapter.colorCode; getDarkerColor passes it to Color.parseColor.
     */
    private String color;
    private boolean snoozed;
    /**
     * Whether the alarm is active; WakeHelper.snoozeDismiss sets it true again before
     * rescheduling.
     */
    private boolean state;
    // Wake-up screen of the older AlarmService: 1 NormalUp, 2 SnapUp, 3 VideoUp
    private int wakeMethod = 2;

    // Base constructor
    public AlarmRecord() {
        // Leaves the context, time, name, tone, volume and colour unset, for records filled field
        // by field, such as the one getAlarmWithTimeDelayed builds.
        days = new boolean[7];
        days[0] = true;
        days[1] = true;
        days[2] = true;
        days[3] = true;
        days[4] = true;
        days[5] = true;
        days[6] = true;
        repeatWeekly = true;
        snoozeDuration = SNOOZE_DURATION_NONE;
        thingRemember = new ArrayList<>();
        snoozed = false;
        state = true;
    }

    // Constructor
    public AlarmRecord(Context context) {
        // Applies the same list defaults as the base constructor, then derives the rest from the
        // context.
        days = new boolean[7];
        days[0] = true;
        days[1] = true;
        days[2] = true;
        days[3] = true;
        days[4] = true;
        days[5] = true;
        days[6] = true;
        repeatWeekly = true;
        snoozeDuration = SNOOZE_DURATION_NONE;
        thingRemember = new ArrayList<>();
        snoozed = false;
        state = true;

        // Save context
        mContext = context;

        // Get actual time
        Calendar mCalendar = Calendar.getInstance();

        // Set actual time
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);
        name = mContext.getResources().getString(R.string.default_alarm_name);
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Starts at full alarm volume, so getTextVolume shows "100".
        volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // A random index picks any entry of the shared palette.
        color = ColorListViewAdapter.colorCode[
                new Random().nextInt(ColorListViewAdapter.colorCode.length)];
    }

    // Nap constructor: a nap rings once, on the day setCorrectedTimeForNap marks
    public AlarmRecord(Context context, boolean value) {
        // this(context) applies every default first, so only the name, days and repeat flag
        // differ; all days stay false until setCorrectedTimeForNap marks one.
        this(context);
        name = mContext.getResources().getString(R.string.default_nap_name);
        days = new boolean[7];
        repeatWeekly = false;
    }

    /**
     * Fields are read in exactly writeToParcel's order. days must already be a 7-element array,
     * because readBooleanArray fills an existing array and rejects a length mismatch.
     */
    public AlarmRecord(Parcel in) {
        days = new boolean[7];
        repeatWeekly = true;
        snoozeDuration = SNOOZE_DURATION_NONE;
        thingRemember = new ArrayList<>();
        snoozed = false;
        state = true;
        id = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        in.readBooleanArray(days);
        repeatWeekly = in.readInt() == 1;
        name = in.readString();
        // The tone is rebuilt from the string form writeToParcel stored.
        tone = Uri.parse(in.readString());
        volume = in.readInt();
        snoozeDuration = in.readInt();
        in.readStringList(thingRemember);
        color = in.readString();
        snoozed = in.readInt() == 1;
        state = (in.readInt() == 1);
        wakeMethod = in.readInt();
    }

    /** ====== */
    /** GETTER */
    /** ====== */
    public Context getContext() {
        return mContext;
    }

    public int getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean[] getDays() {
        return days;
    }

    public boolean getDayAt(int position) {
        return days[position];
    }

    /**
     * Seven values joined by dots, Sunday first: Sunday and Monday alone give
     * "true.true.false.false.false.false.false".
     */
    public String getDaysForCursor() {

        String daysToReturn = String.valueOf(days[0]);
        for (int i = 1; i < 7; i++) {
            daysToReturn += "." + String.valueOf(days[i]);
        }
        return daysToReturn;
    }

    public boolean getRepeatWeekly() {
        return repeatWeekly;
    }

    public String getName() {
        return name;
    }

    /**
     * Validity is decided by FileUtil.isAudioUriValid against the stored context.
     */
    public Uri getTone() {
        if (FileUtil.isAudioUriValid(mContext, tone)) {
            return tone;
        } else {
            return NO_TONE;
        }
    }

    public int getVolume() {
        return volume;
    }

    public int getSnoozeDuration() {
        return snoozeDuration;
    }

    public ArrayList<String> getThingRemember() {
        return thingRemember;
    }

    public String getThingAt(int position) {
        return thingRemember.get(position);
    }

    // Convert array in String for Cursor; "%" and "." in a thing are written as "%25" and "%2E",
    // so each dot left separates two things
    public String getThingForCursor() {

        String thingToReturn = "";
        if (!thingRemember.isEmpty()) {
            // Percent signs are escaped before dots, so a literal "%2E" inside a thing becomes
            // "%252E" and is not read back as a dot; ["a.b", "50%"] gives "a%2Eb.50%25".
            thingToReturn = getThingAt(0).replace("%", "%25").replace(".", "%2E");
            for (int i = 1; i < thingRemember.size(); i++) {
                thingToReturn += "." + getThingAt(i).replace("%", "%25").replace(".", "%2E");
            }
        }
        return thingToReturn;
    }

    public String getColor() {
        return color;
    }

    public boolean getState() {
        return state;
    }

    public boolean getSnoozed() {
        return snoozed;
    }

    public int getWakeMethod() {
        return wakeMethod;
    }

    /** ====== */
    /** SETTER */
    /** ====== */
    public void setContext (Context context) {

        mContext = context;
    }

    public void setId(int id) {

        this.id = id;
    }

    public void setHour(int hour) {

        this.hour = hour;
    }

    public void setMinute(int minute) {

        this.minute = minute;
    }

    public void setDays(boolean[] days) {

        this.days = days;
    }

    public void setDayAt(int position, boolean value) {

        days[position] = value;
    }

    /**
     * Expects the seven-part string from getDaysForCursor: fewer parts throw
     * ArrayIndexOutOfBoundsException, and any part other than "true" reads as false.
     */
    public void setDaysFromCursor(String daysFromCursor) {

        String[] stringArray = daysFromCursor.split("\\.");
        for (int i = 0; i < 7; i++) {

            // Convert array in boolean
            setDayAt(i, stringArray[i].equals("true"));
        }
    }

    public void setRepeatWeekly(boolean isRepeat) {

        this.repeatWeekly = isRepeat;
    }

    public void setName(String name) {

        this.name = name;
    }

    public void setTone(Uri tone) {

        this.tone = tone;
    }

    public void setVolume(int volume) {

        this.volume = volume;
    }

    public void setSnoozeDuration(int snoozeDuration) {

        this.snoozeDuration = snoozeDuration;
    }

    public void setThingRemember(ArrayList<String> thingRemember) {

        this.thingRemember = thingRemember;
    }

    public void setThingAt(int position, String thingRemember) {

        this.thingRemember.set(position, thingRemember);
    }

    // Convert String from Cursor in array, turning "%2E" and "%25" back into "." and "%"
    public void setThingFromCursor(String thingFromCursor) {

        // A null or empty string clears the list; otherwise the pieces are appended to whatever
        // the list already holds.
        if (!TextUtils.isEmpty(thingFromCursor)) {
            if (thingFromCursor.contains(".")) {
                String[] stringArray = thingFromCursor.split("\\.");
                for (int i = 0; i < stringArray.length; i++) {
                    // "%2E" is decoded before "%25", which undoes getThingForCursor: "%252E"
                    // contains no "%2E", so it turns back into the literal "%2E".
                    thingRemember.add(stringArray[i].replace("%2E", ".").replace("%25", "%"));
                }
            } else {
                thingRemember.add(thingFromCursor.replace("%2E", ".").replace("%25", "%"));
            }
        } else {
            thingRemember.clear();
        }
    }

    public void setColor(String color) {

        this.color = color;
    }

    public void setState(boolean state) {

        this.state = state;
    }

    public void setSnoozed(boolean snoozed) {

        this.snoozed = snoozed;
    }

    public void setWakeMethod(int wakeMethod) {

        this.wakeMethod = wakeMethod;
    }

    // Time set to now plus the minutes, and that day marked
    public void setCorrectedTimeForNap(int minutes) {

        // Example: at Saturday 23:50, adding 20 minutes gives 0:10 and sets days[0], Sunday; flags
        // already set stay set.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.MINUTE, minutes);
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 (Sunday), days from 0 (Sunday)
        days[mCalendar.get(Calendar.DAY_OF_WEEK) - 1] = true;
    }

    /** ============= */
    /** TEXT METHODS  */
    /** ============= */
    // Get a readable version of the alarm time
    public String getTextTime(SettingData mSetting) {

        // Init
        String time;
        // In 24-hour mode the hour is unpadded and the minute padded, as in "7:05".
        if (mSetting.getAmPm()) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.HOUR_OF_DAY, hour);
            mCalendar.set(Calendar.MINUTE, minute);
            mCalendar.set(Calendar.SECOND, 0);
            // AM_PM is 0 for AM; HOUR gives 0 for midnight and noon, shown as 12, so 12:05 reads
            // "12:05 PM".
            int amPm = mCalendar.get(Calendar.AM_PM);
            String amPmTime = amPm == 0 ? "AM" : "PM";
            time = String.valueOf(mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR)) + ":"
                    + addFirstZero(mCalendar.get(Calendar.MINUTE)) + " " + amPmTime;
        } else {
            time = getTextHour() + ":" + getTextMinute();
        }
        return time;
    }

    public String getTextHour() {

        return String.valueOf(hour);
    }

    public String getTextMinute() {

        return addFirstZero(minute);
    }

    public String getTextTone() {

        // The title comes from RingtoneManager for the stored tone; an invalid tone shows the
        // "nothing" text.
        return !getTone().equals(NO_TONE) ? RingtoneManager.getRingtone(mContext, tone).getTitle(mContext) :
                mContext.getResources().getString(R.string.general_nothing);
    }

    public String getTextVolume() {

        // Get maximum value
        Context context = this.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Example: volume 5 of a maximum 7 gives 500 / 7 = 71.4, truncated to "71".
        int volumePercentage = (int) (volume * 100.0f / volumeMax);

        return String.valueOf(volumePercentage);
    }

    /**
     * position 0 is Sunday, matching the days array; the flag picks short or full names.
     */
    public String getTextDayAt(int position, boolean isShortFormat) {

        // Init
        String day;
        if (isShortFormat) {
            String[] listDays = {mContext.getResources().getString(R.string.day_sunday_short),
                    mContext.getResources().getString(R.string.day_monday_short),
                    mContext.getResources().getString(R.string.day_tuesday_short),
                    mContext.getResources().getString(R.string.day_wednesday_short),
                    mContext.getResources().getString(R.string.day_thursday_short),
                    mContext.getResources().getString(R.string.day_friday_short),
                    mContext.getResources().getString(R.string.day_saturday_short)};

            day = listDays[position];
        } else {
            String[] listDays = {mContext.getResources().getString(R.string.day_sunday),
                    mContext.getResources().getString(R.string.day_monday),
                    mContext.getResources().getString(R.string.day_tuesday),
                    mContext.getResources().getString(R.string.day_wednesday),
                    mContext.getResources().getString(R.string.day_thursday),
                    mContext.getResources().getString(R.string.day_friday),
                    mContext.getResources().getString(R.string.day_saturday)};

            day = listDays[position];
        }
        return day;
    }

    public String getTextDays() {

        // Init
        String daysTexted = "";
        String[] listDays = {mContext.getResources().getString(R.string.day_monday_short),
                mContext.getResources().getString(R.string.day_tuesday_short),
                mContext.getResources().getString(R.string.day_wednesday_short),
                mContext.getResources().getString(R.string.day_thursday_short),
                mContext.getResources().getString(R.string.day_friday_short),
                mContext.getResources().getString(R.string.day_saturday_short),
                mContext.getResources().getString(R.string.day_sunday_short)};
        // All seven days set reads as every day and none as never; these are checked before any
        // days are listed.
        if (AlarmRecord.areAllTrue(days)) {
            
            daysTexted = mContext.getResources().getString(R.string.day_everyday);
        } else if (AlarmRecord.areAllFalse(days)) {
            
            daysTexted = mContext.getResources().getString(R.string.general_never);
        } else {
            
            // Adds days
            for (int i = 1; i < 7; i++) {
                // days[i] maps to listDays[i-1], so Monday to Saturday come first and Sunday
                // (days[0]) is appended last: Sunday, Monday and Wednesday give the short Monday,
                // Wednesday and Sunday names, space-separated. Without Sunday the text ends in a
                // space.
                if (days[i]) {
                    daysTexted += listDays[i-1] + " ";
                }
            }
            if (days[0]) {
                daysTexted += listDays[6];
            }
        }

        return daysTexted;
    }

    public String getTextSnoozeDuration() {

        // A duration of 0 shows the no-snooze text instead of "0" and the minutes label.
        return snoozeDuration != 0 ? String.valueOf(snoozeDuration) + " " +
                mContext.getResources().getString(R.string.general_minutes) :
                mContext.getResources().getString(R.string.alarm_no_snooze);
    }

    public String getTextThingRemember() {

        String thingToReturn;
        if (!thingRemember.isEmpty()) {
            thingToReturn = getThingAt(0);
            for (int i = 1; i < thingRemember.size(); i++) {
                thingToReturn += ", " + getThingAt(i);
            }
        } else {

            thingToReturn = mContext.getResources().getString(R.string.general_nothing);
        }

        return thingToReturn;
    }

    public String getTextWakeMethod() {

        String textWakeMethod;
        // Any value other than 1 or 3, including the default 2, reads as snap.
        switch (wakeMethod) {
            case 1:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_normal);
                break;
            case 3:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_video);
                break;
            default:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_snap);
                break;
        }
        return textWakeMethod;
    }

    public String getTextColor() {

        return ColorListViewAdapter.getColorNameFromCode(mContext, color);
    }

    /**
     * Returns the minutes from the alarm time, placed on today's date, to the first snooze
     * boundary after now. Example: alarm 7:00, snooze 5, now 7:12 gives 12 / 5 = 2.4, floored to
     * 2, plus 1 = 3, so 15 minutes (7:15); at exactly 7:10 it also gives 15. With snooze 0 the
     * result is 0 whatever the multiplier.
     */
    public int getSnoozeDelay() {

        int time = getSnoozeDuration() * 60 * 1000;

        Calendar mCalendar = Calendar.getInstance();
        long now = mCalendar.getTimeInMillis();

        // Set alarm time
        mCalendar.set(Calendar.HOUR_OF_DAY, hour);
        mCalendar.set(Calendar.MINUTE, minute);
        mCalendar.set(Calendar.SECOND, 0);
        long alarmTime = mCalendar.getTimeInMillis();

        int multiplier = (int) Math.floor((now - alarmTime) / (double) time);
        multiplier++;

        return snoozeDuration * multiplier;
    }

    /**
     * Scales the HSV brightness to 80%: #FF0000 becomes #CC0000.
     */
    public int getDarkerColor() {
        
        // Get color
        int colorInt = Color.parseColor(color);
        
        // Compute darker color
        float[] hsv = new float[3];
        Color.colorToHSV(colorInt, hsv);
        float darkValue = (float) 0.8;
        hsv[2] *= darkValue;
        
        return Color.HSVToColor(hsv);
    }

    /** ========= */
    /** UTILITIES */
    /** ========= */
    public static AlarmRecord getAlarmWithTimeDelayed(AlarmRecord mAlarm, boolean isRinging) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.set(Calendar.HOUR_OF_DAY, mAlarm.getHour());
        mCalendar.set(Calendar.MINUTE, mAlarm.getMinute());
        mCalendar.set(Calendar.SECOND, 0);
        // Do that if alarm is ringing or not
        if (isRinging) {
            // While ringing, one snooze length is taken off, giving the latest boundary at or
            // before now; in the getSnoozeDelay example that is 7:10 instead of 7:15.
            mCalendar.add(Calendar.MINUTE, mAlarm.getSnoozeDelay() - mAlarm.getSnoozeDuration());
        } else {
            mCalendar.add(Calendar.MINUTE, mAlarm.getSnoozeDelay());
        }

        // Create alarm
        AlarmRecord delayAlarm = new AlarmRecord();
        // The result carries only the context, hour and minute; every other field keeps the base
        // constructor's defaults.
        delayAlarm.setContext(mAlarm.getContext());
        delayAlarm.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        delayAlarm.setMinute(mCalendar.get(Calendar.MINUTE));
        
        return delayAlarm;
    }
    
    /**
     * Does the same conversion as getTextTime, split across three views: the minute view gets a
     * leading colon, and the format view is hidden in 24-hour mode.
     */
    public static void fillViewFromAlarm(TextView hour, TextView minute, TextView format,
                                   AlarmRecord mAlarm, SettingData mSetting) {

        // Init
        if (mSetting.getAmPm()) {
            // Show format text
            format.setVisibility(View.VISIBLE);

            Calendar mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.HOUR_OF_DAY, mAlarm.getHour());
            mCalendar.set(Calendar.MINUTE, mAlarm.getMinute());
            mCalendar.set(Calendar.SECOND, 0);
            int amPm = mCalendar.get(Calendar.AM_PM);
            String amPmTime = amPm == 0 ? "AM" : "PM";
            hour.setText(String.valueOf(mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR)));
            minute.setText(":" + addFirstZero(mCalendar.get(Calendar.MINUTE)));
            format.setText(amPmTime);
        } else {
            // Hide format text
            format.setVisibility(View.GONE);

            hour.setText(mAlarm.getTextHour());
            minute.setText(":" + mAlarm.getTextMinute());
        }
    }

    /** Add a zero before an integer lower than 10 */
    public static String addFirstZero(int value) {
        // Init
        String correctedValue;
        // Only 0 to 9 are padded; negative and larger values are printed as they are.
        if (value >= 0 && value < 10) {
            correctedValue = "0" + String.valueOf(value);
        } else {
            correctedValue = String.valueOf(value);
        }
        return correctedValue;
    }

    // Utilities
    public static boolean areAllTrue(boolean[] array) {
        // An empty array counts as all true, and also as all false in areAllFalse.
        for(boolean b: array) if(!b) return false;
        return true;
    }

    public static boolean areAllFalse(boolean[] array) {
        for(boolean b: array) if(b) return false;
        return true;
    }

    //---------------- PARCELABLE ----------------//
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public AlarmRecord createFromParcel(Parcel in) {
            return new AlarmRecord(in);
        }

        public AlarmRecord[] newArray(int size) {
            return new AlarmRecord[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order and encodings must match the Parcel constructor: booleans as 1 or 0, and the
        // tone as its string form. mContext is not written, so a record read back has no context
        // until setContext is called.
        dest.writeInt(id);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeBooleanArray(days);
        dest.writeInt(repeatWeekly ? 1 : 0);
        dest.writeString(name);
        dest.writeString(tone.toString());
        dest.writeInt(volume);
        dest.writeInt(snoozeDuration);
        dest.writeStringList(thingRemember);
        dest.writeString(color);
        dest.writeInt(snoozed ? 1 : 0);
        dest.writeInt((state ? 1 : 0));
        dest.writeInt(wakeMethod);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

}
