/*
 * A compound view for choosing a minute count. The user can type into a text box or hold an up or
 * down button, and stepping wraps within 5 to 90. The text box holds the real value: the getters
 * and setViewMinute re-read its text, treat blank as 5, and store the parsed number in the minute
 * field. Pressing a button starts a chain of RptUpdater runs on repeatUpdateHandler, one step
 * every 110 ms, for as long as mLoop stays true. Releasing or cancelling the press clears mLoop.
 * viewToHandle tells each run which button was pressed.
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

public class CompoundMinutepicker extends RelativeLayout 
{
	private ImageButton buttonMinuteUp;
	private ImageButton buttonMinuteDown;
	private EditText viewMinute;
	/**
	 * Starting value; initialize writes it into the text box.
	 */
	private int minute = 5;
	/**
	 * Set to the up button in initialize so it is never null before the first touch.
	 */
	private View viewToHandle;
	
	public CompoundMinutepicker(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initialize(context);
	}
	
	public CompoundMinutepicker (Context context)
	{
		super(context);
		initialize(context);
	}
	
	public CompoundMinutepicker (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	/**
	 * Reads the text box rather than the field and stores the parsed value in the field, so typed
	 * input wins over any earlier setMinute call.
	 */
	public int getMinute()
	{
		String minuteFromView = viewMinute.getText().toString();
		if (minuteFromView.trim().equals(""))
			minuteFromView = "5";
		minute = Integer.parseInt(minuteFromView);
		return minute;
	}
	
	/**
	 * Checks for blank with trim but returns the untrimmed text, so " 7" comes back as " 7".
	 */
	public String getTextMinute()
	{
		String minuteFromView = viewMinute.getText().toString();
		if (minuteFromView.trim().equals(""))
			minuteFromView = "5";
		return minuteFromView;
	}
	
	/**
	 * Stores the value only in the field; the text box keeps its old text, and the next getter or
	 * step overwrites the field from that text.
	 */
	public void setMinute(int providedMinute)
	{
		minute = providedMinute;
	}
	
	public void setTextMinute(int providedMinute)
	{
		viewMinute.setText(String.valueOf(providedMinute));
	}
	
	private void initialize(Context context)
	{
		// Inflating with this as the root attaches the layout's children to this view, so the
		// findViewById calls below can find them.
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mInflater.inflate(R.layout.compound_minutepicker, this);
		buttonMinuteUp = (ImageButton) findViewById(R.id.minutepicker_minute_up);
		buttonMinuteDown = (ImageButton) findViewById(R.id.minutepicker_minute_down);
		viewToHandle = buttonMinuteUp;
		buttonMinuteUp.setOnTouchListener(changeMinuteButtonTLST);
		buttonMinuteDown.setOnTouchListener(changeMinuteButtonTLST);
		viewMinute = (EditText) findViewById(R.id.minutepicker_minute);
		viewMinute.setFilters(new InputFilter[]{ new InputFilterMinMax(5, 90)});
		viewMinute.setText(String.valueOf(minute));
		setSaveEnabled(true);
	}
	
	private View.OnTouchListener changeMinuteButtonTLST = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent mEvent) 
		{
			if (mEvent.getAction() ==  MotionEvent.ACTION_DOWN)
			{
				viewToHandle = view;
				mLoop = true;
				// Drops any run still queued from an earlier press, so only one update chain is
				// active at a time.
				repeatUpdateHandler.removeCallbacksAndMessages(null);
				// The first run is posted with no delay, so a single tap steps the value once.
				repeatUpdateHandler.post(new RptUpdater());
			}
			if ((mEvent.getAction() ==  MotionEvent.ACTION_UP || 
			     mEvent.getAction() ==  MotionEvent.ACTION_CANCEL) && mLoop)
			{
				mLoop = false;
			}
			// Returning false leaves the event unconsumed, so the button still gets its normal
			// press handling.
			return false;
		}
	};
	
	/**
	 * When change is true the value goes up one, otherwise down one, with wrap-around: 90 goes to
	 * 91 and becomes 5, and 5 goes to 4 and becomes 90.
	 */
	private void setViewMinute(boolean change)
	{
		String stringMinute = viewMinute.getText().toString();
		if (stringMinute.trim().equals(""))
			minute = 5;
		else
			minute = Integer.parseInt(stringMinute);
		if (change)
		{
			minute++;
			if (minute == 91)
				minute = 5;
			viewMinute.setText(String.valueOf(minute));
		}
		else
		{
			minute--;
			if (minute == 4)
				minute = 90;
			viewMinute.setText(String.valueOf(minute));
		}
	}
	
	/**
	 * Built without a looper argument, so it runs its callbacks on the thread that constructs the
	 * view.
	 */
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
	        	switch (viewToHandle.getId())
	        	{
					case R.id.minutepicker_minute_up:
						setViewMinute(true);
						break;
						
					case R.id.minutepicker_minute_down:
						setViewMinute(false);
						break;
						
					default: break;
	        	}
	            // Each run queues a fresh updater 110 ms later; once mLoop is false, the next run
	            // does nothing and the chain ends.
	            repeatUpdateHandler.postDelayed(new RptUpdater(), REP_DELAY);
	        }
	    }
	}
}
