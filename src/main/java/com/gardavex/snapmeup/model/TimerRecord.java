/*
 * Describes one countdown timer and carries it between Android components as a Parcelable. A timer
 * has an id, a duration, the time left, a name, an alarm volume, a colour and a play state. The
 * Context constructor fills defaults from resources, from the alarm stream's maximum volume and
 * from a random palette colour. The Parcel constructor and writeToParcel must keep the same field
 * order. The Context is not parceled, so getTextVolume needs setContext after a record is rebuilt
 * from a Parcel or made with the empty constructor.
 */
package com.gardavex.snapmeup.model;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.ColorListViewAdapter;

import java.util.Random;

public class TimerRecord implements Parcelable {
	public static final String TIMER_INTENT_ID = "id";
	
	public static final int DEFAULT_DURATION = 300;
	/**
	 * MIN_DURATION and MAX_DURATION are both multiples of SEEKBAR_STEP, so stepping by 15 from 15
	 * reaches 1800 after 119 steps.
	 */
	public static final int MIN_DURATION = 15;
	public static final int MAX_DURATION = 1800;
	public static final int SEEKBAR_STEP = 15;

	//	state definition

	public final static int STATE_FRESH = 0;
	public final static int STATE_PLAYING = 1;
	public final static int STATE_PAUSED = 2;
	public final static int STATE_RINGING = 3;

	private int id;
	private int remaining = DEFAULT_DURATION;
	private int duration = DEFAULT_DURATION;
	private String name;
	private int volume;
	private String color;
	private int state = STATE_FRESH;

	private Context mContext;

	/**
	 * Constructors
	 */
	public TimerRecord(){ }
	
	public TimerRecord(Context context){
		mContext = context;

		this.name = mContext.getResources().getString(R.string.default_timer_name);
		AudioManager am  = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// A new timer starts at full volume, which is the alarm stream's maximum index and the
		// same scale getTextVolume divides by.
		this.volume		 = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);

		Random rand = new Random();
		// Picks one entry of ColorListViewAdapter.colorCode with equal chance; the string must be
		// parsable by Color.parseColor for getDarkerColor to work.
		this.color = ColorListViewAdapter.colorCode[rand.nextInt(ColorListViewAdapter.colorCode.length)];
	}

	public TimerRecord(Parcel in) {
		// Reads fields in exactly the order writeToParcel writes them; reordering either side
		// shifts every later field.
		id			= in.readInt();
		remaining	= in.readInt();
		duration 	= in.readInt();
		name 		= in.readString();
		volume 		= in.readInt();
		color 		= in.readString();
		state 		= in.readInt();
	}

	/**
	 * Getters
	 */
	public int getId() { return id; }
	public int getRemaining() { return remaining; }
	public int getDuration() { return duration; }
	public String getName() { return name; }
	public int getVolume() { return volume; }
	public String getColor() { return color; }
	public int getState() { return state; }

	/**
	 * Setters
	 */
	public void setContext(Context context){
		mContext = context;
	};
	public void setId(int id) {this.id = id; }
	public void setRemaining(int remaining) {this.remaining = remaining; }
	public void setDuration(int duration) { this.duration = duration; }
	public void setName(String name) { this.name = name; }
	public void setVolume(int volume) { this.volume = volume; }
	public void setColor(String color) { this.color = color; }
	public void setState(int state) { this.state = state; }

	public String getTextVolume(){
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume   = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// The division is done in float before the truncating cast, so a volume of 5 out of a
		// maximum of 7 gives 71.43, returned as "71".
		int percentage  = (int)((float)volume * 100 / maxVolume);

		return String.valueOf(percentage);
	}

	public int getDarkerColor() {
		int colorInt = Color.parseColor(this.color);
		float hsv[] = new float[3];
		Color.colorToHSV(colorInt, hsv);
		// Keeps hue and saturation and lowers the brightness value by a fifth, so a value of 1.0
		// becomes 0.8.
		hsv[2] *= 0.8f;

		return Color.HSVToColor(hsv);
	}
	
	public static int getMinuteFromTime(int seconds){
		// Returns whole minutes with the hours dropped: 3725 gives 62 minutes, then 62 % 60 = 2,
		// and getSecondFromTime(3725) gives 5.
		return (seconds/60)%60;
	}
	
	public static int getSecondFromTime(int seconds){
		return seconds%60;
	}

	//	parcelable implementation

	@Override
	public int describeContents() {

		return 0;

	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeInt(this.remaining);
		dest.writeInt(this.duration);
		dest.writeString(this.name);
		dest.writeInt(this.volume);
		dest.writeString(this.color);
		dest.writeInt(this.state);
	}


	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public TimerRecord createFromParcel(Parcel in) {
			return new TimerRecord(in);
		}

		public TimerRecord[] newArray(int size) {
			return new TimerRecord[size];
		}
	};

}
