/*
 * A time-entry widget that inflates a layout with hour and minute text fields, press-and-hold
 * up/down arrow buttons and AM/PM buttons. Pressing an arrow records which button was touched and
 * starts a Handler chain that steps the matching field every 110 ms until the finger lifts. Input
 * filters keep typed values within 0–23 and 0–59, or hour 0–12 once 12-hour mode is on. Call
 * setTimeFormat before setTextHourAndMinute, since the 12-hour display depends on the flag it
 * sets; getHour converts the shown hour and the AM/PM choice back to 24-hour form.
 */
package com.gardavex.snapmeup.view;

import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.model.AlarmRecord;

import java.util.Calendar;

public class TimePicker extends RelativeLayout {

	private ImageButton buttonHourUp, buttonHourDown,
						 buttonMinuteUp, buttonMinuteDown;
	private Button buttonAm, buttonPm;
	private EditText viewHour, viewMinute;
	private Context mContext;
	/**
	 * The arrow button whose press is being repeated; RptUpdater switches on its id, and it starts
	 * as hour-up so it is never null.
	 */
	private View viewToHandle;
	private Handler repeatUpdateHandler = new Handler();
	private boolean isAmPmActive = false;
	/**
	 * timeFormat holds Calendar.AM or Calendar.PM; it starts at 0, which is Calendar.AM.
	 */
	private int hour, minute, timeFormat;
	/**
	 * True while an arrow is held; each RptUpdater tick checks it to decide whether to step and
	 * reschedule.
	 */
	private boolean mLoop = false;
	
	public TimePicker(Context context) {
		super(context);
		initialize(context);
	}
	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public TimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	private void initialize(Context context){
		this.mContext = context;
	    
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflating with this as the root attaches the layout's children here, so the findViewById
	    // calls below find them.
	    inflater.inflate(R.layout.time_picker, this);
        
		//Instantiate
		buttonHourUp = (ImageButton) findViewById(R.id.timepicker_hour_up);
        buttonHourDown = (ImageButton) findViewById(R.id.timepicker_hour_down);
        buttonMinuteUp = (ImageButton) findViewById(R.id.timepicker_minute_up);
        buttonMinuteDown = (ImageButton) findViewById(R.id.timepicker_minute_down);
        
        //Set Up and Down Buttons
        buttonHourUp.setOnTouchListener(changeTimeButtonTLST);
        buttonHourDown.setOnTouchListener(changeTimeButtonTLST);
        buttonMinuteUp.setOnTouchListener(changeTimeButtonTLST);
        buttonMinuteDown.setOnTouchListener(changeTimeButtonTLST);
        viewToHandle = buttonHourUp;
        
        buttonAm = (Button) findViewById(R.id.button_am);
        buttonPm = (Button) findViewById(R.id.button_pm);
        buttonAm.setOnClickListener(ampmButtonLST);
        buttonPm.setOnClickListener(ampmButtonLST);
        
        viewHour = (EditText) findViewById(R.id.timepicker_hour);
        viewMinute = (EditText) findViewById(R.id.timepicker_minute);
        // setTimeFormat later replaces the hour filter with a 0–12 range for 12-hour mode.
        viewHour.setFilters(new InputFilter[] { new MinMaxInputFilter(0, 23) });
        viewMinute.setFilters(new InputFilter[] { new MinMaxInputFilter(0, 59) });
       
        this.setSaveEnabled(true);
	}
	
