package com.gardavex.snapmeup.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gardavex.snapmeup.CreateAlarm;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.view.CustomFab;
import com.google.android.gms.ads.AdView;

/**
 * Adapter for the alarm list, bound from a cursor of alarm rows; it also toggles the empty-state
 * layout and schedules or cancels alarms when a card's switch changes.
 */
public class AlarmRecyclerviewAdapter extends CursorRecyclerViewAdapter<AlarmRecyclerviewAdapter.ViewHolder> {
    
    private Context mContext;
    private Activity mActivity;
    private SettingData mSetting;
    private DatabaseHelper databaseHelper;
    private LinearLayout layoutNoAlarms;
    
    public AlarmRecyclerviewAdapter(Activity activity, LinearLayout noLayout, Cursor cursor) {
        super(activity, cursor);
        mActivity = activity;
        mContext = activity; // Collect context to get string from resource
        layoutNoAlarms = noLayout;
        databaseHelper = new DatabaseHelper(mContext); // Collect databaseHelper to handle click action
        // Settings are read once here and again in refresh(), so a change in settings only shows
        // on the cards after refresh() is called.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
    }
    
    @Override
    public AlarmRecyclerviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_alarm, parent, false);
        ViewHolder vh = new ViewHolder(mActivity, databaseHelper, this, itemView);
        return vh;
    }
    
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        
        // The cursor is already positioned on the row for this holder; a new AlarmRecord is built
        // on every bind, so the holder never keeps a record from a recycled row.
        AlarmRecord myAlarm = databaseHelper.fillAlarmFromCursor(cursor);
        myAlarm.setContext(mContext); // Set context to get String from Resources
        viewHolder.setHolderAlarm(myAlarm);  // Hold alarm information to handle click or turn off alarm
        // Color.parseColor throws IllegalArgumentException if the stored color string is not a
        // valid color, so stored colors must be parseable codes such as those in
        // ColorListviewAdapter.
        viewHolder.cardView.setCardBackgroundColor(Color.parseColor(myAlarm.getColor()));
        
        // Must run after setHolderAlarm, since styleBoxOnState reads the state from
        // holder.holderAlarm.
        styleBoxOnState(viewHolder);
        
        AlarmRecord.fillViewFromAlarm(viewHolder.textHour, viewHolder.textMinute, viewHolder.textTimeFormat, myAlarm, mSetting);
        
        viewHolder.textName.setText(myAlarm.getName());
        viewHolder.textDays.setText(myAlarm.getTextDays());
        
        // Without detaching, setChecked on a recycled holder would fire switchLST, writing the
        // state back to the database and scheduling or cancelling the alarm for a plain redraw.
        viewHolder.setOnCheckedChangeListener(false); // Detach listener so setChecked below doesn't trigger it
        viewHolder.switchState.setChecked(myAlarm.getState());
        viewHolder.setOnCheckedChangeListener(true);
    }
    
    /**
     * This function call when need to refresh layout. For example after change a alarm
     * This function is also call inside holder (in class ViewHolder)
     */
    public void refresh() {
        
        // Settings are reloaded before the cursor is swapped so every rebound card uses the
        // current time format.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        Cursor alarmCursor = databaseHelper.getAllAlarmCursor();
        changeCursor(alarmCursor);
        // A null cursor is treated like an empty one and shows the no-alarm layout.
        if (alarmCursor != null && alarmCursor.getCount() > 0)
            layoutNoAlarms.setVisibility(View.GONE); // Hide layout_no_alarms when have a alarm
        else
            layoutNoAlarms.setVisibility(View.VISIBLE);  // Show layout_no_alarms when have no alarm
    }
    
    /**
     * Let change state of button
     *
     * @param holder ViewHolder of button to style
     */
    public static void styleBoxOnState(ViewHolder holder) {
        
        // Requires holderAlarm to be set; ON cards get 4dp elevation and background-colored text,
        // OFF cards 2dp and white_70 text.
        if (holder.holderAlarm.getState()) { // Style card when ON (color background)
            holder.cardView.setCardElevation(Util.convertDPtoPX(holder.holderContext, 4));
            holder.textHour.setTextColor(holder.holderContext.getResources().getColor(R.color.background));
            holder.textMinute.setTextColor(holder.holderContext.getResources().getColor(R.color.background));
            holder.textTimeFormat.setTextColor(holder.holderContext.getResources().getColor(R.color.background));
            holder.textDays.setTextColor(holder.holderContext.getResources().getColor(R.color.background));
            holder.textName.setTextColor(holder.holderContext.getResources().getColor(R.color.background));
        } else {  // Style card when OFF (color white)
            holder.cardView.setCardElevation(Util.convertDPtoPX(holder.holderContext, 2));
            holder.textHour.setTextColor(holder.holderContext.getResources().getColor(R.color.white_70));
            holder.textMinute.setTextColor(holder.holderContext.getResources().getColor(R.color.white_70));
            holder.textTimeFormat.setTextColor(holder.holderContext.getResources().getColor(R.color.white_70));
            holder.textDays.setTextColor(holder.holderContext.getResources().getColor(R.color.white_70));
            holder.textName.setTextColor(holder.holderContext.getResources().getColor(R.color.white_70));
        }
        
        holder.cardView.invalidate(); // Redraw the card so the new style is applied
    }
    
    
    /**
     * Holds one alarm card; clicks open the editor, long clicks ask to delete, and the switch
     * turns the alarm on or off.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        
        public DatabaseHelper holderDatabaseHelper;
        public AlarmRecyclerviewAdapter holderAdapter;
        public AlarmRecord holderAlarm;
        public Context holderContext;
        public Activity holderActivity;
        public CardView cardView;
        public TextView textHour, textMinute, textTimeFormat, textName, textDays;
        public Switch switchState;
        private ViewGroup bigLayout;
        private View viewUp[] = new View[2];
        
        public ViewHolder(Activity activity, DatabaseHelper db, AlarmRecyclerviewAdapter adapter, View view) {
            super(view);
            
            holderActivity = activity;
            holderContext = activity; // Collect context to get string from resource
            holderDatabaseHelper = db; // Collect databaseHelper to handle click action
            holderAdapter = adapter; // Collect adapter to refresh after deleting an alarm
            // These views are found in the activity layout, not the item view, so the activity
            // must contain big_layout, home_adview and fab_layout.
            bigLayout = (ViewGroup) activity.findViewById(R.id.big_layout); // Looked up once here so turnOnAlarm doesn't need to
            AdView adView = (AdView) activity.findViewById(R.id.home_adview); // Views moved up during the turn-on animation
            View fabLayout = activity.findViewById(R.id.fab_layout);
            viewUp[0] = adView;
            viewUp[1] = fabLayout;
            cardView = (CardView) view.findViewById(R.id.alarm_card_view);
            textHour = (TextView) view.findViewById(R.id.alarm_hour);
            textMinute = (TextView) view.findViewById(R.id.alarm_minute);
            textTimeFormat = (TextView) view.findViewById(R.id.alarm_time_format);
            textName = (TextView) view.findViewById(R.id.alarm_name);
            textDays = (TextView) view.findViewById(R.id.alarm_days);
            switchState = (Switch) view.findViewById(R.id.alarm_state);
            
            
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
        
        public void setHolderAlarm(AlarmRecord myAlarm) {
            
            holderAlarm = myAlarm;
        }
        
        @Override
        public void onClick(View v) {
            
            // Open create alarm activity with alarmBundle contain alarm
            Intent mIntent = new Intent(holderContext, CreateAlarm.class);
            Bundle alarmBundle = new Bundle();
            alarmBundle.putParcelable("alarm", holderAlarm);
            mIntent.putExtra("alarmBundle", alarmBundle);
            // ALARM_MODIFY_REQUEST_CODE is what the activity receives in onActivityResult when the
            // editor closes.
            holderActivity.startActivityForResult(mIntent, CustomFab.ALARM_MODIFY_REQUEST_CODE);   // Use startActivityForResult to refresh on return
        }
        
        @Override
        public boolean onLongClick(View v) {
            
            final Dialog dialog = new Dialog(holderContext);
            // Hide Dialog Title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_alarm);
            // Make dialog Background Transparent.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
            
            // Delete Alarm Dialog EventListener
            View.OnClickListener deleteLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete alarm in database here
                    holderDatabaseHelper.deleteAlarm(holderAlarm.getId());
                    // Refresh adapter when delete a alarm
                    holderAdapter.refresh();
                    
                    // Delete pending alarm in alarmManager
                    AlarmManagerHelper.turnOffAlarm(holderContext, holderDatabaseHelper, holderAlarm);
                    
                    dialog.dismiss();
                }
            };
            
            View.OnClickListener cancelLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    
                    dialog.dismiss();
                }
            };
            
            // Set listeners to our buttons
            dialogButtonDelete.setOnClickListener(deleteLST);
            dialogButtonCancel.setOnClickListener(cancelLST);
            
            dialog.show();
            
            return true;
        }
        
        
        /**
         * true attaches switchLST, false removes it; onBindViewHolder uses false around
         * setChecked.
         */
        public void setOnCheckedChangeListener(boolean setListener) {
            if (setListener) // If true set listener
                switchState.setOnCheckedChangeListener(switchLST);
            else // If false remove listener
                switchState.setOnCheckedChangeListener(null);
        }
        
        
        CompoundButton.OnCheckedChangeListener switchLST = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                
                // Update database every time the switch state changes
                holderAlarm.setState(isChecked);
                // The database is written before scheduling so the stored state matches the switch
                // even if scheduling fails.
                holderDatabaseHelper.updateAlarmState(holderAlarm.getId(), holderAlarm.getState());
                
                styleBoxOnState(ViewHolder.this);
                if (isChecked)
                    AlarmManagerHelper.turnOnAlarm(holderContext, holderAlarm, true);
                else
                    AlarmManagerHelper.turnOffAlarm(holderContext, holderDatabaseHelper, holderAlarm);
            }
        };
    }
}
