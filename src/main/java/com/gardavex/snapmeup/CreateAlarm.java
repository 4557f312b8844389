/*
 * Lets the user build a new alarm or edit a stored one, keeping every choice in one AlarmRecord
 * (myAlarm) that each row dialog reads from and writes back to before it refreshes that row's
 * text. onCreate loads settings and purchases through DatabaseHelper and takes myAlarm from saved
 * state, from the stored id in the launching intent, or from a fresh record with the favorite
 * tone. initialize then wires the toolbar, rows and switch and paints the layout in the alarm's
 * color. Tone and music choices come back through onActivityResult, and a music browse may first
 * go through the storage permission request. The volume dialog previews the tone on the system
 * alarm stream and puts the stream volume back when it closes or the activity is destroyed, and
 * saving writes the record, hands it to AlarmManagerHelper and finishes.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.adapter.DaysListViewAdapter;
import com.gardavex.snapmeup.adapter.RadioListViewAdapter;
import com.gardavex.snapmeup.adapter.ThingListViewAdapter;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.view.TimePicker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * Holds the alarm under edit along with the views, settings and audio state that the row dialogs
 * share.
 */
public class CreateAlarm extends AppCompatActivity
{
    /**
     * Opened in onCreate and shut down in onDestroy; it loads settings, purchases and alarms, and
     * it saves or updates the record.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so a
     * ringtone pick can be told apart from a music browse result.
     */
    public static final int ALARM_SELECT_RINGTONE = 0;
    public static final int ALARM_BROWSE_MUSIC = 1;

    /**
     * Both point at this activity, and the anonymous listeners use them where a bare this would
     * name the listener instead.
     */
    private Activity mActivity = this;
    private Context mContext = this;
    private Toolbar mToolBar;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private AlarmRecord myAlarm;
    private ViewGroup bigLayout;
    private NestedScrollView scrollView;
    /**
     * True when the launching intent carries any extras; it sets the title, the load path, whether
     * the time picker opens at start, and whether saving updates or inserts the record.
     */
    private boolean isModify = false;

    private SettingData mSetting;
    private PurchaseData mPurchase;

    private AudioManager audioManager;
    /**
     * Alarm stream volume read the first time the audio manager is fetched; every path that ends a
     * preview writes it back to the stream.
     */
    private int originalSystemVolume;
    /**
     * Preview player for the volume dialog, created lazily by prepareMediaPlayer and released and
     * nulled by cleanMediaPlayer, so null means no preview is set up.
     */
    private MediaPlayer mediaPlayer;

    private TextView hourToolbarTextView, minuteToolbarTextView, timeFormatToolbarTextView;
    private TextView nameTextView, toneTextView, volumeTextView, daysTextView, snoozeDurationTextView, thingRememberTextView, colorTextView;

    // Advertise
    private AdView mAdView;

