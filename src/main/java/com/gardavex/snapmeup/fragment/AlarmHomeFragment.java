/*
 * Shows the saved alarms as a list of cards and lets the user create, open, switch on or off, or
 * delete each one. onCreateView builds the list with an adapter that has no cursor yet. Each
 * onResume fetches a fresh cursor of all alarms, swaps it into the adapter, and shows an
 * empty-state layout when there are no rows; onDestroy closes the cursor the adapter still holds.
 * The database helper, settings, purchase data and ad counter are all read from fields of the host
 * activity, so the fragment must be attached to a Home instance. Creating or opening an alarm goes
 * through the ad counter: when an ad is due, the editor starts only after the ad closes; otherwise
 * the action is counted and the editor starts at once.
 */
package com.gardavex.snapmeup.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.CreateAlarm;
import com.gardavex.snapmeup.Home;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.CursorRecyclerViewAdapter;
import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.AnimationUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;

/*** Home Fragment : Alarm ***/

public class AlarmHomeFragment extends Fragment
{
    /**
     * The host activity, set in onCreateView; used for inflating, intents, resources and dialogs.
     */
    private Context mContext;
    /**
     * Root view of the fragment layout; initialize looks up its children in it.
     */
    private View inflatedView;
    /**
     * Created in findAndSetRecyclerView. onResume and onDestroy dereference it, so they depend on
     * onCreateView having run first.
     */
    private AlarmAdapter alarmAdapter;
    private RecyclerView recyclerView;
    /**
     * Shown when the adapter's cursor is null or has no rows, hidden otherwise.
     */
    private LinearLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflatedView = inflater.inflate(R.layout.fragment_home_alarm, container, false);

        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
        mContext = getActivity();

        // Runs after mContext is set, because findAndSetRecyclerView hands mContext to the layout
        // manager.
        initialize();

