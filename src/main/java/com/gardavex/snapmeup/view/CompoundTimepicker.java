/*
 * Compound time picker with hour and minute text fields and up and down buttons that step each
 * field with wraparound, repeating while held. In 12-hour mode it also has AM and PM buttons. The
 * text fields and the amPm flag are the state. The hour and minute ints are recomputed from the
 * text on each step and each getter call. setTimeFormat must come before setTextHourAndMinute,
 * since the latter reads timeFormat to choose 12-hour or 24-hour display. getHour turns the shown
 * value back into an hour of the day.
 */
package com.gardavex.snapmeup.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.general.InputFilterMinMax;
import com.gardavex.snapmeup.model.AlarmRecord;

import java.util.Calendar;

public class CompoundTimepicker extends RelativeLayout{
	private ImageButton buttonHourDown;
	private ImageButton buttonHourUp;
	private ImageButton buttonMinuteDown;
	private ImageButton buttonMinuteUp;
	private Button buttonAm;
	private Button buttonPm;
	private EditText viewHour;
	private EditText viewMinute;
	private View viewToHandle;
	
	private int hour;
	private int minute;
	/**
	 * True for PM; set by setTimeFormat and flipped by the AM and PM buttons.
	 */
	private boolean amPm;
	/**
	 * True means 12-hour mode; it starts false, so the picker works in 24 hours until
	 * setTimeFormat(true, ...).
	 */
	private boolean timeFormat;
	
	public CompoundTimepicker(Context context) {
		super(context);
		initialize(context);
	}
	public CompoundTimepicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public CompoundTimepicker(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    initialize(context);
	}
	
	public int getHour(){
		int intAmPm=0;
		String hourFromView = viewHour.getText().toString();
		// Empty text counts as hour 0.
		if(hourFromView.trim().equals("")) hourFromView = "0";
		hour = Integer.parseInt(hourFromView);
		if(timeFormat){
			Calendar mCalendar = Calendar.getInstance();
			// Example: text "12" with PM gives HOUR 0 and AM_PM 1, so HOUR_OF_DAY is 12, while
			// with AM it is 0. Text "3" with PM gives 15.
			mCalendar.set(Calendar.HOUR, hour % 12);
			mCalendar.set(Calendar.MINUTE, getMinute());
			mCalendar.set(Calendar.SECOND, 0);
			if(amPm) intAmPm=1;
			mCalendar.set(Calendar.AM_PM, intAmPm);
			hour=mCalendar.get(Calendar.HOUR_OF_DAY);
		}
		return hour;
	}
	public int getMinute(){
		String minuteFromView = viewMinute.getText().toString();
		// Empty text counts as minute 0; the field is refreshed as a side effect.
		if(minuteFromView.trim().equals("")) minuteFromView = "0";
		minute = Integer.parseInt(minuteFromView);
		return minute;
	}
	
	/**
	 * providedHour is a 24-hour value used only to choose AM or PM; passing false changes nothing.
	 */
	public void setTimeFormat(boolean value, int providedHour, int providedMinute){
		this.timeFormat = value;
		if(timeFormat){
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.set(Calendar.HOUR_OF_DAY, providedHour);
			mCalendar.set(Calendar.MINUTE, providedMinute);
			mCalendar.set(Calendar.SECOND, 0);
			// AM_PM is 1 from HOUR_OF_DAY 12 on, so 12 or 18 select PM and 0 or 11 select AM.
			amPm=mCalendar.get(Calendar.AM_PM)!=0;
			if(amPm){
				buttonPm.setTextColor(Color.parseColor("#FFFFFF"));
			}else{
				buttonAm.setTextColor(Color.parseColor("#FFFFFF"));
			}
			// Replaces the 0 to 23 filter set in initialize, so the hour field now takes 0 to 12.
			viewHour.setFilters(new InputFilter[]{new InputFilterMinMax(0,12)});
			buttonAm.setVisibility(Button.VISIBLE);
			buttonPm.setVisibility(Button.VISIBLE);
		}
	}
	
	/**
	 * Stores the ints only; the text fields are unchanged, and the getters overwrite these values
	 * from the text.
	 */
	public void setHourAndMinute(int providedHour, int providedMinute){
		this.hour=providedHour;
		this.minute=providedMinute;
	}
	
	public void setTextHourAndMinute(int providedHour, int providedMinute){
		if(timeFormat){
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.set(Calendar.HOUR_OF_DAY, providedHour);
			mCalendar.set(Calendar.MINUTE, providedMinute);
			mCalendar.set(Calendar.SECOND, 0);
			// Calendar.HOUR is 0 to 11, so a provided 15 shows as 3 and 12 shows as 0 before
			// addFirstZero formats it.
			viewHour.setText(AlarmRecord.addFirstZero(mCalendar.get(Calendar.HOUR)));
			viewMinute.setText(AlarmRecord.addFirstZero(mCalendar.get(Calendar.MINUTE)));
		}else{
			viewHour.setText(AlarmRecord.addFirstZero(providedHour));
			viewMinute.setText(AlarmRecord.addFirstZero(providedMinute));
		}
	}
	
	private void initialize(Context context){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.compound_timepicker, this);
		
