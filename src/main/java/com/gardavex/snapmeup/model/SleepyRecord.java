/*
 * Holds the settings of one fall-asleep session: a duration in minutes, a tone Uri and a method
 * code. The defaults are 10 minutes, a bundled raw resource and music only. The record is
 * Parcelable so it can travel between components, but only those three values are written. The
 * Context is therefore not carried, and setContext must be called after unparceling or after the
 * no-argument constructor before the text getters are used, since they dereference mContext.
 * getRelaxingTone returns the stored Uri only if FileUtil accepts it, and otherwise the "no_tone"
 * Uri that FallHelper checks for.
 */
package com.gardavex.snapmeup.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.util.FileUtil;

public class SleepyRecord implements Parcelable {
	
	public static final int FALL_ASLEEP_METHOD_ONLY_MUSIC = 0;
	public static final int FALL_ASLEEP_METHOD_BREATH_CONTROL = 1;
	
	private int sleepyDuration;
	private Uri relaxingTone;
	private int fallAsleepMethod;
	
	private Context mContext;
	
	public SleepyRecord() {
		sleepyDuration = 10;
		relaxingTone = Uri.parse("android.resource://com.gardavex.snapmeup/raw/night_field");
		fallAsleepMethod = FALL_ASLEEP_METHOD_ONLY_MUSIC;
	}
	
	public SleepyRecord(Context context) {
		sleepyDuration = 10;
		relaxingTone = Uri.parse("android.resource://com.gardavex.snapmeup/raw/night_field");
		fallAsleepMethod = FALL_ASLEEP_METHOD_ONLY_MUSIC;
		
		mContext = context;
	}
	
	public SleepyRecord(Parcel in) {
		readFromParcel(in);
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	public int getSleepyDuration() {
		return sleepyDuration;
	}
	
	public Uri getRelaxingTone() {
		// The "no_tone" sentinel is compared by value in FallHelper.prepareMediaplayer, so both
		// places must use the same string.
		return FileUtil.isAudioUriValid(mContext, relaxingTone) ? relaxingTone : Uri.parse("no_tone");
	}
	
	public int getFallAsleepMethod() {
		return fallAsleepMethod;
	}

	public void setSleepyDuration(int sleepyDuration) {
		this.sleepyDuration = sleepyDuration;
	}

	public void setRelaxingTone(Uri relaxingTone) {
		this.relaxingTone = relaxingTone;
	}
		
	public void setFallAsleepMethod(int fallAsleepMethod) {
		this.fallAsleepMethod = fallAsleepMethod;
	}
	
	public String getTextDefaultRelaxingTone() {
		return mContext.getResources().getString(R.string.night_field);
	}
	 
	public String getTextFallAsleepMethod() {
		String textFallAsleepMethod;
		switch(fallAsleepMethod) {
			case FALL_ASLEEP_METHOD_ONLY_MUSIC:
				textFallAsleepMethod = mContext.getResources().getString(R.string.fall_method_only_music);
			break;
			
			case FALL_ASLEEP_METHOD_BREATH_CONTROL:
				textFallAsleepMethod = mContext.getResources().getString(R.string.fall_method_breath_control);
			break;
			
			default:
				// Any unknown method code shows the music-only text.
				textFallAsleepMethod = mContext.getResources().getString(R.string.fall_method_only_music);
			break;
		}

		return textFallAsleepMethod;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(sleepyDuration);
		// The write order int, string, int must match the read order in readFromParcel.
		out.writeString(relaxingTone.toString());
		out.writeInt(fallAsleepMethod);
	}
	
	private void readFromParcel(Parcel in) { 		
  		sleepyDuration = in.readInt();
  		relaxingTone = Uri.parse(in.readString());
  		fallAsleepMethod = in.readInt();
	} 
  
	public static final Parcelable.Creator<SleepyRecord> CREATOR = new Parcelable.Creator<SleepyRecord>() {
		public SleepyRecord createFromParcel(Parcel in) {
			return new SleepyRecord(in);
		}
  	
		public SleepyRecord[] newArray(int size) {
			return new SleepyRecord[size];
		}
  	};
}