	public int getHour(){ 
		String hourFromView = viewHour.getText().toString();
    	// An emptied field reads as 0; deletions always reach the text because the filter can only
    	// replace inserted text.
    	if (hourFromView.trim().equals(""))
    		hourFromView = "0";
    	this.hour = Integer.parseInt(hourFromView);
    	
    	if( isAmPmActive ){
	    	Calendar mCalendar = Calendar.getInstance();
	    	// Calendar.HOUR runs 0–11, so % 12 maps a displayed 12 to 0: "12" with PM gives
	    	// HOUR_OF_DAY 12, "12" with AM gives 0, "03" with PM gives 15.
	    	mCalendar.set(Calendar.HOUR, hour % 12);
	    	mCalendar.set(Calendar.MINUTE, getMinute());
	    	mCalendar.set(Calendar.SECOND, 0);
	    	mCalendar.set(Calendar.AM_PM, timeFormat);
	    	this.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
    	}
    	return this.hour;
    }

	public int getMinute(){ 
    	String minuteFromView = viewMinute.getText().toString();
    	if (minuteFromView.trim().equals(""))
    		minuteFromView = "0";
    	this.minute = Integer.parseInt(minuteFromView);
    	return this.minute;
    }
	/**
	 * providedHour only picks AM or PM here, for example 15 gives PM; the fields' text is not
	 * changed, so call setTextHourAndMinute afterwards.
	 */
	public void setTimeFormat(boolean amPm, int providedHour, int providedMinute) {
		this.isAmPmActive = amPm;
		
		if(isAmPmActive){
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.set(Calendar.HOUR_OF_DAY, providedHour);
			mCalendar.set(Calendar.MINUTE, providedMinute);
			mCalendar.set(Calendar.SECOND, 0);
			timeFormat = mCalendar.get(Calendar.AM_PM);
			tintTimeFormatButton();
			viewHour.setFilters(new InputFilter[] { new MinMaxInputFilter(0, 12) });
			buttonAm.setVisibility(VISIBLE);
			buttonPm.setVisibility(VISIBLE);
		}
	}
	
    /**
     * Only stores the values; getHour and getMinute re-read the text fields and overwrite them.
     */
    public void setHourAndMinute( int providedHour, int providedMinute){
    
    	this.hour = providedHour;
    	this.minute = providedMinute;
    
    }
    
    public void setTextHourAndMinute( int providedHour, int providedMinute){
    
    	
    	
    	if (isAmPmActive){
    		Calendar mCalendar = Calendar.getInstance();
    		mCalendar.set(Calendar.HOUR_OF_DAY, providedHour);
    		mCalendar.set(Calendar.MINUTE, providedMinute);
    		mCalendar.set(Calendar.SECOND, 0);
    		// HOUR gives 0–11, so 15:30 shows as 03 and noon shows as 00, which getHour maps back
    		// to 12 when PM is selected.
    		viewHour.setText(AlarmRecord.addFirstZero(mCalendar.get(Calendar.HOUR)));
    		viewMinute.setText(AlarmRecord.addFirstZero(mCalendar.get(Calendar.MINUTE)));
    	} else {
    		viewHour.setText(AlarmRecord.addFirstZero(providedHour));
    		viewMinute.setText(AlarmRecord.addFirstZero(providedMinute));
    	}
    }
    
    private void setViewHour(boolean change){
    	String stringHour;
    	
    	stringHour = viewHour.getText().toString();
    	if (stringHour.trim().equals(""))
    		hour = 0;
    	else
    		hour = Integer.parseInt(stringHour);
 
        if(change){
    		hour++;  
    		// && binds tighter than ||, so the hour wraps to 0 after 12 in 12-hour mode, or after
    		// 23 in either mode.
    		if( isAmPmActive && hour == 13 || hour == 24 ) hour = 0;
    		viewHour.setText(AlarmRecord.addFirstZero(hour));
    	} else { 
    		hour--;
    		if(hour < 0){
    			// Stepping down from 0 wraps to the top of the current range.
    			if(isAmPmActive) hour = 12;
   				else hour = 23;
    		}
    		viewHour.setText(AlarmRecord.addFirstZero(hour));
    	}
    }

