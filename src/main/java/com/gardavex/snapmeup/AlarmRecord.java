package com.gardavex.snapmeup;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements a parcelable data structure for an alarm. The Parcelable interface allows you to retrieve and resend
 * the object from an intent extra
 */
public class AlarmRecord implements Parcelable {

    /**
     * Wake method codes are stored as plain ints; AlarmService switches on the same values 1 and
     * 2, so both places must change together.
     */
    private static final int WAKE_METHOD_NORMAL = 1;
    private static final int WAKE_METHOD_SNAP = 2;

    private int id;
    private Context mContext;
    private int hour;
    private int minute;
    private String name;
    private Uri tone;
    /**
     * Index 0 is Sunday and index 6 is Saturday, matching Calendar.DAY_OF_WEEK minus one; the
     * named day booleans below mirror this array.
     */
    private boolean[] days = new boolean[7];
    private boolean sunday;
    private boolean monday;
    private boolean tuesday;
    private boolean wednesday;
    private boolean thursday;
    private boolean friday;
    private boolean saturday;
    private boolean state;
    private int wakeMethod;
    private boolean isNap = false;
    private int napDuration = 5;
    /**
     * Default color must stay one of the codes handled in getTextColor, otherwise the color name
     * shown is empty.
     */
    private String color = "#00BCD4";

    /**
     * Constructor for an empty AlarmRecord
     */
    public AlarmRecord() {
    }

    /**
     * Default constructor for a normal alarm
     *
     * @param context The Context for the object
     *                Note: defaults to the default alarm name, the current time, the default ringtone, and the alarm
     *                repeating every day
     */
    public AlarmRecord(Context context) {
        mContext = context;
        // An id of -1 marks an alarm that has not been given a database id yet.
        id = -1;

        // Initialize the alarm to the current time
        Calendar mCalendar = Calendar.getInstance();
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);

