package com.gardavex.snapmeup.adapter;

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

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;

/**
 * The Alarm list view adapter.
 */
public class AlarmListviewAdapter extends CursorAdapter {

    //Private variables used for the corresponding list view
    private Context mContext;
    /**
     * Kept for reference; binding always uses the cursor passed to bindView.
     */
    private Cursor mCursor; //The cursor containing all the alarms records
    private LayoutInflater mInflater; //To inflate the views involved in the list
    private SettingData mSetting;
    private DatabaseHelper databaseHelper;

    /**
     * Constructor from context and cursor.
     */
    public AlarmListviewAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCursor = cursor;
        // Initialize the database.
        databaseHelper = new DatabaseHelper(mContext);
        // A snapshot of the settings at creation; setAdapterSettings replaces it when settings
        // change.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
    }

    /**
     * Binding the alarm record data with the visual objects of a corresponding alarm row within the listview.
     * All alarm behaviour (Color, texts, like enabled, on and off days) is coded in this method.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //Filling the alarm with the current cursor data
        final AlarmRecord myAlarm = databaseHelper.fillAlarmFromCursor(cursor);
        // The context is set on the record before getTextDays and the colors are read from it.
        myAlarm.setContext(mContext);
        //Initializing the card view.
        CardView cardView = (CardView) view.findViewById(R.id.alarm_card_view);

        //Initializing the rows.
        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.alarm_box);
        final TextView textHour = (TextView) view.findViewById(R.id.alarm_hour);
        final TextView textMinute = (TextView) view.findViewById(R.id.alarm_minute);
        final TextView textTimeFormat = (TextView) view.findViewById(R.id.alarm_time_format);
        final TextView textName = (TextView) view.findViewById(R.id.alarm_name);
        final TextView textDays = (TextView) view.findViewById(R.id.alarm_days);

        //Initializing the alarm state switch.
        SwitchCompat switchState = (SwitchCompat) view.findViewById(R.id.alarm_state);

        //Set the time format (24 or AM/PM)
        AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, myAlarm, mSetting);

        //Displays the alarm name
        textName.setText(myAlarm.getName());
        textDays.setText(myAlarm.getTextDays());

        //sets the color of the text.
        setRowColor(textHour, textMinute, textTimeFormat, textName, textDays, myAlarm.getState());

        //Set the background color of the card in the list.
        cardView.setCardBackgroundColor(Color.parseColor(myAlarm.getColor()));


        //OnCheckChanged listener
        //sets the specific action of the alarm.
        //CASE of turing on
        CompoundButton.OnCheckedChangeListener SwitchLST = new CompoundButton.OnCheckedChangeListener() {
            // Each toggle writes the new state to the database first, then schedules or cancels
            // the system alarm, then recolors the row.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // set the alarm to on
                    myAlarm.setState(true);
                    //Change status to the database.
                    databaseHelper.updateAlarmState(myAlarm.getId(), myAlarm.getState());
                    //Set the next alarm manager.
                    AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, true);
                    //sets the color of the text.
                    setRowColor(textHour, textMinute, textTimeFormat, textName, textDays, myAlarm.getState());
                } else // Case of turning off
                {
                    // set the alarm to off
                    myAlarm.setState(false);
                    //Change status to the database.
                    databaseHelper.updateAlarmState(myAlarm.getId(), myAlarm.getState());
                    //Cancel the alarm manager.
                    AlarmManagerHelper.turnOffAlarm(mContext, databaseHelper, myAlarm);
                    //sets the color of the text.
                    setRowColor(textHour, textMinute, textTimeFormat, textName, textDays, myAlarm.getState());
                }
            }
        };

        //Detach the listener while restoring the switch state
        switchState.setOnCheckedChangeListener(null);

        //whether the alarm is set to on or off
        if (myAlarm.getState()) {
            switchState.setChecked(true);
        } else {
            switchState.setChecked(false);
        }
        //Setting the switch listener
        switchState.setOnCheckedChangeListener(SwitchLST);
    }

    /**
     * Inflate the alarm row view from xml.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.listview_alarm, parent, false);
    }

    /**
     * Set the alarm adapter settings.
     */
    public void setAdapterSettings(SettingData newSetting) {
        // Only later bindings use the new settings; rows already on screen keep their old time
        // format until rebound.
        mSetting = newSetting;
    }

    /**
     * Set the given color to the row of the list view.
     * whether its text is grey or white depending on the state of the alarm.
     */
    private void setRowColor(TextView textHour, TextView textMinute, TextView textTimeFormat, TextView textName, TextView textDays, boolean state) {
        // Enabled alarms are drawn in full white and disabled ones in the 60% white.
        if (state) {
            textHour.setTextColor(mContext.getResources().getColor(R.color.text_white));
            textMinute.setTextColor(mContext.getResources().getColor(R.color.text_white));
            textTimeFormat.setTextColor(mContext.getResources().getColor(R.color.text_white));
            textName.setTextColor(mContext.getResources().getColor(R.color.text_white));
            textDays.setTextColor(mContext.getResources().getColor(R.color.text_white));
        } else {
            textHour.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
            textMinute.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
            textTimeFormat.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
            textName.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
            textDays.setTextColor(mContext.getResources().getColor(R.color.text_white_60));
        }
    }
}
