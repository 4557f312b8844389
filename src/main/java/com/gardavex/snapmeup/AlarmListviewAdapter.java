/*
 * Shows each alarm row from a database cursor as a card whose switch enables or disables that
 * alarm. newView inflates a blank row, and bindView fills it; CursorAdapter calls bindView for
 * every visible position, including recycled views. bindView turns the cursor's current row into
 * an AlarmRecord through DatabaseHelper and copies its time, name, days, colour and state into the
 * row. Toggling the switch saves the new state, schedules or cancels the alarm through
 * AlarmManagerHelper, then recolours the text with setRowColor.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AlarmListviewAdapter extends CursorAdapter {
  private Context mContext;
  private LayoutInflater mInflater;
  private Cursor mCursor;

  private DatabaseHelper databaseHelper;

  public AlarmListviewAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
    mContext = context;
    mInflater = LayoutInflater.from(mContext);
    mCursor = c;
    databaseHelper = new DatabaseHelper(mContext);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
	final AlarmRecord myAlarm;
	// Reads the row the adapter has already moved the cursor to; the record is final so the switch
	// listener below acts on this row's alarm.
	myAlarm = databaseHelper.fillAlarmFromCursor(cursor);
	myAlarm.setAlarmContext(mContext);
	final CardView cardView = (CardView) view.findViewById(R.id.alarm_card_view);
	  
	final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.alarm_box);
    final TextView textHour = (TextView) view.findViewById(R.id.alarm_hour);
    final TextView textMinute = (TextView) view.findViewById(R.id.alarm_minute);
    final TextView textName = (TextView) view.findViewById(R.id.alarm_name);
    final TextView textDays = (TextView) view.findViewById(R.id.alarm_days);
    final SwitchCompat switchState = (SwitchCompat) view.findViewById(R.id.alarm_state);
   
    textHour.setText(myAlarm.getTextHour());
    textMinute.setText(":"+myAlarm.getTextMinute());
    textName.setText(myAlarm.getName());
    textDays.setText(myAlarm.getTextDays());
    
    setRowColor(textHour, textMinute, textName,textDays, myAlarm.getState());
    
    // Color.parseColor throws IllegalArgumentException on a string it cannot read, so the stored
    // colour must be in a form it accepts, such as "#RRGGBB".
    cardView.setCardBackgroundColor(Color.parseColor(myAlarm.getColor()));
    
	  
	// The state is saved to the database before the alarm is scheduled or cancelled, and
	// turnOnAlarm is called with true so the time-left toast appears.
	CompoundButton.OnCheckedChangeListener SwitchLST = new CompoundButton.OnCheckedChangeListener() {
		@Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		    if (isChecked) { 
			    myAlarm.setState(true);
		    	databaseHelper.changeAlarmState(myAlarm.getId(),myAlarm.getState());
		    	AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, true);
		    	setRowColor(textHour, textMinute, textName,textDays, myAlarm.getState());
			} else {
				myAlarm.setState(false);
				databaseHelper.changeAlarmState(myAlarm.getId(),myAlarm.getState());
				AlarmManagerHelper.turnOffAlarm(mContext, myAlarm);
				setRowColor(textHour, textMinute, textName,textDays, myAlarm.getState());
			}
			
		}
	}; 
    
    // A recycled view still carries the listener from the row it showed before; without clearing
    // it, setChecked below would fire that listener and save and reschedule the wrong alarm.
    switchState.setOnCheckedChangeListener(null);
	if ( myAlarm.getState() ) { 
		switchState.setChecked(true);
	} else {
		switchState.setChecked(false);
	}

	// Attached only after the switch shows the stored state, so only a user toggle reaches it.
	switchState.setOnCheckedChangeListener(SwitchLST); 	  
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = mInflater.inflate(R.layout.listview_alarm, parent, false);
    return view;
  }

/**
 * Enabled rows use the text_white colour and disabled rows use text_white_60, on all four text
 * views; it runs on every bind and after every toggle.
 */
private void setRowColor(TextView textHour, TextView textMinute, TextView textName,TextView textDays, boolean state) {
	if ( state ) { 
		textHour.setTextColor(mContext.getResources().getColor(R.color.text_white));
		textMinute.setTextColor(mContext.getResources().getColor(R.color.text_white));
		textName.setTextColor(mContext.getResources().getColor(R.color.text_white));
		textDays.setTextColor(mContext.getResources().getColor(R.color.text_white));
	} else {
		textHour.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
		textMinute.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
		textName.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
		textDays.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
	}
}
}
