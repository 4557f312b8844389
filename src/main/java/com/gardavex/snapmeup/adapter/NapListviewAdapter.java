package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;

/**
 * The Nap list view adapter.
 */
public class NapListviewAdapter extends CursorAdapter {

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
    public NapListviewAdapter(Context context, Cursor cursor, int flags) {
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
     * Binding the nap record data with the visual objects of a corresponding nap row within the listview.
     * All nap behaviour (Color, texts) is coded in this method.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //Filling the nap with the current cursor data
        AlarmRecord myNap = databaseHelper.fillAlarmFromCursor(cursor);
        // The context is set on the record before its name and color are read.
        myNap.setContext(mContext);
        //Initializing the card view.
        CardView cardView = (CardView) view.findViewById(R.id.nap_card_view);

        //Initializing the rows.
        TextView textHour = (TextView) view.findViewById(R.id.nap_hour);
        TextView textMinute = (TextView) view.findViewById(R.id.nap_minute);
        TextView textTimeFormat = (TextView) view.findViewById(R.id.nap_time_format);
        TextView textName = (TextView) view.findViewById(R.id.nap_name);

        //Set the time format (24 or AM/PM)
        AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, myNap, mSetting);

        //Displays the nap name
        textName.setText(myNap.getName());

        //Set the background color of the card in the list.
        cardView.setCardBackgroundColor(Color.parseColor(myNap.getColor()));
    }

    /**
     * Inflate the nap row view from xml.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.listview_nap, parent, false);
    }

    /**
     * Set the nap adapter settings.
     */
    public void setAdapterSettings(SettingData newSetting) {
        // Only later bindings use the new settings; rows already on screen keep their old time
        // format until rebound.
        mSetting = newSetting;
    }
}
