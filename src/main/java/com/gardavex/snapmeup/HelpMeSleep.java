/*
 * Lets the user set up a sleep session and returns it to the calling activity: a duration in
 * minutes, a relaxing tone (a bundled sound, an audio file the user picks, or none) and a
 * fall-asleep method. onCreate reads the purchase record, starts loading the banner and
 * interstitial ads, then calls initialize, which creates the SleepyRecord and wires each settings
 * row to a dialog listener. Every dialog writes its choice into either the sleepyDuration field or
 * sleepyRecord, and refreshes that row's label. The floating button goes through
 * saveOrInterstitial, which either saves at once or shows the interstitial, whose close callback
 * then saves. sleepyRecord must exist before any listener or onActivityResult runs, which holds
 * because initialize finishes inside onCreate.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.adapter.RadioListViewAdapter;
import com.gardavex.snapmeup.adapter.RelaxingSoundsListviewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SleepyRecord;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.view.CompoundMinutepicker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class HelpMeSleep extends AppCompatActivity {

    private NestedScrollView scrollView;
    private Toolbar mToolbar;
    private AdView mAdView;

    private CollapsingToolbarLayout collapsingToolbar;
    private FloatingActionButton confirmSleepyFab;
    private RelativeLayout mRowDuration;
    private RelativeLayout mRowRelaxingMusic;
    private RelativeLayout mRowFallAsleepMethod;

    private TextView textDuration;
    private TextView textRelaxingMusic;
    private TextView textFallAsleepMethod;

    private InterstitialAd mInterstitialAd;
    /**
     * Set when the activity is constructed, so every listener, dialog and adapter below shares the
     * activity itself as its context.
     */
    private Context mContext = this;
    /**
     * Created in initialize; the dialog listeners and onActivityResult write into it, and
     * saveSleepy sends it back to the caller.
     */
    private SleepyRecord sleepyRecord;
    /**
     * Minutes, starting at 10, so the row first reads "10 minutes". It is kept apart from
     * sleepyRecord and copied into it only by saveSleepy.
     */
    private int sleepyDuration = 10;

    private DatabaseHelper databaseHelper;
    private PurchaseData mPurchase;

    /**
     * Request code for the audio chooser started in toneActionFromPosition and matched in
     * onActivityResult.
     */
    public static final int SLEEPY_BROWSE_MUSIC = 1;

    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            // The scroll view's margins are changed only after a banner has actually loaded; the
            // bottom value comes from Util.getAdMarginBottom.
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    private AdListener interAdLST = new AdListener() {
        @Override
        public void onAdClosed() {
            // Saving waits until the interstitial is dismissed; saveSleepy then sets the result
            // and finishes the activity.
            saveSleepy();
        }
    };

    /**
     * Opens the duration picker. OK copies the picked minute into sleepyDuration and redraws the
     * row label, for example 10 to 25 gives "25 minutes". Cancel leaves the value unchanged, and
     * sleepyRecord is not touched either way.
     */
    private OnClickListener setSleepyDurationLST = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_nap_duration);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            final CompoundMinutepicker mMinutepicker = (CompoundMinutepicker) dialog.findViewById(R.id.compound_minutepicker);
            Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

            // Seeds both the picker's value and its text with the current duration, so reopening
            // the dialog shows the last confirmed choice.
            mMinutepicker.setMinute(sleepyDuration);
            mMinutepicker.setTextMinute(sleepyDuration);

            OnClickListener okLST = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    sleepyDuration = mMinutepicker.getMinute();
                    textDuration.setText(getTextSleepyDuration());
                    dialog.dismiss();
                }
            };
            OnClickListener cancelLST = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };

            dialogButtonOk.setOnClickListener(okLST);
            dialogButtonCancel.setOnClickListener(cancelLST);
            dialog.show();
        }
    };

    /**
     * Offers three tone sources. The order of the text and image arrays must match the positions
     * toneActionFromPosition handles: 0 sounds, 1 music, 2 nothing.
     */
    private OnClickListener setRelaxingMusicLST = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_tone);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ListView mListview = (ListView) dialog.findViewById(R.id.listview_tone);

            RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);
            String[] text = new String[] {
                    mContext.getResources().getString(R.string.sounds),
                    mContext.getResources().getString(R.string.music),
                    mContext.getResources().getString(R.string.nothing)};
            Drawable[] image = new Drawable[]{mContext.getResources().getDrawable(R.drawable.ic_speaker),
                    mContext.getResources().getDrawable(R.drawable.ic_music),
                    mContext.getResources().getDrawable(R.drawable.ic_volume_off)};
            radioAdapter.setList(text, image);
            mListview.setAdapter(radioAdapter);

            mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    toneActionFromPosition(position);
                    // The chooser is closed after the action, so position 0 replaces it with the
                    // bundled-sounds dialog.
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    /**
     * Offers two fall-asleep methods; the row position is translated by getFallMethodFromPosition.
     */
    private OnClickListener setFallAsleepMethodLST = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_fall_asleep_method);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            ListView mListview = (ListView) dialog.findViewById(R.id.listview_fall_asleep_method);

            RadioListViewAdapter radioAdapter = new RadioListViewAdapter(mContext);
            String[] text = new String[] {
                    mContext.getResources().getString(R.string.fall_method_only_music),
                    mContext.getResources().getString(R.string.fall_method_breath_control)};
            Drawable[] image = new Drawable[]{mContext.getResources().getDrawable(R.drawable.ic_hearing),
                    mContext.getResources().getDrawable(R.drawable.ic_breath)};
            radioAdapter.setList(text, image);
            mListview.setAdapter(radioAdapter);

            mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the duration, this choice goes straight into sleepyRecord, and the
                    // label is read back from the record.
                    sleepyRecord.setFallAsleepMethod(getFallMethodFromPosition(position));
                    textFallAsleepMethod.setText(sleepyRecord.getTextFallAsleepMethod());
                    dialog.dismiss();
                }
            });

            dialog.show();
        }
    };

    private OnClickListener saveSleepyLST = new OnClickListener() {
        @Override
        public void onClick(View view) {
            saveOrInterstitial();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_me_sleep);

        // The purchase record is read before either ad loads because its premium flag is passed to
        // both loaders.
        databaseHelper = new DatabaseHelper(mContext);
        mPurchase = databaseHelper.getPurchases();

        // Locate the AdView in activity_help_me_sleep.xml
        mAdView = (AdView) findViewById(R.id.helpmesleep_adview);

    /*** LOAD NORMAL ADVERTISE ***/
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Created before loading so that saveOrInterstitial always has an instance to check, even
        // when nothing gets loaded into it.
        mInterstitialAd = new InterstitialAd(mContext);

    /*** LOAD INTERSTITIAL ***/
        Util.loadInterAdvertise(
                mContext,
                getResources().getString(R.string.helpmesleep_interstitial_ad_unit_id),
                mInterstitialAd,
                interAdLST,
                mPurchase.getPremium());

        // Runs last so that views and sleepyRecord exist before the user can interact.
        initialize();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the banner after the activity has resumed; onPause pauses it before the activity
        // does.
        mAdView.resume();
    }

    /**
     * Called when leaving the activity
     */
    @Override
    protected void onPause() {
        mAdView.pause();
        super.onPause();
    }

    /**
     * Called before the activity is destroyed
     */
    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed pick changes the tone. A cancelled chooser, or a result without a data
        // URI, leaves the previous tone and label in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case  SLEEPY_BROWSE_MUSIC: {
                    if (data.getData() != null) {
                        sleepyRecord.setRelaxingTone(data.getData());
                        // The label shows the title RingtoneManager gives for the picked URI, not
                        // the raw URI.
                        textRelaxingMusic.setText(RingtoneManager.getRingtone(mContext, data.getData()).getTitle(mContext));
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_help_me_sleep, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No menu item is handled here; every selection falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void initialize()
    {
        sleepyRecord = new SleepyRecord(mContext);
        sleepyRecord.setContext(mContext);

        scrollView = (NestedScrollView) findViewById(R.id.scrollview_help_me_sleep);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_help_me_sleep);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_exit);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_help_me_sleep);
        // The title gets three leading spaces before the localized activity name.
        collapsingToolbar.setTitle("   " + mContext.getResources().getString(R.string.activity_help_me_sleep));
        // The collapsed title uses a font loaded from the app's assets.
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf"));

        setToolbarColor();

        confirmSleepyFab = (FloatingActionButton) findViewById(R.id.fab_help_me_sleep);

        mRowDuration = (RelativeLayout) findViewById(R.id.layout_duration);
        mRowRelaxingMusic = (RelativeLayout) findViewById(R.id.layout_relaxing_music);
        mRowFallAsleepMethod = (RelativeLayout) findViewById(R.id.layout_fall_asleep_method);
        textDuration = (TextView) findViewById(R.id.textview_sleepy_duration);
        textRelaxingMusic = (TextView) findViewById(R.id.textview_sleepy_relaxing_music);
        textFallAsleepMethod = (TextView) findViewById(R.id.textview_sleepy_fall_asleep_method);

        // Initial labels: duration from the field, tone from the record's default-tone text,
        // method from the record's current method.
        textDuration.setText(getTextSleepyDuration());
        textRelaxingMusic.setText(sleepyRecord.getTextDefaultRelaxingTone());
        textFallAsleepMethod.setText(sleepyRecord.getTextFallAsleepMethod());

        mRowDuration.setOnClickListener(setSleepyDurationLST);
        mRowRelaxingMusic.setOnClickListener(setRelaxingMusicLST);
        mRowFallAsleepMethod.setOnClickListener(setFallAsleepMethodLST);

        // Confirming does not save directly; see saveOrInterstitial.
        confirmSleepyFab.setOnClickListener(saveSleepyLST);
    }

    /**
     * Reuses the launching intent as the result. It puts the record under "sleepy" in a bundle
     * stored as the "sleepyBundle" extra, then finishes with RESULT_OK. This is the only place
     * sleepyDuration reaches the record.
     */
    private void saveSleepy() {
        Intent createIntent=getIntent();
        sleepyRecord.setSleepyDuration(sleepyDuration);
        Bundle sleepyBundle=new Bundle();
        sleepyBundle.putParcelable("sleepy", sleepyRecord);
        createIntent.putExtra("sleepyBundle", sleepyBundle);
        setResult(Activity.RESULT_OK, createIntent);
        finish();
    }

    private void setToolbarColor()
    {
        collapsingToolbar.setBackgroundColor(mContext.getResources().getColor(R.color.primary));
        mToolbar.setBackgroundColor(mContext.getResources().getColor(R.color.primary));

        Window window = getWindow();
        // Status bar colouring needs API 21 or later. Drawing system bar backgrounds and clearing
        // translucency are both required for setStatusBarColor to take effect; on older versions
        // only the toolbar colours are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.primary_darker));
        }
    }

    private void saveOrInterstitial() {
        // If an interstitial is ready it is shown and the save happens in interAdLST.onAdClosed.
        // Otherwise, with no ad or one still loading, the record is saved immediately.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded())
            mInterstitialAd.show();
        else
            saveSleepy();
    }

    /**
     * Position 0 maps to only-music. Position 1 and any other position map to breath control.
     */
    private int getFallMethodFromPosition(int position) {
        int fallMethod;
        switch (position) {
            case 0: {
                fallMethod = SleepyRecord.FALL_ASLEEP_METHOD_ONLY_MUSIC;
                break;
            }
            case 1: {
                fallMethod = SleepyRecord.FALL_ASLEEP_METHOD_BREATH_CONTROL;
                break;
            }
            default: {
                fallMethod = SleepyRecord.FALL_ASLEEP_METHOD_BREATH_CONTROL;
                break;
            }
        }

        return fallMethod;
    }

    /**
     * Position 0 opens the bundled-sounds dialog. Position 1 launches a system chooser for any
     * audio type, and its result arrives in onActivityResult under SLEEPY_BROWSE_MUSIC. Position 2
     * and any other position select no tone.
     */
    private void toneActionFromPosition(int position) {
        switch (position) {
            case 0: {
                createRelaxingSoundsDialog();
                break;
            }
            case 1: {
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        mContext.getResources().getString(R.string.select_music)), SLEEPY_BROWSE_MUSIC);
                break;
            }
            case 2: {
                // "No tone" is stored as a URI parsed from "no_tone" rather than as null, and the
                // label shows the "nothing" string.
                sleepyRecord.setRelaxingTone(Uri.parse("no_tone"));
                textRelaxingMusic.setText(mContext.getResources().getString(R.string.nothing));
                break;
            }
            default: {
                sleepyRecord.setRelaxingTone(Uri.parse("no_tone"));
                textRelaxingMusic.setText(mContext.getResources().getString(R.string.nothing));
                break;
            }
        }
    }

    /**
     * Lists the bundled sounds. Tapping a row previews it, OK commits the last previewed sound,
     * and Cancel, Back or a tap outside the dialog discard the choice. Every exit stops the
     * preview and restores the volume through the adapter.
     */
    private void createRelaxingSoundsDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_relaxing_music);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final ListView mListview = (ListView) dialog.findViewById(R.id.listview_relaxing_music);

        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

        final RelaxingSoundsListviewAdapter mAdapter = new RelaxingSoundsListviewAdapter(mContext);
        mListview.setAdapter(mAdapter);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A preview starts only when isDoubleRowClick returns false for the tapped row.
                if (!mAdapter.isDoubleRowClick(position))
                    mAdapter.startMusicFromPosition(mListview, position);
            }
        });

        View.OnClickListener okLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tone is committed only if checkIfThereIsLast reports a previewed row. Pressing
                // OK without previewing anything keeps the earlier tone.
                if (mAdapter.checkIfThereIsLast()) {
                    String path = "android.resource://com.gardavex.snapmeup/raw/" + mAdapter.getSoundFilenameLastPosition();
                    Uri toneUri = Uri.parse(path);
                    sleepyRecord.setRelaxingTone(toneUri);
                    textRelaxingMusic.setText(mAdapter.getSoundNameLastPosition());
                }
                // Playback is stopped whether or not a tone was committed.
                mAdapter.stopMediaplayerAndRestoreVolume();
                dialog.dismiss();
            }
        };
        View.OnClickListener cancelLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.stopMediaplayerAndRestoreVolume();
                dialog.dismiss();
            }
        };

        dialogButtonOk.setOnClickListener(okLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        // Back and a tap outside the dialog cancel it; they stop the preview like Cancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mAdapter.stopMediaplayerAndRestoreVolume();
            }
        });
        dialog.show();
    }

    /**
     * Builds the duration label. Exactly 1 uses the singular string, for example "1 " followed by
     * the minute string; every other value, including 0, uses the plural.
     */
    private String getTextSleepyDuration() {
        String sleepyText = String.valueOf(sleepyDuration) + " ";

        if (sleepyDuration == 1)
            sleepyText += mContext.getResources().getString(R.string.minute);
        else
            sleepyText += mContext.getResources().getString(R.string.minutes);

        return sleepyText;
    }
}
