/*
 * A compound view for choosing an hour and a minute. It starts at the current time, and each field
 * has its own up and down buttons plus a text box. The text boxes hold the real values: the
 * getters and step methods re-read their text, treat blank as 0, and update the hour and minute
 * fields. A shared touch listener starts a chain of RptUpdater runs every 110 ms while mLoop is
 * true. viewToHandle names the pressed button, and the run uses it to choose among the four step
 * actions. Values written to the boxes go through addFirstZero, so they show two digits.
 */
package com.gardavex.snapmeup;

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

import com.gardavex.snapmeup.general.InputFilterMinMax;

import java.util.Calendar;

public class CompoundTimepicker extends RelativeLayout 
{
	private ImageButton buttonHourUp;
	private ImageButton buttonHourDown;
	private ImageButton buttonMinuteUp;
	private ImageButton buttonMinuteDown;
	private EditText viewHour;
	private EditText viewMinute;
	private int hour;
	private int minute;
	/**
	 * Set to the hour-up button in initialize so the first run never reads null.
	 */
	private View viewToHandle;
	
	public CompoundTimepicker(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(context);
	}
	
	public CompoundTimepicker (Context context)
	{
		super(context);
		initialize(context);
	}
	
	public CompoundTimepicker (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Re-parses the text box and stores the result in hour; blank text counts as 0.
	 */
	public int getHour()
	{
		String hourFromView = viewHour.getText().toString();
		if (hourFromView.trim().equals(""))
			hourFromView = "0";
		hour = Integer.parseInt(hourFromView);
		return hour;
	}
	
	public int getMinute()
	{
		String minuteFromView = viewMinute.getText().toString();
		if (minuteFromView.trim().equals(""))
			minuteFromView = "0";
		minute = Integer.parseInt(minuteFromView);
		return minute;
	}
	
	/**
	 * Builds hour:minute with the hour text as shown and the minute always two digits: hour "7"
	 * and minute "5" give "7:05", and two blank boxes give "0:00".
	 */
	public String getTextTime()
	{
		String hourFromView = viewHour.getText().toString();
		if (hourFromView.trim().equals(""))
			hourFromView = "0";
		
		String minuteFromView = viewMinute.getText().toString();
		if (minuteFromView.trim().equals(""))
			minuteFromView = "0";
		
		return hourFromView + ":" + addFirstZero(Integer.parseInt(minuteFromView));
	}
	
	/**
	 * Sets only the field; the box is not touched, and the next getHour or step overwrites the
	 * field from the box.
	 */
	public void setHour(int providedHour)
	{
		hour = providedHour;
	}
	
	public void setMinute(int providedMinute)
	{
		minute = providedMinute;
	}
	
	/**
	 * Writes to the box with padding, so 7 shows as "07"; the hour field stays unchanged until the
	 * box is read back.
	 */
	public void setTextHour(int providedHour)
	{
		viewHour.setText(addFirstZero(providedHour));
	}
	
	public void setTextMinute(int providedMinute)
	{
		viewMinute.setText(addFirstZero(providedMinute));
	}
	
	private void initialize(Context context)
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mInflater.inflate(R.layout.compound_timepicker, this);
		buttonHourUp = (ImageButton) findViewById(R.id.timepicker_hour_up);
		buttonHourDown = (ImageButton) findViewById(R.id.timepicker_hour_down);
		buttonMinuteUp = (ImageButton) findViewById(R.id.timepicker_minute_up);
		buttonMinuteDown = (ImageButton) findViewById(R.id.timepicker_minute_down);
		viewToHandle = buttonHourUp;
		buttonHourUp.setOnTouchListener(changeTimeButtonTLST);
		buttonHourDown.setOnTouchListener(changeTimeButtonTLST);
		buttonMinuteUp.setOnTouchListener(changeTimeButtonTLST);
		buttonMinuteDown.setOnTouchListener(changeTimeButtonTLST);
		viewHour = (EditText) findViewById(R.id.timepicker_hour);
		viewMinute = (EditText) findViewById(R.id.timepicker_minute);
		// Filters built with the bounds 0–23 and 0–59, the same ranges the step methods wrap
		// within.
		viewHour.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 23)});
		viewMinute.setFilters(new InputFilter[]{ new InputFilterMinMax(0, 59)});
		// Seeds both fields from the device's current local time and shows them padded, for
		// example 9:05 as "09" and "05".
		Calendar mCalendar = Calendar.getInstance();
		hour = mCalendar.get(Calendar.HOUR_OF_DAY);
		minute = mCalendar.get(Calendar.MINUTE);
		viewHour.setText(addFirstZero(hour));
		viewMinute.setText(addFirstZero(minute));
		setSaveEnabled(true);
	}
	
	private View.OnTouchListener changeTimeButtonTLST = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent mEvent) 
		{
			if (mEvent.getAction() ==  MotionEvent.ACTION_DOWN)
			{
				viewToHandle = view;
				mLoop = true;
				// Clears any queued run from an earlier press so two chains never step at once,
				// for example when a button is pressed again right after release.
				repeatUpdateHandler.removeCallbacksAndMessages(null);
				repeatUpdateHandler.post(new RptUpdater());
			}
			if ((mEvent.getAction() ==  MotionEvent.ACTION_UP || 
			     mEvent.getAction() ==  MotionEvent.ACTION_CANCEL) && mLoop)
			{
				mLoop = false;
			}
			// Returning false leaves the event unconsumed, so the buttons keep their default press
			// behaviour.
			return false;
	     }
	};
	
	/**
	 * Steps the hour up when change is true, otherwise down, wrapping so 23 goes to 0 and 0 goes
	 * to 23.
	 */
	private void setViewHour(boolean change)
	{
		String stringHour = viewHour.getText().toString();
		if (stringHour.trim().equals(""))
			hour = 0;
		else
			hour = Integer.parseInt(stringHour);
		if (change)
		{
			hour++;
			if (hour == 24)
				hour = 0;
			viewHour.setText(addFirstZero(hour));
		}
		else
		{
			hour--;
			if (hour == -1)
				hour = 23;
			viewHour.setText(addFirstZero(hour));
		}
	}
	
	/**
	 * Steps the minute with wrap-around, 59 to 0 and 0 to 59; wrapping never carries into the
	 * hour.
	 */
	private void setViewMinute(boolean change)
	{
		String stringMinute = viewMinute.getText().toString();
		if (stringMinute.trim().equals(""))
			minute = 0;
		else
			minute = Integer.parseInt(stringMinute);
		if (change)
		{
			minute++;
			if (minute == 60)
				minute = 0;
			viewMinute.setText(addFirstZero(minute));
		}
		else
		{
			minute--;
			if (minute == -1)
				minute = 59;
			viewMinute.setText(addFirstZero(minute));
		}
	}
	
	private Handler repeatUpdateHandler = new Handler();
	private boolean mLoop = false;
	
	private class RptUpdater implements Runnable 
	{
		private int REP_DELAY = 110;
		
		@Override
	    public void run() 
		{
	        if(mLoop) 
	        {
	        	// Dispatches on the pressed button's id; any other id just keeps the chain alive
	        	// without changing a value.
	        	switch (viewToHandle.getId())
	        	{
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
						
					default: break;
	        	}
	            // Queues the next step while the button is held; once mLoop is false, the
	            // following run posts nothing and stops.
	            repeatUpdateHandler.postDelayed(new RptUpdater(),REP_DELAY);
	        }
	    }
	}

	/**
	 * Pads only 0 to 9 with a leading zero: 7 gives "07", while 12 and negatives are left as they
	 * are.
	 */
	private String addFirstZero(int value)
	{
		String correctedValue;
		if (value >= 0 && value < 10)
		{
			correctedValue = "0" + String.valueOf(value);
		} else
			correctedValue = String.valueOf(value);
		return correctedValue;
	}
}