        // Initialize the remaining values to defaults
        name = mContext.getResources().getString(R.string.default_alarm_name);
        // The tone may be null if no default ringtone is set; parceling keeps the null.
        tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        Arrays.fill(days, true);
        sunday = days[0];
        monday = days[1];
        tuesday = days[2];
        wednesday = days[3];
        thursday = days[4];
        friday = days[5];
        saturday = days[6];
        state = true;
        wakeMethod = WAKE_METHOD_SNAP;
    }

    /**
     * Default constructor for a nap
     *
     * @param context The Context for the object
     * @param value   The nap state of the alarm
     *                Note: defaults to the default nap name, the current time, the default ringtone, and the alarm not
     *                repeating on any day (meant to be executed once time)
     */
    public AlarmRecord(Context context, boolean value) {
        mContext = context;
        id = -1;

        // Initialize the alarm to the current time
        Calendar mCalendar = Calendar.getInstance();
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);

        // Initialize the remaining values to defaults
        name = mContext.getResources().getString(R.string.default_nap_name);
        tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        // A nap starts with no repeat days; setCorrectedTimeForNap later marks the single day it
        // fires on.
        Arrays.fill(days, false);
        sunday = days[0];
        monday = days[1];
        tuesday = days[2];
        wednesday = days[3];
        thursday = days[4];
        friday = days[5];
        saturday = days[6];
        state = true;
        wakeMethod = WAKE_METHOD_SNAP;
        isNap = value;
    }

    /**
     * Constructor that copies data from a Parcel
     *
     * @param in Parcel containing an alarm
     */
    public AlarmRecord(Parcel in) {
        // Every field is restored from the parcel except mContext, so setAlarmContext must be
        // called before any getText method.
        readFromParcel(in);
    }

    /**
     * Utility function to assign the context to the object
     */
    public void setAlarmContext(Context context) {
        mContext = context;
    }

    /**
     * Following functions are getters and setters
     */
    public int getId() {
        return id;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getName() {
        return name;
    }

    public Uri getTone() {
        return tone;
    }

    /**
     * Position follows the days array layout, 0 for Sunday to 6 for Saturday; values outside 0..6
     * throw.
     */
    public boolean getDayAt(int position) {
        return days[position];
    }

    /**
     * Returns the live array, so changes by the caller alter this alarm.
     */
    public boolean[] getDays() {
        return days;
    }

    public boolean getState() {
        return state;
    }

    public int getWakeMethod() {
        return wakeMethod;
    }

    public boolean getIsNap() {
        return isNap;
    }

    public int getNapDuration() {
        return napDuration;
    }

    public String getColor() {
        return color;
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

    public void setName(String name) {
        this.name = name;
    }

    public void setTone(Uri tone) {
        this.tone = tone;
    }

    /**
     * The day setters update both the named booleans and the days array that getTextDays,
     * parceling and scheduling read.
     */
    public void setSunday(boolean val) {
       this.sunday = days[0] = val;
    }

    public void setMonday(boolean val) {
        this.monday = days[1] = val;
    }

    public void setTuesday(boolean val) {
        this.tuesday = days[2] = val;
    }

    public void setWednesday(boolean val) {
        this.wednesday = days[3] = val;
    }

    public void setThursday(boolean val) {
        this.thursday = days[4] = val;
    }

    public void setFriday(boolean val) {
        this.friday = days[5] = val;
    }

    public void setSaturday(boolean val) {
        this.saturday = days[6] = val;
    }

    public void setDayAt(int position, boolean value) {
        days[position] = value;
    }

    public void setDays(boolean[] days) {
        // The array is kept by reference and must hold at least 7 entries, because readFromParcel
        // and the day copies index up to 6.
        this.days = days;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public void setWakeMethod(int wakeMethod) {
        this.wakeMethod = wakeMethod;
    }

    /**
     * Mark the alarm as a nap
     *
     * @param state The nap state of the alarm
     */
    public void setIsNap(boolean state) {
        isNap = state;
    }

    /**
     * Set the length of the nap
     *
     * @param napDuration The duration of the nap
     */
    public void setNapDuration(int napDuration) {
        this.napDuration = napDuration;
    }

    public void setColor(String newColor) {
        color = newColor;
    }

    /**
     * Add the duration of the nap to the current time and set the time of the alarm to this value
     *
     */
    public void setCorrectedTimeForNap() {
        // The nap time is taken from now, not from the stored hour and minute; for example 23:58
        // with a 5 minute nap gives 0:03 on the next day.
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.add(Calendar.MINUTE, napDuration);
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);

        // Change the day of the alarm to be the same day of the nap alarm
        int currentDay = mCalendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one gives
        // the days array index.
        currentDay--; // The DAY_OF_WEEK values start with 1

        // Only sets a day and never clears one, so calling this twice on different days leaves
        // both marked.
        days[currentDay] = true;
        sunday = days[0];
        monday = days[1];
        tuesday = days[2];
        wednesday = days[3];
        thursday = days[4];
        friday = days[5];
        saturday = days[6];
    }

    /**
     * Functions to display the alarm attribues in different readable forms
     */
    public String getTextTime() {
        // Hours are not padded but minutes are, for example 7:05.
        return String.valueOf(hour) + ":" + addFirstZero(minute);
    }

    public String getTextHour() {
        return String.valueOf(hour);
    }

    public String getTextMinute() {
        return addFirstZero(minute);
    }

    public String getTextDays() {
        String daysTexted = "";

        // This list starts on Monday, while days starts on Sunday, so days[i] maps to listDays[i -
        // 1] and Sunday is handled last.
        String[] listDays = {
                mContext.getResources().getString(R.string.monday_short),
                mContext.getResources().getString(R.string.tuesday_short),
                mContext.getResources().getString(R.string.wednesday_short),
                mContext.getResources().getString(R.string.thursday_short),
                mContext.getResources().getString(R.string.friday_short),
                mContext.getResources().getString(R.string.saturday_short),
                mContext.getResources().getString(R.string.sunday_short)
        };

        if (areAllTrue(days)) {
            daysTexted = mContext.getResources().getString(R.string.everyday);
        } else {
            if (areAllFalse(days)) {
                daysTexted = mContext.getResources().getString(R.string.never);
            } else {
                // Monday through Saturday come first and Sunday is appended at the end, for
                // example "Mon, Fri, Sun".
                for (int i = 1; i < 7; i++) {
                    if (days[i])
                        daysTexted += listDays[i - 1] + ", ";
                }
                if (days[0])
                    daysTexted += listDays[6];

                // Trimming removes the trailing space so a leftover comma becomes the last
                // character and can be cut off.
                daysTexted = daysTexted.trim();
                if (daysTexted.length() > 0 && daysTexted.charAt(daysTexted.length() - 1) == ',')
                    daysTexted = daysTexted.substring(0, daysTexted.length() - 1);
            }
        }
        return daysTexted;
    }

    public String getTextWakeMethod() {
        String textWakeMethod;
        switch (wakeMethod) {
            case WAKE_METHOD_NORMAL:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_normal);
                break;
            case WAKE_METHOD_SNAP:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_snap);
                break;
            // Any unknown wake method is shown as the snap method, matching the activity
            // AlarmService starts for it.
            default:
                textWakeMethod = mContext.getResources().getString(R.string.wake_method_snap);
        }
        return textWakeMethod;
    }

    public String getTextNapDuration() {
        return String.valueOf(napDuration) + " " + mContext.getResources().getString(R.string.minutes);
    }

    public String getTextColor() {
        String colorName = "";
        // The codes must match those in ColorListviewAdapter exactly, including case; any other
        // string gives an empty name.
        switch (color) {
            case "#FF6E40":
                colorName = mContext.getResources().getString(R.string.light_orange);
                break;
            case "#FF5722":
                colorName = mContext.getResources().getString(R.string.deep_orange);
                break;
            case "#FF5252":
                colorName = mContext.getResources().getString(R.string.light_red);
                break;
            case "#F44336":
                colorName = mContext.getResources().getString(R.string.red);
                break;
            case "#FF4081":
                colorName = mContext.getResources().getString(R.string.light_pink);
                break;
            case "#E91E63":
                colorName = mContext.getResources().getString(R.string.pink);
                break;
            case "#7C4DFF":
                colorName = mContext.getResources().getString(R.string.purple);
                break;
            case "#673AB7":
                colorName = mContext.getResources().getString(R.string.deep_purple);
                break;
            case "#536DFE":
                colorName = mContext.getResources().getString(R.string.light_indigo);
                break;
            case "#3F51B5":
                colorName = mContext.getResources().getString(R.string.indigo);
                break;
            case "#03A9F4":
                colorName = mContext.getResources().getString(R.string.light_blue);
                break;
            case "#2196F3":
                colorName = mContext.getResources().getString(R.string.blue);
                break;
            case "#00BCD4":
                colorName = mContext.getResources().getString(R.string.cyan);
                break;
            case "#009688":
                colorName = mContext.getResources().getString(R.string.teal);
                break;
            case "#8BC34A":
                colorName = mContext.getResources().getString(R.string.light_green);
                break;
            case "#4CAF50":
                colorName = mContext.getResources().getString(R.string.green);
                break;
        }
        return colorName;
    }

    /**
     * Utility function to check if a given array contains only true values
     *
     * @return True if array has only true values, false otherwise
     */
    public static boolean areAllTrue(boolean[] array) {
        // An empty array counts as all true.
        boolean all = false;
        for (boolean b : array)
            if (!b)
                return all;
        all = true;
        return all;
    }

    /**
     * Utility function to check if a given array contains only false values
     *
     * @return True if array contains only false values, false otherwise
     */
    public static boolean areAllFalse(boolean[] array) {
        // An empty array counts as all false; getTextDays checks all true first.
        boolean none = false;
        for (boolean b : array)
            if (b)
                return none;
        none = true;
        return none;
    }

    /**
     * Utility function to add a first zero to a given integer
     *
     * @return The integer as a string with a first zero if needed
     */
    private String addFirstZero(int value) {
        String correctedValue;
        // Only values 0 to 9 get a leading zero; negative values are left as they are.
        if (value >= 0 && value < 10)
            correctedValue = "0" + String.valueOf(value);
        else
            correctedValue = String.valueOf(value);
        return correctedValue;
    }

    /**
     * Following functions are used to make AlarmRecord implement the parcelable interface
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match readFromParcel exactly, since the parcel holds no field names.
        out.writeInt(id);
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeString(name);
        Uri.writeToParcel(out, tone);
        // The array is written with its length; readFromParcel reads into an existing array of
        // length 7, which must match.
        out.writeBooleanArray(days);
        int intState;
        // Booleans are written as ints 1 and 0, and read back as true for any nonzero value.
        if (state)
            intState = 1;
        else
            intState = 0;
        out.writeInt(intState);
        out.writeInt(wakeMethod);
        out.writeInt(isNap ? 1 : 0);
        out.writeInt(napDuration);
        out.writeString(color);
    }

    private void readFromParcel(Parcel in) {
        id = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        name = in.readString();
        // Rebuilds the tone, or its null, written by writeToParcel.
        tone = Uri.CREATOR.createFromParcel(in);
        in.readBooleanArray(days);
        sunday = days[0];
        monday = days[1];
        tuesday = days[2];
        wednesday = days[3];
        thursday = days[4];
        friday = days[5];
        saturday = days[6];
        int myState = in.readInt();
        state = (myState != 0);
        wakeMethod = in.readInt();
        int myIsNap = in.readInt();
        isNap = (myIsNap != 0);
        napDuration = in.readInt();
        color = in.readString();
    }

    /**
     * Android requires this static CREATOR field to rebuild the object from an intent extra.
     */
    public static final Parcelable.Creator<AlarmRecord> CREATOR = new Parcelable.Creator<AlarmRecord>() {
        @Override
        public AlarmRecord createFromParcel(Parcel in) {
            return new AlarmRecord(in);
        }

        @Override
        public AlarmRecord[] newArray(int size) {
            return new AlarmRecord[size];
        }
    };
}
