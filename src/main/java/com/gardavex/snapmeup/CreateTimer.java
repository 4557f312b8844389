/*
 * Screen that creates a new timer record or edits an existing one. It loads settings and purchase
 * state from the database helper, takes the record from saved state, from intent extras or as a
 * fresh object, and then wires the toolbar and rows to dialogs that edit duration, name, alarm
 * volume and color. Each dialog writes into the shared myTimer field and refreshes its label, and
 * nothing reaches the database until the save menu item inserts or updates the record and closes
 * the screen. While the volume slider is dragged, the favorite tone plays on the alarm stream at
 * the chosen level, and the alarm volume is later put back to the level read when the audio
 * manager was first obtained. An ad view is loaded at creation and follows the activity's resume,
 * pause and destroy.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.ColorListViewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.model.TimerRecord;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class CreateTimer extends AppCompatActivity {

    /**
     * Obtained lazily by getAudioManager the first time the volume dialog opens, so it is null
     * until then.
     */
    private AudioManager audioManager;
    /**
     * Non-null only between prepareMediaPlayer and cleanMediaPlayer; cleanMediaPlayer sets it back
     * to null, so each opening of the volume dialog builds a new player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Alarm-stream volume read once, when audioManager is first obtained, and reused by every
     * later restore, including restores after later dialogs.
     */
    private int originalSystemVolume;

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar mToolBar;
    private DatabaseHelper databaseHelper;

    private Activity mActivity = this;
    private Context mContext = this;

    private SettingData mSetting;
    private PurchaseData mPurchase;

    private TimerRecord myTimer;
    /**
     * True when the launching intent carries any extras at all, not only an "id"; it decides
     * whether save updates or inserts and whether the duration picker opens at start.
     */
    private boolean isModify = false;
    /**
     * Bundle key under which the edited record is parceled across recreation.
     */
    private static final String STATE_TIMER = "stateTimer";
    private NestedScrollView scrollView;
    private ViewGroup bigLayout;
    private TextView minuteToolbarTextView, secondToolbarTextView, nameTextView, volumeTextView, colorTextView;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_timer);
        databaseHelper = new DatabaseHelper(mContext);
        // The settings record supplies the favorite tone that the volume preview plays.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();



        mAdView = (AdView) findViewById(R.id.createtimer_adview);
        // adLST is a field initializer, so it already exists when it is passed here; the premium
        // flag from the purchase record goes to the loader along with it.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        Intent mIntent = getIntent();
        isModify = mIntent.getExtras()!=null;

        // Must run before initialize, because every view filled there reads myTimer.
        getTimerFromSituation(savedInstanceState, mIntent);
        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the in-memory edits so that a recreated activity restores them instead of
        // reloading the stored record or starting a blank one.
        outState.putParcelable(STATE_TIMER, myTimer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();

    }

    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroy the AdView.
        mAdView.destroy();
        // Stops and releases any preview player and restores the alarm volume if the activity ends
        // while the volume dialog is open; if the dialog never opened, it does nothing.
        cleanMediaPlayer();
        databaseHelper.shutDown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_create_timer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving is the only place the record is written; both paths close the screen, and the
        // call still falls through to super.
        if (item.getItemId() == R.id.menu_save)
        {
            if (isModify)
                databaseHelper.modifyTimerRecord(myTimer);
            else
                databaseHelper.saveTimerRecord(myTimer);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void getTimerFromSituation(Bundle savedInstanceState, Intent mIntent) {
        // Saved state wins over the intent, so on recreation edits made before the device rotated
        // are kept even in modify mode.
        if (savedInstanceState!=null)
        {
            myTimer = savedInstanceState.getParcelable(STATE_TIMER);
            myTimer.setContext(mContext);
        }
        else if (isModify)
        {
            // Falls back to id 1 when the extras hold no "id" entry.
            int timerId = mIntent.getIntExtra("id", 1);
            myTimer = databaseHelper.getTimerFromId(timerId);
            // Records rebuilt from a parcel or loaded from the database get the activity context
            // set again, as the new-record path does through its constructor.
            myTimer.setContext(mContext);
        }
        else
            myTimer = new TimerRecord(mContext);
    }

    private void initialize() {

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        scrollView = (NestedScrollView) findViewById(R.id.scrollview);
        // Turns off nested scrolling, so this scroll view does not dispatch nested scroll events
        // to its parent layouts.
        scrollView.setNestedScrollingEnabled(false);

        findAndSetToolbar();

        findAndSetRowAction();

        findAndFillRow();

        // Runs after findAndSetToolbar because it paints bigLayout, mToolBar and
        // collapsingToolbarLayout, which must already be looked up.
        changeLayoutColor();

        // A new record opens straight into duration selection, while an edited one shows its
        // current values first.
        if (!isModify)
            showDurationPickerDialog();
    }

    private void findAndSetToolbar() {

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_create_timer);
        mToolBar = (Toolbar) findViewById(R.id.toolbar_create_timer);
        setSupportActionBar(mToolBar);
        TextView titleTextView = (TextView) findViewById(R.id.textview_toolbar_title);
        if (isModify)
            titleTextView.setText(mContext.getResources().getString(R.string.modify_timer));
        else
            titleTextView.setText(mContext.getResources().getString(R.string.activity_create_timer));
        mToolBar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RelativeLayout timeLayout = (RelativeLayout) findViewById(R.id.toolbar_layout_time);
        timeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDurationPickerDialog();
            }
        });

        minuteToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_minute);
        secondToolbarTextView = (TextView) findViewById(R.id.toolbar_textview_second);

        // Toolbar labels show the stored duration split into minute and second parts; the duration
        // dialog's OK updates them in the same format.
        minuteToolbarTextView.setText(String.valueOf(TimerRecord.getMinuteFromTime(myTimer.getDuration())) + "min");
        secondToolbarTextView.setText(String.valueOf(TimerRecord.getSecondFromTime(myTimer.getDuration())) + "s");
    }

    private void findAndSetRowAction() {
        RelativeLayout mRowName, mRowVolume, mRowColor;
        mRowName = (RelativeLayout) findViewById(R.id.layout_name);
        mRowVolume = (RelativeLayout) findViewById(R.id.layout_volume);
        mRowColor = (RelativeLayout) findViewById(R.id.layout_color);
        mRowName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_edittext);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final EditText editText = (EditText) dialog.findViewById(R.id.dialog_edittext);
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
                editText.setText(myTimer.getName());
                View.OnClickListener okLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String text = editText.getText().toString().trim();
                        // Input that is blank after trimming leaves the current name as it was,
                        // though the dialog still closes.
                        if (!text.equals("")) {
                            myTimer.setName(text);
                            nameTextView.setText(myTimer.getName());
                        }
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };
                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);
                dialog.show();
            }
        });

        mRowVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Reuses the duration picker layout: the bold text shows the volume percentage and
                // the second text field is hidden.
                dialog.setContentView(R.layout.dialog_duration_picker);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration);
                final TextView boldTextView = (TextView) dialog.findViewById(R.id.textview_bold);
                final TextView normalTextView = (TextView) dialog.findViewById(R.id.textview_normal);
                normalTextView.setVisibility(View.GONE);

                // Order matters: the audio manager must exist before the player is prepared, and
                // cleanMediaPlayer later relies on it being non-null whenever a player exists.
                getAudioManager();
                prepareMediaPlayer();
                // Using the alarm stream's maximum makes each progress step one volume index of
                // that stream.
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        // Every change sets the real alarm volume, so the looping tone is heard at
                        // the new level while dragging.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, 0);
                        // Example: with a maximum of 7 and progress 3, 300/7 is truncated to 42,
                        // so the label reads 42.
                        int percentage = (int) ((i*100f) / (seekBar.getMax()));
                        boldTextView.setText(String.valueOf(percentage));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Applies the current level before playback starts, so the first moment of
                        // the tone is already at the slider's volume.
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, seekBar.getProgress(), 0);
                        mediaPlayer.start();
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (mediaPlayer.isPlaying())
                        {
                            mediaPlayer.pause();
                            // Restores the system level as soon as the finger lifts; the selected
                            // value stays only in the seek bar until OK is pressed.
                            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalSystemVolume, 0);
                        }
                    }
                });
                // The listener is already attached, so if this changes the progress it runs
                // onProgressChanged, which sets the alarm stream to the stored volume and fills
                // the percentage label.
                seekBar.setProgress(myTimer.getVolume());


                View.OnClickListener okLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The raw progress, a stream volume index, is what gets stored;
                        // getTextVolume formats it for the row.
                        myTimer.setVolume(seekBar.getProgress());
                        volumeTextView.setText(myTimer.getTextVolume());
                        cleanMediaPlayer();
                        dialog.dismiss();
                    }
                };
                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cleanMediaPlayer();
                        dialog.dismiss();
                    }
                };
                Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
                dialogButtonOk.setOnClickListener(okLST);
                dialogButtonCancel.setOnClickListener(cancelLST);
                // Back or a tap outside closes the dialog as Cancel does.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cleanMediaPlayer();
                    }
                });
                dialog.show();
            }
        });

        mRowColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_radio_listview);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                ListView mListview = (ListView) dialog.findViewById(R.id.listview_radio);
                final ColorListViewAdapter colorAdapter = new ColorListViewAdapter(mContext);
                mListview.setAdapter(colorAdapter);
                mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // Selection is applied immediately with no OK step: record, row label and
                        // screen colors all change before the dialog closes.
                        myTimer.setColor(colorAdapter.getColorCodeAtPosition(position));
                        colorTextView.setText(colorAdapter.getColorNameAtPosition(mContext, position));
                        changeLayoutColor();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

    }

    private void findAndFillRow() {
        nameTextView = (TextView) findViewById(R.id.textview_name);
        volumeTextView = (TextView) findViewById(R.id.textview_volume);
        colorTextView = (TextView) findViewById(R.id.textview_color);

        nameTextView.setText(myTimer.getName());
        volumeTextView.setText(myTimer.getTextVolume());
        // The stored value is a color code, so the adapter maps it back to its display name.
        colorTextView.setText(ColorListViewAdapter.getColorNameFromCode(mContext, myTimer.getColor()));
    }

    private void showDurationPickerDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_duration_picker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekbar_duration);
        final TextView minuteTextView = (TextView) dialog.findViewById(R.id.textview_bold);
        final TextView secondTextView = (TextView) dialog.findViewById(R.id.textview_normal);
        // 89/1+30 is 119, so the largest duration is 119*15+15 = 1800 seconds.
        seekBar.setMax(Math.round(89/1+30));

        // Each seek bar step is 15 seconds, starting at 15 seconds
        int timerDurationAdjusted = Math.round((myTimer.getDuration()-15)/15);
        // Integer division truncates: a stored 100 seconds gives (85)/15 = 5, so the thumb sits at
        // the 90-second step. The listener is attached only afterwards, so no change callback runs
        // here.
        seekBar.setProgress(timerDurationAdjusted);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Inverse of the mapping above: step 5 gives 5*15+15 = 90 seconds.
                int duration = Math.round(i*15)+15;
                minuteTextView.setText(String.valueOf(TimerRecord.getMinuteFromTime(duration)) + "min");
                secondTextView.setText(String.valueOf(TimerRecord.getSecondFromTime(duration)) + "s");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Labels show the stored duration itself, not the value of the rounded thumb position.
        minuteTextView.setText(String.valueOf(TimerRecord.getMinuteFromTime(myTimer.getDuration())) + "min");
        secondTextView.setText(String.valueOf(TimerRecord.getSecondFromTime(myTimer.getDuration())) + "s");

        View.OnClickListener okLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The duration comes only from the thumb position, so pressing OK without moving
                // it stores the step value, for example 90 for a stored 100.
                int seekBarProgressAdjusted = Math.round(seekBar.getProgress()*15)+15;
                myTimer.setDuration(seekBarProgressAdjusted);
                // A new duration also resets the remaining time to the full length and sets the
                // state to 0.
                myTimer.setRemaining(myTimer.getDuration());
                myTimer.setState(0);
                minuteToolbarTextView.setText(String.valueOf(TimerRecord.getMinuteFromTime(myTimer.getDuration())) + "min");
                secondToolbarTextView.setText(String.valueOf(TimerRecord.getSecondFromTime(myTimer.getDuration())) + "s");
                dialog.dismiss();
            }
        };
        View.OnClickListener cancelLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        dialog.show();
    }

    private void changeLayoutColor() {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, and the
        // same stored code is parsed for all three views.
        bigLayout.setBackgroundColor(Color.parseColor(myTimer.getColor()));
        mToolBar.setBackgroundColor(Color.parseColor(myTimer.getColor()));
        collapsingToolbarLayout.setBackgroundColor(Color.parseColor(myTimer.getColor()));
        // setStatusBarColor and setNavigationBarColor need API 21. The window must draw the system
        // bar backgrounds and must not have translucent status for the status bar color to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(myTimer.getDarkerColor());
            window.setNavigationBarColor(myTimer.getDarkerColor());
        }
    }

    private void getAudioManager() {
        // The null check makes repeated dialog openings keep the first volume reading as the
        // restore target.
        if (audioManager==null) {
            audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
            originalSystemVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
    }

    private void prepareMediaPlayer() {
        if (mediaPlayer==null)
        {
            mediaPlayer = new MediaPlayer();
            try
            {
                mediaPlayer.setDataSource(mContext, mSetting.getFavoriteTone());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                // Looping keeps the tone playing for as long as the finger stays on the slider.
                mediaPlayer.setLooping(true);
                // Prepared synchronously, so start() in onStartTrackingTouch can be called without
                // waiting for a callback.
                mediaPlayer.prepare();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void cleanMediaPlayer() {
        if (mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
            // Restore happens together with releasing the player, on OK, on Cancel, on dialog
            // cancel and on destroy.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalSystemVolume, 0);
        }
    }

    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Once an ad has loaded, a bottom margin from Util is added to the scroll view.
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };
}
