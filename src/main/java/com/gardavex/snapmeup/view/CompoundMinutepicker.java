/*
 * Compound minute picker: a text field limited to 1 to 60, with up and down buttons that step it
 * and wrap around, repeating every 110 ms while a button is held. The text field holds the real
 * value. The minute int seeds the text and is then recomputed from the text on each step and on
 * each getMinute call. Each touch sets which button is handled and raises a flag. That flag keeps
 * a self-reposting Runnable on the Handler going until the finger lifts.
 */
package com.gardavex.snapmeup.view;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.general.InputFilterMinMax;

public class CompoundMinutepicker extends RelativeLayout{
	private ImageButton buttonMinuteDown;
	private ImageButton buttonMinuteUp;
	private EditText viewMinute;
	private View viewToHandle;
	
	/**
	 * Starts at 1 so initialize shows "1", the lowest value the filter allows.
	 */
	private int minute=1;
	
	public CompoundMinutepicker(Context context) {
		super(context);
		initialize(context);
	}
	public CompoundMinutepicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public CompoundMinutepicker(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    initialize(context);
	}
	
	/**
	 * Empty text counts as 1, the lower bound, so parseInt never sees an empty string.
	 */
	public int getMinute(){
		String minuteFromView = viewMinute.getText().toString();
		if(minuteFromView.trim().equals("")) minuteFromView = "1";
		minute = Integer.parseInt(minuteFromView);
		return minute;
	}
	public String getTextMinute(){
		String minuteFromView = viewMinute.getText().toString();
		if(minuteFromView.trim().equals("")) minuteFromView = "1";
		return minuteFromView;
	}
	
	/**
	 * Stores the int only: the text field is unchanged, and getMinute overwrites this value from
	 * the text.
	 */
	public void setMinute(int providedMinute){
		this.minute=providedMinute;
	}
	
	public void setTextMinute(int providedMinute){
		viewMinute.setText(String.valueOf(providedMinute));
	}
	
	private void initialize(Context context){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.compound_minutepicker, this);
		
		buttonMinuteUp = (ImageButton) findViewById(R.id.minutepicker_minute_up);
		buttonMinuteDown = (ImageButton) findViewById(R.id.minutepicker_minute_down);
		// Defaults to the up button so viewToHandle is never null when an updater runs.
		viewToHandle = buttonMinuteUp;
		buttonMinuteUp.setOnTouchListener(changeMinuteButtonTLST);
		buttonMinuteDown.setOnTouchListener(changeMinuteButtonTLST);
		
		viewMinute = (EditText) findViewById(R.id.minutepicker_minute);
		viewMinute.setFilters(new InputFilter[]{new InputFilterMinMax(1,60)});
		viewMinute.setText(String.valueOf(minute));

		setSaveEnabled(true);
	}
	
	private void setViewMinute(boolean change){
		String stringMinute = viewMinute.getText().toString();
		if(stringMinute.trim().equals("")) minute = 1;
		else minute = Integer.parseInt(stringMinute);
		
		if (change) {
			minute++;
			// Wraps at both ends: 60 stepped up gives 1, and 1 stepped down gives 60.
			if (minute == 61) minute = 1;
			viewMinute.setText(String.valueOf(minute));
		} else {
			minute--;
			if (minute == 0) minute = 60;
			viewMinute.setText(String.valueOf(minute));
		}
	}
	
	private Handler repeatUpdateHandler = new Handler();
	private boolean mLoop = false;
	/**
	 * Each run steps the minute for the button last pressed, then posts a fresh updater REP_DELAY
	 * ms later, so holding a button keeps stepping.
	 */
	private class RptUpdater implements Runnable {
		private int REP_DELAY=110;
		public void run() {
			// Checked on every run, so the updater already queued at release ends the chain
			// without a step.
			if (mLoop) {
				switch(viewToHandle.getId()){
				case R.id.minutepicker_minute_up:
					setViewMinute(true);
					break;
				case R.id.minutepicker_minute_down:
					setViewMinute(false);
					break;
				}
				repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
			}
		}
	}

	private View.OnTouchListener changeMinuteButtonTLST = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent mEvent) {
			if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
				viewToHandle = view;
				mLoop = true;
				// Drops any queued updater so a quick second press does not run two chains at
				// once.
				repeatUpdateHandler.removeCallbacksAndMessages(null);
				// post, not postDelayed, so the first step happens at once on press.
				repeatUpdateHandler.post(new RptUpdater());
			}
			if ((mEvent.getAction() == MotionEvent.ACTION_UP || mEvent.getAction() == MotionEvent.ACTION_CANCEL) && mLoop) {
				mLoop = false;
			}
			// Returning false leaves the event to the button's own touch handling.
			return false;
		}
	};
	
}