        return inflatedView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes any items already in the menu, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_home_alarm, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.menu_create_alarm:
                // With no ad helper the editor opens straight away. With one, shouldShowAd is
                // given the premium flag from the purchase data and decides whether an ad must be
                // shown first.
                if(getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium()))
                {
                    // CreateAlarm is started from the close callback, so the editor appears only
                    // once the ad is dismissed.
                    AdListener adListener = new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd(); // Preload next ad

                            Intent mIntent = new Intent(mContext, CreateAlarm.class);
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else
                {
                    // No ad this time: the action is recorded with the helper so it counts toward
                    // the next ad.
                    if(getAdCounterHelper() != null)
                        getAdCounterHelper().addAction();

                    Intent mIntent = new Intent(mContext, CreateAlarm.class);
                    startActivity(mIntent);
                }

                // The item counts as handled on both paths, even when the editor is still waiting
                // on the ad.
                handled = true;
                break;
            default:
                // Any other item is left to the default Fragment handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, so alarms added, edited or deleted in CreateAlarm show up when
        // the user returns here.
        alarmAdapter.refresh();
    }

    @Override
    public void onDestroy()
    {
        // The adapter's cursor is null until the first refresh, hence the check before closing.
        if(alarmAdapter.getCursor() != null)
            alarmAdapter.getCursor().close();

        super.onDestroy();
    }

    /*** RecyclerView Adapter for Alarm Object ***/

    private class AlarmAdapter extends CursorRecyclerViewAdapter<AlarmAdapter.ViewHolder>
    {
        /**
         * Each row gets its own card, inflated from recyclerview_alarm.
         */
        @Override
        public AlarmAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The parent is passed for layout params but not attached; RecyclerView attaches the
            // view itself.
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_alarm, parent, false);
            AlarmAdapter.ViewHolder vh = new AlarmAdapter.ViewHolder(itemView);

            return vh;
        }

        @Override
        public void onBindViewHolder(AlarmAdapter.ViewHolder viewHolder, Cursor cursor)
        {
            // Builds a record from the row the cursor currently points at.
            AlarmRecord myAlarm = getDatabaseHelper().fillAlarmFromCursor(cursor);
            myAlarm.setContext(mContext);
            // The holder's alarm is set before styleCard and handleImageSnoozed run, because both
            // read it.
            viewHolder.setAlarm(myAlarm);

            // Style card
            viewHolder.styleCard();
            // The color is stored as a string. Color.parseColor throws IllegalArgumentException if
            // the string is not a valid color.
            viewHolder.cardView.setCardBackgroundColor(Color.parseColor(myAlarm.getColor()));

            // Texts
            if(myAlarm.getSnoozed() && myAlarm.getState()) // If alarm snoozed
            {
                // An alarm that is snoozed but switched off falls through to the else branch and
                // shows its original time. This matches what stateLST restores when a snoozed
                // alarm is turned off.
                AlarmRecord snoozedAlarm = AlarmRecord.getAlarmWithTimeDelayed(myAlarm, false); // Get snoozed alarm
                AlarmRecord.fillViewFromAlarm(viewHolder.textHour, viewHolder.textMinute, viewHolder.textTimeFormat, snoozedAlarm, getSetting());
            }
            else // If alarm isn't snoozed
                AlarmRecord.fillViewFromAlarm(viewHolder.textHour, viewHolder.textMinute, viewHolder.textTimeFormat, myAlarm, getSetting());

            viewHolder.textName.setText(myAlarm.getName());
            viewHolder.textDays.setText(myAlarm.getTextDays());

            // The snooze icon shows only when the alarm is both snoozed and on.
            viewHolder.handleImageSnoozed();

            // State Button
            viewHolder.stateButton.setColorFilter(Color.parseColor(myAlarm.getColor()));
            // Each holder reuses one listener, which reads the holder's alarm at click time, so it
            // always acts on the row bound most recently.
            viewHolder.stateButton.setOnClickListener(viewHolder.stateLST);
        }

        /**
         * Queries every alarm again and swaps the new cursor into the adapter.
         */
        public void refresh()
        {
            Cursor alarmCursor = getDatabaseHelper().getAllAlarmCursor();
            changeCursor(alarmCursor);

            // Called after changeCursor, so getCursor in handleEmptyLayout sees the new cursor.
            handleEmptyLayout();
        }

        /**
         * Keeps the views of one card plus the record bound to it. Tap opens the editor, long
         * press offers deletion, and the state button toggles the alarm.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public TextView textHour, textMinute, textTimeFormat, textName, textDays;
            public ImageView imageSnoozed;
            public ImageButton stateButton;
            public CardView cardView;
            /**
             * Replaced on every bind. All listeners read this field when the event fires, not when
             * they were created.
             */
            public AlarmRecord alarm;

            public ViewHolder(View view)
            {
                super(view);
                cardView = (CardView) view.findViewById(R.id.alarm_card_view);
                textHour = (TextView) view.findViewById(R.id.alarm_hour);
                textMinute = (TextView) view.findViewById(R.id.alarm_minute);
                textTimeFormat = (TextView) view.findViewById(R.id.alarm_time_format);
                textName = (TextView) view.findViewById(R.id.alarm_name);
                textDays = (TextView) view.findViewById(R.id.alarm_days);
                imageSnoozed = (ImageView) view.findViewById(R.id.image_snoozed);
                stateButton = (ImageButton) view.findViewById(R.id.button_alarm_state);

                // The whole card receives the tap and long-press events, not just one child view.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // Same ad gating as the create menu item, but the editor is opened for this alarm.
                if(getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium()))
                {
                    // The id is taken at the tap, as the holder may be rebound to another row
                    // before the ad closes.
                    final int alarmId = alarm.getId();
                    AdListener adListener = new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd(); // Preload next ad

                            Intent mIntent = new Intent(mContext, CreateAlarm.class);
                            // The "id" extra tells CreateAlarm which alarm to edit. The create
                            // path from the menu sends no id.
                            mIntent.putExtra("id", alarmId);

                            // Start intent
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else
                {
                    // No ad this time: the action is counted before the editor opens.
                    if(getAdCounterHelper() != null)
                        getAdCounterHelper().addAction();

                    Intent mIntent = new Intent(mContext, CreateAlarm.class);
                    // Here the id is read at the moment of the tap, since the intent is built
                    // immediately.
                    mIntent.putExtra("id", alarm.getId());

                    // Start intent
                    startActivity(mIntent);
                }
            }

            @Override
            public boolean onLongClick(View view)
            {
                // Create Dialog
                final Dialog dialog = new Dialog(mContext);
                // Android requires window features to be requested before setContentView; calling
                // this afterwards throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete);
                // A transparent window background lets the layout's own background define the
                // dialog's visible shape.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_delete);
                // dialog_delete is a shared layout, so the message text is set for the alarm case
                // here.
                textView.setText(mContext.getResources().getString(R.string.dialog_delete_alarm));

                Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                // Deletion runs in a fixed order: state and snooze are switched off and saved, the
                // alarm is turned off through AlarmManagerHelper, then the row is deleted and the
                // list reloaded. turnOffAlarm is given the database helper and the record while
                // the row still exists.
                View.OnClickListener deleteLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Turn off alarm
                        alarm.setState(false); // Turn off

                        getDatabaseHelper().updateAlarmState(alarm.getId(), alarm.getState());

                        // Turn off snoozed
                        alarm.setSnoozed(false);
                        getDatabaseHelper().updateAlarmSnoozed(alarm.getId(), alarm.getSnoozed());

                        // Turn off alarm
                        AlarmManagerHelper.turnOffAlarm(mContext, getDatabaseHelper(), alarm);

                        // Delete alarm from database
                        getDatabaseHelper().deleteAlarm(alarm.getId());

                        // Refresh adapter
                        refresh();

                        // Dismiss dialog
                        dialog.dismiss();
                    }
                };
                // Cancel only closes the dialog; nothing is changed.
                View.OnClickListener cancelLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Dismiss dialog
                        dialog.dismiss();
                    }
                };
                dialogButtonDelete.setOnClickListener(deleteLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();

                // Returning true consumes the long press, so onClick does not also fire and open
                // the editor.
                return true;
            }

            /**
             * Called from onBindViewHolder on every bind.
             */
            public void setAlarm(AlarmRecord myAlarm)
            {
                alarm = myAlarm;
            }

            /**
             * Flips the alarm's on/off state and saves it. The icon and styling are then
             * refreshed, and the alarm is either scheduled or turned off with its snooze cleared.
             */
            public View.OnClickListener stateLST = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Turn on or off the alarm
                    alarm.setState(!alarm.getState());

                    // Update alarm state to database
                    getDatabaseHelper().updateAlarmState(alarm.getId(), alarm.getState());

                    // Both handleImageSnoozed and styleCard run after the flip, because they read
                    // the new state.
                    handleImageSnoozed();

                    styleCard();

                    if(alarm.getState()) // Alarm is on
                    {
                        // The card hops by +8 when switched on and -8 when switched off, so the
                        // two directions move opposite ways.
                        AlarmManagerHelper.turnOnAlarm(mContext, alarm, true);

                        // Animate layout
                        AnimationUtil.hop(mContext, cardView, 8);
                    }
                    else // Alarm is off
                    {
                        // If snoozed set snoozed time as original time
                        if(alarm.getSnoozed()) {
                            // This must run before setSnoozed(false) because it depends on the
                            // snoozed flag. The card showed the delayed snooze time while the
                            // alarm was on, so the record's own time is written back.
                            AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, alarm, getSetting());
                        }

                        // Turn off snoozing
                        alarm.setSnoozed(false);

                        // Update snoozing state to database
                        getDatabaseHelper().updateAlarmSnoozed(alarm.getId(), alarm.getSnoozed());

                        // Turn off alarm
                        AlarmManagerHelper.turnOffAlarm(mContext, getDatabaseHelper(), alarm);

                        // Animate layout
                        AnimationUtil.hop(mContext, cardView, -8);
                    }
                }
            };

            /**
             * On: normal icon, full opacity and 4dp elevation. Off: the off icon, the button at
             * 0.8 alpha, the texts at 0.6, and 2dp elevation.
             */
            public void styleCard()
            {
                // Card style
                if(alarm.getState()) // Alarm is on
                {
                    stateButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_alarm_on_black_24dp));

                    stateButton.setAlpha(1.0f);
                    textHour.setAlpha(1.0f);
                    textMinute.setAlpha(1.0f);
                    textTimeFormat.setAlpha(1.0f);
                    textName.setAlpha(1.0f);
                    textDays.setAlpha(1.0f);

                    // ViewCompat.setElevation takes pixels, so the dp value is converted for this
                    // screen.
                    ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 4));
                }
                else // Alarm is off
                {
                    stateButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_alarm_off_black_24dp));

                    stateButton.setAlpha(0.8f);
                    textHour.setAlpha(0.6f);
                    textMinute.setAlpha(0.6f);
                    textTimeFormat.setAlpha(0.6f);
                    textName.setAlpha(0.6f);
                    textDays.setAlpha(0.6f);

                    ViewCompat.setElevation(cardView, Util.convertDPtoPX(mContext, 2));
                }
            }

            /**
             * INVISIBLE rather than GONE keeps the icon's space, so the card layout doesn't shift
             * when snooze changes.
             */
            public void handleImageSnoozed()
            {
                // Handle imageSnoozed
                if(alarm.getSnoozed() && alarm.getState())
                    imageSnoozed.setVisibility(View.VISIBLE);
                else
                    imageSnoozed.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A null cursor (before the first refresh) and a cursor with zero rows both show the empty
         * layout.
         */
        public void handleEmptyLayout()
        {
            if(getCursor() != null && getCursor().getCount() > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * The fragment creates the adapter with a null cursor; rows arrive on the first refresh.
         */
        public AlarmAdapter(Activity activity, Cursor c)
        {
            super(activity, c);
        }
    }

    /**
     * emptyLayout must be found before the first refresh calls handleEmptyLayout.
     */
    private void initialize()
    {
        emptyLayout = (LinearLayout) inflatedView.findViewById(R.id.layout_empty);

        findAndSetRecyclerView();
    }

    private void findAndSetRecyclerView() {
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recyclerview_alarm);

        // Setting RecyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        // If you know the size of RecyclerView won't change , set the Arg as True
        recyclerView.setHasFixedSize(true);

        // The list stays empty until onResume calls refresh.
        alarmAdapter = new AlarmAdapter(getActivity(), null);
        recyclerView.setAdapter(alarmAdapter);
    }

    /**
     * Casts the host to Home. This throws ClassCastException under any other activity, and
     * NullPointerException while the fragment is detached and getActivity returns null.
     */
    private DatabaseHelper getDatabaseHelper()
    {
        return ((Home) getActivity()).databaseHelper;
    }

    /**
     * Settings from the host; fillViewFromAlarm uses them to format the time.
     */
    private SettingData getSetting()
    {
        return ((Home) getActivity()).mSetting;
    }

    /**
     * Purchase data from the host; its premium flag is passed to shouldShowAd.
     */
    private PurchaseData getPurchase() {
        return ((Home) getActivity()).mPurchase;
    }

    /**
     * May be null. Every caller checks it before deciding on an ad, except the close callbacks,
     * which run only after an ad was shown.
     */
    private AdCounterHelper getAdCounterHelper() {
        return ((Home) getActivity()).adCounterHelper;
    }
}
