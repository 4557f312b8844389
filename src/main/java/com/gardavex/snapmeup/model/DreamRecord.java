/*
 * Holds one recorded dream: its name, story text, colour, creation time, and optional image and
 * audio. The Context constructor supplies a localized default name, a random colour from the
 * shared palette and the current time. The record is passed between components as a Parcelable
 * whose read order mirrors writeToParcel.
 */
package com.gardavex.snapmeup.model;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.ColorListViewAdapter;

import java.util.Random;

public class DreamRecord implements Parcelable {

    // Intent extra
    public static final String DREAM_INTENT_ID = "id";
    /**
     * The empty-story marker; both constructors start with it.
     */
    public static final String NO_STORY = "";

    // Context
    private Context mContext;

    // Variables
    private int id;
    private String name;
    private String story;
    private String color;
    /**
     * Milliseconds since the epoch, taken from System.currentTimeMillis in the Context
     * constructor.
     */
    private long time;
    // No picture is an empty path, no recording is the "nothing" uri.
    private String imagePath = "";
    private Uri audioPath = Uri.parse("nothing");

    // Constructor
    public DreamRecord() {
        // Leaves the name, colour and time unset, for records filled through the setters.
        story = NO_STORY;
    }

    public DreamRecord(Context context) {
        story = NO_STORY;

        // Save context
        mContext = context;

        // Set default values
        name = mContext.getResources().getString(R.string.default_dream_name);
        // A random index picks any entry of the shared palette, as AlarmRecord does.
        color = ColorListViewAdapter.colorCode[
                new Random().nextInt(ColorListViewAdapter.colorCode.length)];
        time = System.currentTimeMillis();
    }

    /**
     * Must read in the same order writeToParcel writes: id, name, story, color, time, imagePath,
     * audioPath.
     */
    public DreamRecord(Parcel in) {
        id = in.readInt();
        name = in.readString();
        story = in.readString();
        color = in.readString();
        time = in.readLong();
        imagePath = in.readString();
        audioPath = Uri.parse(in.readString());
    }

    /** ====== */
    /** GETTER */
    /** ====== */
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStory() {
        return story;
    }

    public String getColor() {
        return color;
    }

    public long getTime() {
        return time;
    }

    public String getImagePath() {
        return imagePath;
    }

    public Uri getAudioPath() {
        return audioPath;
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

    public void setName(String name) {

        this.name = name;
    }

    public void setStory(String story) {

        this.story = story;
    }

    public void setColor(String color) {

        this.color = color;
    }

    public void setTime(long time) {

        this.time = time;
    }

    public void setImagePath(String imagePath) {

        this.imagePath = imagePath;
    }

    public void setAudioPath(Uri audioPath) {

        this.audioPath = audioPath;
    }

    /** ===== */
    /** UTILS */
    /** ===== */
    public int getDarkerColor() {

        // Get color
        int colorInt = Color.parseColor(color);

        // Compute darker color
        float[] hsv = new float[3];
        // Uses the same 80% brightness scaling as AlarmRecord.getDarkerColor; color must be a code
        // Color.parseColor accepts.
        Color.colorToHSV(colorInt, hsv);
        float darkValue = (float) 0.8;
        hsv[2] *= darkValue;

        return Color.HSVToColor(hsv);
    }

    //---------------- PARCELABLE ----------------//
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        public DreamRecord createFromParcel(Parcel in) {
            return new DreamRecord(in);
        }

        public DreamRecord[] newArray(int size) {
            return new DreamRecord[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mContext is not written. audioPath travels as its string and is parsed back into a Uri
        // on read.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(story);
        dest.writeString(color);
        dest.writeLong(time);
        dest.writeString(imagePath);
        dest.writeString(audioPath.toString());
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

}
