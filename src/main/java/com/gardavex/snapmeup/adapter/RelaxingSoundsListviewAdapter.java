package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.R;

public class RelaxingSoundsListviewAdapter extends BaseAdapter {

	/**
	 * Eight slots are filled, but getCount reports seven, so the eighth entry is never shown as a
	 * row.
	 */
	private String[] soundsName = new String[8];
	private int[] soundsId = new int[8];
	private String[] soundsFilename = new String[8];
	private int lastPressedRowPosition = -1;
	private Context mContext;
    private LayoutInflater mInflater;
    private AudioManager mAudioManager;
    private MediaPlayer mMediaplayer;
    private int originalVolume; 


	public RelaxingSoundsListviewAdapter(Context context) {
		
		this.mContext = context;
        this.mInflater = LayoutInflater.from(this.mContext);
        
        setAudioManager();
        
        fillSoundsName();
        fillSoundsId();
        fillSoundsFilename();
	}
	
	/**
	 * Only valid after a row has been pressed; while lastPressedRowPosition is -1 this indexes out
	 * of bounds, so check checkIfThereIsLast first.
	 */
	public String getSoundNameLastPosition() {
		return soundsName[lastPressedRowPosition];
	}
	
	public String getSoundFilenameLastPosition() {
		return soundsFilename[lastPressedRowPosition];
	}
	

	public boolean checkIfThereIsLast() {
		return lastPressedRowPosition != -1 ? true : false;
	}

	public int getCount() {
		// Fixed at seven, so index 7 of the sound arrays never gets a row.
		return 7;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) { 
			convertView = this.mInflater.inflate(R.layout.listview_sound, parent, false);
		}
		
		//set sound text
		TextView textSound = (TextView) convertView.findViewById(R.id.listview_item_sound);
		textSound.setText(soundsName[position]);
		
		//retrieve icon
		ImageView iconSound = (ImageView) convertView.findViewById(R.id.listview_item_sound_icon);

		// a recycled row shows the icon only if its new position is the selected one
		iconSound.setVisibility(position == lastPressedRowPosition ? View.VISIBLE : View.GONE);
		
		// set tag with my prefix and current position
		convertView.setTag("myView"+position);
		
		return convertView;
	}
	
	/**
	 * Saves the music stream volume at creation so stopMediaplayerAndRestoreVolume can put it
	 * back.
	 */
	private void setAudioManager() {
		mAudioManager = (AudioManager) this.mContext.getSystemService(Context.AUDIO_SERVICE); 
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	private void fillSoundsName() {
		
		soundsName[0] = this.mContext.getResources().getString(R.string.autumn_rain); 
		soundsName[1] = this.mContext.getResources().getString(R.string.little_river); 
		soundsName[2] = this.mContext.getResources().getString(R.string.night_field); 
		soundsName[3] = this.mContext.getResources().getString(R.string.sea_waves); 
		soundsName[4] = this.mContext.getResources().getString(R.string.underwater); 
		soundsName[5] = this.mContext.getResources().getString(R.string.waterfall); 
		soundsName[6] = this.mContext.getResources().getString(R.string.windy_cave); 
		soundsName[7] = this.mContext.getResources().getString(R.string.winter_forest); 
	}
	
	private void fillSoundsId() {
		
		soundsId[0] = R.raw.autumn_rain; 
		soundsId[1] = R.raw.little_river; 
		soundsId[2] = R.raw.night_field; 
		soundsId[3] = R.raw.sea_waves; 
		soundsId[4] = R.raw.underwater; 
		soundsId[5] = R.raw.waterfall; 
		soundsId[6] = R.raw.windy_cave; 
		soundsId[7] = R.raw.winter_forest; 
	}
	
	private void fillSoundsFilename() {
		
		soundsFilename[0] = "autumn_rain"; 
		soundsFilename[1] = "little_river"; 
		soundsFilename[2] = "night_field"; 
		soundsFilename[3] = "sea_waves"; 
		soundsFilename[4] = "underwater"; 
		soundsFilename[5] = "waterfall"; 
		soundsFilename[6] = "windy_cave"; 
		soundsFilename[7] = "winter_forest"; 
	}
	
	public void startMusicFromPosition(ListView lv, int position) {
		
		if (lastPressedRowPosition != -1) {
			
			// get the correct row element using the tag; a row scrolled off screen has none, and
			// getView hides its icon when the row is shown again
			RelativeLayout rowOld = (RelativeLayout) lv.findViewWithTag("myView"+String.valueOf(lastPressedRowPosition));
		
			// hide the icon of the previously selected row
			if (rowOld != null) {
				ImageView imageCheckedOld = (ImageView) rowOld.findViewById(R.id.listview_item_sound_icon);
				imageCheckedOld.setVisibility(View.GONE);
			}
		}
		
		// set new selection
		lastPressedRowPosition = position;
		
		// get the correct row element using the tag
		RelativeLayout rowNew = (RelativeLayout) lv.findViewWithTag("myView"+String.valueOf(lastPressedRowPosition));
	
		// show the icon of the newly selected row
		ImageView imageCheckedNew = (ImageView) rowNew.findViewById(R.id.listview_item_sound_icon);
		imageCheckedNew.setVisibility(View.VISIBLE);
		
		// get max system volume
		int volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
	    // half of the max volume
	    volume = (int) (volume/2);
	    
	    // set new volume, but don't show it on screen
	    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	    
	    
		
		// A player that exists is stopped if it plays, then released before it is replaced below.
		if (mMediaplayer != null) {
			if (mMediaplayer.isPlaying()) {
				mMediaplayer.stop();
			}
			mMediaplayer.release();
			mMediaplayer = null;
		}
		
		// The three sound arrays share indexes, so position picks the matching raw resource here
		// and the name and filename elsewhere.
		mMediaplayer = MediaPlayer.create(this.mContext, soundsId[position]);
		mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaplayer.setLooping(true);
		mMediaplayer.start();
	}
	
	/**
	 * Volume is restored only when a player has been created.
	 */
	public void stopMediaplayerAndRestoreVolume() {
		
		if (mMediaplayer != null) { 
			mMediaplayer.stop();
			mMediaplayer.release();
			mMediaplayer = null;
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		}
	}
	
	public boolean isDoubleRowClick(int position) {
		return lastPressedRowPosition == position ? true : false;
	}
	
}