    // Save instance
    private static final String STATE_ALARM = "stateAlarm";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_alarm);

        // The helper must exist before the settings, purchases and alarm are read below.
        databaseHelper = new DatabaseHelper(mContext);

        // The settings supply the favorite tone for new alarms and the time format used by the
        // toolbar time and the time picker.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        // Advertise
        mAdView = (AdView) findViewById(R.id.createalarm_adview);
        // adLST is a field initializer, so it is already built by the time onCreate runs; the
        // premium flag is passed to the helper along with the view.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Part of code to execute to prevent alarm to rotate from screen orientation change
        Intent mIntent = getIntent();
        // Any extras at all put the screen in modify mode, not only the id extra read in
        // getAlarmFromSituation.
        isModify = (mIntent.getExtras() != null);
        // Must run before initialize, because every view filled there reads from myAlarm.
        getAlarmFromSituation(savedInstanceState, mIntent);

        // Set toolbar, theme and layout
        initialize();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Parceling the edited record means a rotation or a state restore brings back unsaved
        // changes instead of reloading from the database or starting blank.
        outState.putParcelable(STATE_ALARM, myAlarm);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The ad view follows the activity lifecycle: it is resumed here, paused before
        // super.onPause and destroyed in onDestroy.
        mAdView.resume();
    }

    @Override
    protected void onPause()
    {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mAdView.destroy();
        // Stops any preview still playing and restores the alarm stream volume before the activity
        // goes away; the database is shut down after that.
        cleanMediaPlayer();
        databaseHelper.shutDown();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // A canceled picker returns another result code and leaves the current tone untouched.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case ALARM_SELECT_RINGTONE:
                    Uri ringTone;
                    // The system ringtone picker returns its choice in this extra; when it is
                    // null, the tone and its label stay as they were.
                    ringTone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringTone != null)
                    {
                        myAlarm.setTone(ringTone);
                        // The label shows the title that the ringtone manager reports for the
                        // chosen URI.
                        toneTextView.setText(RingtoneManager.getRingtone(this, ringTone).getTitle(this));
                    }
                    break;

                case ALARM_BROWSE_MUSIC:
                    // The content chooser returns the picked file as the intent's data URI, which
                    // becomes the tone and is also used to look up the displayed title.
                    if (data.getData() != null)
                    {
                        myAlarm.setTone(data.getData());
                        toneTextView.setText(RingtoneManager.getRingtone(this, data.getData()).getTitle(this));
                    }
                    break;

                default: break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PermissionUtil.REQUEST_STORAGE:
                // This is the storage permission request made in checkBrowseAudio. If it is
                // granted, the music browse the user asked for goes ahead.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    browseAudio();
                }
                else
                {
                    // The ad view is handed to the snackbar helper together with the root layout.
                    View [] viewUp = {mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_alarm, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the save item is handled here; every item, save included, still goes on to super
        // below.
        if (item.getItemId() == R.id.menu_save)
        {
            // Saving goes ahead only when areAllFalse rejects the day flags; otherwise the days
            // dialog opens, and the user must press save again after choosing days.
            if (!AlarmRecord.areAllFalse(myAlarm.getDays()))
            {
                if (isModify)
                {
                    // An edited alarm is switched on and its snooze flag cleared before it is
                    // written, so an alarm that was off or snoozed comes back as a plain active
                    // one.
                    myAlarm.setState(true);
                    myAlarm.setSnoozed(false);
                    databaseHelper.modifyAlarmRecord(myAlarm);
                    AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, true);
                }
                else
                {
                    // For a new record, the record read back by getLastAlarm after the insert is
                    // what gets scheduled, not myAlarm itself.
                    databaseHelper.saveAlarmRecord(myAlarm);
                    AlarmRecord alarmToTurnOn = databaseHelper.getLastAlarm();
                    AlarmManagerHelper.turnOnAlarm(mContext, alarmToTurnOn, true);
                }

                // The screen closes only after the database write and the scheduling; the
                // days-dialog branch keeps it open.
                finish();
            }
            else
            {
                showDaysDialog();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void checkBrowseAudio()
    {
        // Browsing music needs the storage permission; if it is missing the request goes out, and
        // onRequestPermissionsResult resumes the browse once the permission is granted.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            View [] viewUp = {mAdView};
            PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);
        }
        else
        {
            browseAudio();
        }
    }

    private void browseAudio()
    {
        Intent intent = new Intent();
        // Any audio MIME type is accepted, and wrapping the intent in a chooser lets the user pick
        // which app supplies the file; the result comes back under ALARM_BROWSE_MUSIC.
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, mContext.getResources().getString(R.string.dialog_select_music)), ALARM_BROWSE_MUSIC);
    }

    private void getAlarmFromSituation(Bundle savedInstanceState, Intent mIntent)
    {
        // Part of code to execute to prevent alarm to rotate from screen orientation change
        if (savedInstanceState != null)
        {
            // Saved state wins over the intent, so after a rotation the edited copy is used even
            // in modify mode; setContext is called on this path as on the other two.
            myAlarm = savedInstanceState.getParcelable(STATE_ALARM);
            myAlarm.setContext(mContext);
        }
        else
        {
            if (isModify)
            {
                // The id falls back to 1 when the extra is absent but other extras are present.
                int alarmId = mIntent.getIntExtra("id", 1);
                myAlarm = databaseHelper.getAlarmFromId(alarmId);
                myAlarm.setContext(mContext);
            }
            else
            {
                // A new record starts from the defaults AlarmRecord sets, plus the favorite tone
                // from settings.
                myAlarm = new AlarmRecord(mContext);
                myAlarm.setTone(mSetting.getFavoriteTone());
            }
        }
    }

    private void initialize()
    {
        // bigLayout is also the parent for the permission snackbars, and changeLayoutColor
        // recolors it.
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        // Nested scrolling is turned off, so scrolls inside this view are not passed on to a
        // nested-scrolling parent.
        scrollView.setNestedScrollingEnabled(false);

        // Order matters here. The toolbar step sets mToolBar and collapsingToolbarLayout, and
        // findAndFillRow sets the row text views, and changeLayoutColor and the dialogs rely on
        // all of these later.
        findAndSetToolbar();
        findAndSetRowAction();
        findAndFillRow();
        findAndFillSwitch();

        changeLayoutColor();

        // A new alarm opens straight into the time picker, while an edited one keeps its stored
        // time until the time area is tapped.
        if (!isModify)
            showTimePickerDialog();
    }

    private void findAndSetToolbar()
    {
        // Toolbar
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_create_alarm);
        mToolBar = (Toolbar) findViewById(R.id.toolbar_create_alarm);
        // Making the toolbar the action bar is what lets onCreateOptionsMenu place the save item
        // on it.
        setSupportActionBar(mToolBar);
        TextView titleTextView = (TextView) findViewById(R.id.textview_toolbar_title);
        if (isModify)
            titleTextView.setText(mContext.getResources().getString(R.string.modify_alarm));
        else
            titleTextView.setText(mContext.getResources().getString(R.string.activity_create_alarm));

        // The close icon leaves without saving, so changes that live only in myAlarm are dropped.
        mToolBar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Time layout
        RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.toolbar_layout_time);
        timeLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showTimePickerDialog();
            }
        });

        hourToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_hour);
        minuteToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_minute);
        timeFormatToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_time_format);
        // Fills the hour, minute and AM/PM views from the alarm using the settings' time format;
        // the OK button of the time picker reuses the same call.
        AlarmRecord.fillViewFromAlarm(hourToolbarTextView, minuteToolbarTextView, timeFormatToolbarTextView, myAlarm, mSetting);
    }

    private void findAndSetRowAction()
    {
        RelativeLayout mRowName = (RelativeLayout) findViewById(R.id.layout_name);
        RelativeLayout mRowTone = (RelativeLayout) findViewById(R.id.layout_tone);
        RelativeLayout mRowVolume = (RelativeLayout) findViewById(R.id.layout_volume);
        RelativeLayout mRowDays = (RelativeLayout) findViewById(R.id.layout_days);
        RelativeLayout mRowSnoozeDuration = (RelativeLayout) findViewById(R.id.layout_snooze_duration);
        RelativeLayout mRowThingRemember = (RelativeLayout) findViewById(R.id.layout_thing_remember);
        RelativeLayout mRowColor = (RelativeLayout) findViewById(R.id.layout_color);

        // Name
        mRowName.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each row builds a fresh dialog with no title and a transparent window
                // background, so only the layout's own shape shows.
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edittext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edittext);
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                editText.setText(myAlarm.getName());
                final View.OnClickListener okLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        String text = editText.getText().toString().trim();

                        // Input that is empty or only whitespace is ignored after trimming, which
                        // keeps the previous name; the dialog closes either way.
                        if (!text.equals(""))
                        {
                            myAlarm.setName(text);
                            nameTextView.setText(myAlarm.getName());
                        }
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                };

                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);
                dialog.show();
            }
        });

        // Tone
        mRowTone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                // Two rows with grey-tinted icons: index 0 opens the ringtone picker and index 1
                // the music browser, in the same order as toneActionFromPosition.
                final RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);

                String [] text =
                        {
                            mContext.getResources().getString(R.string.general_ringtones),
                            mContext.getResources().getString(R.string.general_music)
                        };
                Drawable [] image =
                        {
                                Util.getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_audiotrack_black_24dp), mContext.getResources().getColor(R.color.greyicon)),
                                Util.getTintedDrawable(mContext.getResources().getDrawable(R.drawable.ic_album_black_24dp), mContext.getResources().getColor(R.color.greyicon))
                        };
                radioAdapter.setList(text, image);

                mListview.setAdapter(radioAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // Picking a source only starts the picker; the tone itself changes later,
                        // in onActivityResult.
                        toneActionFromPosition(position);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Volume
        mRowVolume.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_duration_picker);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration);
                final TextView boldTextView = (TextView) dialog.findViewById(R.id.textview_bold);  // put seekbar value inside boldTextView
                TextView normalTextView = (TextView) dialog.findViewById(R.id.textview_normal);
                normalTextView.setVisibility(View.GONE);

                // Both helpers are lazy: the audio manager and the original volume are captured
                // once, and a player is built only when none exists.
                getAudioManager();
                prepareMediaPlayer();

                // The bar's range is the alarm stream's number of steps, so its progress is a
                // stream volume level, not a percentage.
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
                // The listener is attached before setProgress below, so when loading the stored
                // volume changes the progress, it also sets the stream and fills the label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Every progress change is written straight to the system alarm stream, so
                        // the preview plays at the level being chosen.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                        // The label shows the progress as a whole percentage of the maximum; with
                        // a maximum of 7 and progress 5, 500 / 7 = 71.4, which becomes 71.
                        int percentage = (int) (( progress * 100F ) / (float) seekBar.getMax());
                        boldTextView.setText(String.valueOf(percentage));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Touching the bar sets the stream to the current level before playback
                        // starts, so the preview doesn't begin at the old system volume.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, seekBar.getProgress(), 0);
                        mediaPlayer.start();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Lifting the finger pauses the looping preview and returns the stream to
                        // the original volume; the next touch restarts the same prepared player.
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalSystemVolume, 0);
                        }
                    }
                });

                seekBar.setProgress(myAlarm.getVolume());
                View.OnClickListener okLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The stored volume is the raw stream level, not the percentage shown;
                        // getTextVolume formats it for the row.
                        myAlarm.setVolume(seekBar.getProgress());
                        volumeTextView.setText(myAlarm.getTextVolume());
                        cleanMediaPlayer();
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Cancel throws away the bar's value and only tears down the preview,
                        // which also restores the stream volume.
                        cleanMediaPlayer();
                        dialog.dismiss();
                    }
                };

                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);
                // Back or a tap outside closes the dialog as cancel does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // dismiss does not raise a cancel event, so the buttons call
                        // cleanMediaPlayer themselves, while this listener covers the back key and
                        // taps outside the dialog.
                        cleanMediaPlayer();
                    }
                });
                dialog.show();
            }
        });

        // Days
        mRowDays.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDaysDialog();
            }
        });

        // Snooze Duration
        mRowSnoozeDuration.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                final RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);

                // These four labels must stay in the order snoozeDurationFromPosition expects: 15,
                // 10 and 5 minutes, then no snooze.
                String [] text =
                        {
                            String.valueOf(15) + " " + mContext.getResources().getString(R.string.general_minutes),
                            String.valueOf(10) + " " + mContext.getResources().getString(R.string.general_minutes),
                            String.valueOf(5) + " " + mContext.getResources().getString(R.string.general_minutes),
                            mContext.getResources().getString(R.string.alarm_no_snooze)
                        };
                // Each row gets a transparent shape as its icon, so it fills an image slot without
                // showing a picture.
                Drawable [] image =
                        {
                            mContext.getResources().getDrawable(R.drawable.shape_transparent),
                            mContext.getResources().getDrawable(R.drawable.shape_transparent),
                            mContext.getResources().getDrawable(R.drawable.shape_transparent),
                            mContext.getResources().getDrawable(R.drawable.shape_transparent)
                        };
                radioAdapter.setList(text, image);

                mListview.setAdapter(radioAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        snoozeDurationFromPosition(position);
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });

        // Thing to remember
        mRowThingRemember.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_thing_remember);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_thing_remember);
                RelativeLayout dialogAddListviewItem = (RelativeLayout) dialog.findViewById(R.id.layout_add_listview_thing);
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                // The adapter is seeded with the alarm's current list; OK copies the adapter's
                // list back into the alarm, and cancel only closes the dialog.
                final ThingListViewAdapter thingAdapter = new ThingListViewAdapter(mContext, myAlarm.getThingRemember());
                mListview.setAdapter(thingAdapter);

                View.OnClickListener addThingLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Adds an entry through the adapter, and OK then copies the adapter's list
                        // into the alarm.
                        thingAdapter.addThing();
                    }
                };
                View.OnClickListener okLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        myAlarm.setThingRemember(thingAdapter.getThingFromAdapter());
                        thingRememberTextView.setText(myAlarm.getTextThingRemember());
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        dialog.dismiss();
                    }
                };

                dialogAddListviewItem.setOnClickListener(addThingLST);
                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();
            }
        });

        // Color
        mRowColor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                final ColorListViewAdapter colorAdapter = new ColorListViewAdapter(mContext);

                mListview.setAdapter(colorAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        // The adapter's static lookups turn the tapped position into the stored
                        // color code and its display name.
                        myAlarm.setColor(ColorListViewAdapter.getColorCodeAtPosition(position));
                        colorTextView.setText(ColorListViewAdapter.getColorNameAtPosition(mContext, position));
                        // Recolors the screen right away, so the new color shows before the alarm
                        // is saved.
                        changeLayoutColor();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void findAndFillRow()
    {
        nameTextView = (TextView) findViewById(R.id.textview_name);
        toneTextView = (TextView) findViewById(R.id.textview_alarm_tone);
        volumeTextView = (TextView) findViewById(R.id.textview_volume);
        daysTextView = (TextView) findViewById(R.id.textview_alarm_days);
        snoozeDurationTextView = (TextView) findViewById(R.id.textview_snooze_duration);
        thingRememberTextView = (TextView) findViewById(R.id.textview_alarm_thing_remember);
        colorTextView = (TextView) findViewById(R.id.textview_alarm_color);

        // Each row shows the alarm's formatted text, and the color row maps the stored code back
        // to a name with the adapter's lookup.
        nameTextView.setText(myAlarm.getName());
        toneTextView.setText(myAlarm.getTextTone());
        volumeTextView.setText(myAlarm.getTextVolume());
        daysTextView.setText(myAlarm.getTextDays());
        snoozeDurationTextView.setText(myAlarm.getTextSnoozeDuration());
        thingRememberTextView.setText(myAlarm.getTextThingRemember());
        colorTextView.setText(ColorListViewAdapter.getColorNameFromCode(mContext, myAlarm.getColor()));
    }

    private void findAndFillSwitch()
    {
        Switch switchRepeatWeekly = (Switch) findViewById(R.id.repeat_weekly_state);
        // The switch is set from the alarm before its listener is attached, so this initial state
        // doesn't trigger the listener.
        Util.checkSwitch(switchRepeatWeekly, myAlarm.getRepeatWeekly());

        switchRepeatWeekly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Each toggle writes straight into myAlarm; nothing reaches the database until the
                // save item is pressed.
                myAlarm.setRepeatWeekly(isChecked);
            }
        });
    }

    private void showTimePickerDialog()
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_time_picker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TimePicker mTimepicker = (TimePicker) dialog.findViewById(R.id.compound_timepicker);
        RelativeLayout timepickerBottom = (RelativeLayout) dialog.findViewById(R.id.timepicker_bottom);
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

        // The picker and its bottom bar take the alarm's color; Color.parseColor throws
        // IllegalArgumentException for a code it cannot parse.
        mTimepicker.setBackgroundColor(Color.parseColor(myAlarm.getColor()));
        timepickerBottom.setBackgroundColor(Color.parseColor(myAlarm.getColor()));
        // The time format comes from settings, and the current hour and minute seed both the
        // picker's value and its displayed text.
        mTimepicker.setTimeFormat(mSetting.getAmPm(), myAlarm.getHour(), myAlarm.getMinute());
        mTimepicker.setHourAndMinute(myAlarm.getHour(), myAlarm.getMinute());
        mTimepicker.setTextHourAndMinute(myAlarm.getHour(), myAlarm.getMinute());

        View.OnClickListener okLST = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only OK copies the picked time into the alarm and refreshes the toolbar; cancel
                // keeps the previous time.
                myAlarm.setHour(mTimepicker.getHour());
                myAlarm.setMinute(mTimepicker.getMinute());
                AlarmRecord.fillViewFromAlarm(hourToolbarTextView, minuteToolbarTextView, timeFormatToolbarTextView, myAlarm, mSetting);
                dialog.dismiss();
            }
        };
        View.OnClickListener cancelLST = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        };

        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        dialog.show();
    }

    private void showDaysDialog()
    {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_days);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ListView mListview = (ListView) dialog.findViewById(R.id.listview_days);
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

        final DaysListViewAdapter daysAdapter = new DaysListViewAdapter(mContext);

        // The checkboxes start from the alarm's day flags, and OK replaces those flags with the
        // adapter's state.
        daysAdapter.setCheckboxState(myAlarm.getDays());
        mListview.setAdapter(daysAdapter);

        View.OnClickListener okLST = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // OK accepts any state, even with no day checked; the save item catches that case
                // again.
                myAlarm.setDays(daysAdapter.getCheckboxState());
                daysTextView.setText(myAlarm.getTextDays());
                dialog.dismiss();
            }
        };
        View.OnClickListener cancelLST = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        };

        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        dialog.show();
    }

    private void changeLayoutColor()
    {
        // The same color code drives the backgrounds of the main layout, the toolbar and the
        // collapsing toolbar.
        bigLayout.setBackgroundColor(Color.parseColor(myAlarm.getColor()));
        mToolBar.setBackgroundColor(Color.parseColor(myAlarm.getColor()));
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(myAlarm.getColor()));

        // Color statusbar and navigation bar with darker color version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            // Window.setStatusBarColor and setNavigationBarColor exist from API 21, and the window
            // must draw the system bar backgrounds without translucent status for these colors to
            // show.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // getDarkerColor supplies the int color for both system bars.
            window.setStatusBarColor(myAlarm.getDarkerColor());
            window.setNavigationBarColor(myAlarm.getDarkerColor());
        }
    }

    private void toneActionFromPosition(int position)
    {
        switch (position)
        {
            case 0:
                // The system ringtone picker lists all ringtone types without a silent entry, and
                // its answer comes back under ALARM_SELECT_RINGTONE.
                Intent toneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
                toneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                startActivityForResult(toneIntent, ALARM_SELECT_RINGTONE);
                break;

            case 1:
                // Goes through the permission check rather than straight to the music browser.
                checkBrowseAudio();
                break;

            default:
                break;
        }
    }

    private void snoozeDurationFromPosition(int position)
    {
        switch (position)
        {
            // Positions follow the list built in the snooze dialog, and 0 minutes stands for the
            // no-snooze row.
            case 0: myAlarm.setSnoozeDuration(15);
                break;

            case 1: myAlarm.setSnoozeDuration(10);
                break;

            case 2: myAlarm.setSnoozeDuration(5);
                break;

            case 3: myAlarm.setSnoozeDuration(0);
                break;

            default: break;
        }

        // The label is refreshed after the switch, even for a position outside 0 to 3, which
        // leaves the duration unchanged.
        snoozeDurationTextView.setText(myAlarm.getTextSnoozeDuration());
    }

    private void getAudioManager()
    {
        // Only the first call fetches the service and reads the volume, so originalSystemVolume
        // keeps the level seen when the volume dialog first opened in this activity.
        if (audioManager == null)
        {
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            originalSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
    }

    private void prepareMediaPlayer()
    {
        // A player that already exists is reused with the tone it was built with; cleanMediaPlayer
        // nulls the field, so the next dialog builds one for the current tone.
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();

            try
            {
                // The tone plays on the alarm stream that the seek bar controls and loops for as
                // long as the drag lasts; prepare is synchronous, so start can be called right
                // away.
                mediaPlayer.setDataSource(mContext, myAlarm.getTone());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void cleanMediaPlayer()
    {
        if (mediaPlayer != null)
        {
            // Stop and then release frees the player, and nulling the field lets the null checks
            // here and in prepareMediaPlayer see that it is gone.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // The stream goes back to the level captured in getAudioManager, which undoes any
            // change made while previewing.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalSystemVolume, 0);
        }
    }

    /**
     * Passed to Util.loadAdvertise in onCreate; when an ad loads, it gives the scroll view a
     * bottom margin from getAdMarginBottom and leaves the other margins at 0.
     */
    private AdListener adLST = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };
}