		buttonHourUp = (ImageButton) findViewById(R.id.timepicker_hour_up);
		buttonHourDown = (ImageButton) findViewById(R.id.timepicker_hour_down);
		buttonMinuteUp = (ImageButton) findViewById(R.id.timepicker_minute_up);
		buttonMinuteDown = (ImageButton) findViewById(R.id.timepicker_minute_down);
		buttonHourUp.setOnTouchListener(changeTimeButtonTLST);
		buttonHourDown.setOnTouchListener(changeTimeButtonTLST);
		buttonMinuteUp.setOnTouchListener(changeTimeButtonTLST);
		buttonMinuteDown.setOnTouchListener(changeTimeButtonTLST);
		// A default so viewToHandle is never null when an updater runs.
		viewToHandle = buttonHourUp;
		
		buttonAm = (Button) findViewById(R.id.button_am);
		buttonPm = (Button) findViewById(R.id.button_pm);
		buttonAm.setOnClickListener(ampmButtonLST);
		buttonPm.setOnClickListener(ampmButtonLST);
		
		viewHour = (EditText) findViewById(R.id.timepicker_hour);
		viewMinute = (EditText) findViewById(R.id.timepicker_minute);
		viewHour.setFilters(new InputFilter[]{new InputFilterMinMax(0,23)});
		viewMinute.setFilters(new InputFilter[]{new InputFilterMinMax(0,59)});
		
		setSaveEnabled(true);
	}
	private void setViewHour(boolean change){
		String stringHour = viewHour.getText().toString();
		if(stringHour.trim().equals("")) hour = 0;
		else hour = Integer.parseInt(stringHour);
		
		if(change){
			hour++;
			// Parsed as (timeFormat && hour==13) || hour==24: in 12-hour mode 12 steps up to 0,
			// and in 24-hour mode 23 steps up to 0.
			if(timeFormat && hour==13 || hour==24) hour = 0;
			viewHour.setText(AlarmRecord.addFirstZero(hour));
		}else{
			hour--;
			// Stepping down from 0 wraps to 12 in 12-hour mode and to 23 otherwise.
			if(hour<0) if(timeFormat) hour = 12; else hour = 23;
			viewHour.setText(AlarmRecord.addFirstZero(hour));
		}
	}
	
	private void setViewMinute(boolean change){
		String stringMinute = viewMinute.getText().toString();
		if(stringMinute.trim().equals("")) minute = 0;
		else minute = Integer.parseInt(stringMinute);
		
		if(change){
			minute++;
			// Minutes wrap both ways: 59 up gives 0, and 0 down gives 59.
			if(minute==60) minute=0;
			viewMinute.setText(AlarmRecord.addFirstZero(minute));
		}else{
			minute--;
			if(minute==-1) minute = 59;
			viewMinute.setText(AlarmRecord.addFirstZero(minute));
		}
	}
	
	private Handler repeatUpdateHandler = new Handler();
	private boolean mLoop = false;
	/**
	 * Each run steps the field for the button last pressed, then posts a fresh updater REP_DELAY
	 * ms later, so a held button keeps stepping.
	 */
	private class RptUpdater implements Runnable {
		private int REP_DELAY=110;
		public void run() {
			// Checked on every run, so after release the updater already queued ends the chain
			// without a step.
			if (mLoop) {
				switch(viewToHandle.getId()){
				case R.id.timepicker_hour_up:
					setViewHour(true);
					break;
				case R.id.timepicker_hour_down:
					setViewHour(false);
					break;
				case R.id.timepicker_minute_up:
					setViewMinute(true);
					break;
				case R.id.timepicker_minute_down:
					setViewMinute(false);
					break;
				}
				repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
			}
		}
	}

	private View.OnTouchListener changeTimeButtonTLST = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent mEvent) {
			if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
				viewToHandle = view;
				mLoop = true;
				// Drops any queued updater so a quick second press does not start a second chain.
				repeatUpdateHandler.removeCallbacksAndMessages(null);
				// post rather than postDelayed makes the first step happen at once on press.
				repeatUpdateHandler.post(new RptUpdater());
			}
			if ((mEvent.getAction() == MotionEvent.ACTION_UP || mEvent.getAction() == MotionEvent.ACTION_CANCEL) && mLoop) {
				mLoop = false;
			}
			// Returning false leaves the event to the button's own touch handling.
			return false;
		}
	};
	
	/**
	 * Clicking the button already selected does nothing. Clicking the other one flips amPm and
	 * gives it the full white text, dimming the former choice.
	 */
	private OnClickListener ampmButtonLST = new OnClickListener() {
		@Override
		public void onClick(View view){
			if(amPm){
				if(view.getId()!=R.id.button_pm){
					amPm=false;
					buttonAm.setTextColor(Color.parseColor("#FFFFFF"));
					buttonPm.setTextColor(Color.parseColor("#66FFFFFF"));
				}
			}else{
				if(view.getId()!=R.id.button_am){
					amPm=true;
					buttonAm.setTextColor(Color.parseColor("#66FFFFFF"));
					buttonPm.setTextColor(Color.parseColor("#FFFFFF"));
				}
			}
		}
	};
}