    private void setViewMinute(boolean change){
    	String stringMinute;
    	
    	stringMinute = viewMinute.getText().toString();
    	if (stringMinute.trim().equals(""))
    		minute = 0;
    	else
    		minute = Integer.parseInt(stringMinute);
    	
    	// Minutes wrap both ways, 59 to 0 going up and 0 to 59 going down.
    	if(change){
    		minute++;
    		if(minute == 60) minute = 0;
    		viewMinute.setText(AlarmRecord.addFirstZero(minute));
    	} else {
    	    minute--;
    	    if(minute == -1) minute = 59;
    	    viewMinute.setText(AlarmRecord.addFirstZero(minute));
    	}
    }
    
	private void tintTimeFormatButton(){
		 // The selected half of the day gets the whitey colour and the other gets whitealpha.
		 if( timeFormat == Calendar.PM ){
			 buttonAm.setTextColor(mContext.getResources().getColor(R.color.whitealpha));
	        	buttonPm.setTextColor(mContext.getResources().getColor(R.color.whitey));
	    	}
	    	else {
	    		buttonAm.setTextColor(mContext.getResources().getColor(R.color.whitey));
	        	buttonPm.setTextColor(mContext.getResources().getColor(R.color.whitealpha));
	    	} 
	}
    
    private OnTouchListener changeTimeButtonTLST = new OnTouchListener() {
    	
		@Override
		public boolean onTouch(View v, MotionEvent mEvent) {
			if(mEvent.getAction() == MotionEvent.ACTION_DOWN){
				viewToHandle = v;
				mLoop = true;
				// Dropping pending runnables first keeps two repeat chains from running at once;
				// post runs the first step right away.
				repeatUpdateHandler.removeCallbacksAndMessages(null);
				repeatUpdateHandler.post( new RptUpdater() );
			} 
			// Clearing mLoop makes the next scheduled tick neither step nor reschedule.
			if (mEvent.getAction() == MotionEvent.ACTION_UP || mEvent.getAction() == MotionEvent.ACTION_CANCEL )    {
				if(mLoop)
				mLoop = false;
			}
			
			// Returning false leaves the event unconsumed, so the button still handles it
			// normally.
			return false;
		}
    };

    
    private OnClickListener ampmButtonLST = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// Each click flips between AM and PM and retints both buttons.
			timeFormat = (timeFormat == Calendar.AM ) ? Calendar.PM : Calendar.AM;
			tintTimeFormatButton();
		}
    	
    };
 
    private class RptUpdater implements Runnable {
    	
    	/**
    	 * Delay in milliseconds between steps while an arrow is held.
    	 */
    	private int REP_DELAY = 110;
    	
        public void run() {
            if( mLoop ) {
            	 switch (viewToHandle.getId()){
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
            	 // Each tick posts a fresh runnable. The chain ends when run() sees mLoop false,
            	 // or when the next press removes it.
            	 repeatUpdateHandler.postDelayed( new RptUpdater(), REP_DELAY );
            }
        }
    }
    /**
     * Accepts an edit only if the resulting text is a number in range with at most two characters;
     * returning null keeps the edit, and returning "" drops the inserted text.
     */
    private class MinMaxInputFilter implements InputFilter {

        private int min, max;

        public MinMaxInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Throws NumberFormatException if either string is not an integer.
         */
        public MinMaxInputFilter(String min, String max) {
            this.min = Integer.parseInt(min);
            this.max = Integer.parseInt(max);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // Takes the current text without the range being replaced (dstart to dend).
                String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
                // Inserts the new text at dstart; for example, typing 9 after 5 in the minute
                // field gives "59", which passes, while typing 6 after 2 in a 0–23 hour field
                // gives "26", which is rejected.
                newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
                int input = Integer.parseInt(newVal);
                if (isInRange(min, max, input) && newVal.length() <=2 )
                    return null;
            } catch (NumberFormatException nfe) { }
            
            return "";
        }

        private boolean isInRange(int a, int b, int c) {
            // Accepts c within the two bounds whichever order they are given in.
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }
    }
}
