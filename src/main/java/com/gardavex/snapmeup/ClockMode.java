/*
 * Shows a full-screen analog clock, dims the window after a minute, and lets the user switch
 * between a dark and a light background or leave. A main-thread handler runs the dim runnable one
 * minute after each resume, and onPause removes it. changeScreenBrightness is the only code that
 * writes the window brightness and the brightnessChanged flag. The background click listener reads
 * that flag to decide whether to restore brightness and restart the one-minute countdown. Ads load
 * through Util with the stored premium flag and follow the activity's resume, pause and destroy
 * calls.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.AnalogClock;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdView;

/**
 * The ClockMode activity.
 */
public class ClockMode extends Activity {

    private Context mContext = this;

    private AnalogClock mClock;
    private FrameLayout mParent;
    private ImageButton buttonExit;
    private ImageButton buttonChangeBackground;

    private DatabaseHelper databaseHelper;
    private SettingData mSetting;
    private PurchaseData mPurchase;

    private AdView mAdView;

    private Handler mHandler = new Handler();

    /**
     * Set to true when the window is dimmed, and back to false only when the system brightness is
     * read successfully.
     */
    private boolean brightnessChanged = false;
    /**
     * False means the light background is showing, so the next tap on the toggle switches to the
     * dark one.
     */
    private boolean backgroundChanged = false;
    private Runnable changeBrightnessRUN = new Runnable() {
        @Override
        public void run() {
            changeScreenBrightness(false);
        }
    };

    /**
     * Delay in milliseconds, one minute, before the window is dimmed.
     */
    private static final int CHANGE_BRIGHTNESS_TIMEOUT = 60000;

    private View.OnClickListener renewScreenTimerLST = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap while the screen is at normal brightness does nothing, so it does not push
            // back a dim that is already pending; only a tap on the dimmed screen restores
            // brightness and starts a fresh minute.
            if (brightnessChanged) {
                changeScreenBrightness(true);
                // Removing before posting keeps at most one dim queued.
                mHandler.removeCallbacks(changeBrightnessRUN);
                mHandler.postDelayed(changeBrightnessRUN, CHANGE_BRIGHTNESS_TIMEOUT);
            }
        }
    };

    private View.OnClickListener exitLST = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leave the clock mode activity
            finish();
        }
    };

    private View.OnClickListener changeBackgroundLST = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Toggle between the dark and the light background with matching icons.
            if (!backgroundChanged) {
                mParent.setBackgroundColor(getResources().getColor(R.color.noirground));
                buttonExit.setImageDrawable(getResources().getDrawable(R.drawable.ic_exit));
                buttonChangeBackground.setImageDrawable(getResources().getDrawable(R.drawable.ic_bright_sun));
                backgroundChanged = true;
            } else {
                mParent.setBackgroundColor(getResources().getColor(R.color.background));
                buttonExit.setImageDrawable(getResources().getDrawable(R.drawable.ic_exit_grey));
                buttonChangeBackground.setImageDrawable(getResources().getDrawable(R.drawable.ic_bright_moon));
                backgroundChanged = false;
            }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_mode);

        //Get the settings
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        mAdView = (AdView) findViewById(R.id.clockmode_adview);

        Util.loadAdvertise(mContext, mAdView, null, mPurchase.getPremium());

        //Initialize the clock.
        mParent = (FrameLayout) findViewById(R.id.layout_clock_mode);
        // Taps anywhere on the background reach the listener that undoes the dim.
        mParent.setOnClickListener(renewScreenTimerLST);

        mClock = (AnalogClock) findViewById(R.id.big_analog_clock);

        buttonExit = (ImageButton) findViewById(R.id.button_exit);
        buttonChangeBackground = (ImageButton) findViewById(R.id.button_change_background);

        buttonExit.setOnClickListener(exitLST);
        buttonChangeBackground.setOnClickListener(changeBackgroundLST);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dim is scheduled again on every resume, after the same one-minute delay.
        mHandler.postDelayed(changeBrightnessRUN, CHANGE_BRIGHTNESS_TIMEOUT);
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        // onResume schedules the dim again.
        mHandler.removeCallbacks(changeBrightnessRUN);
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdView.destroy();
    }

    /**
     * Passing true restores the window to the current system brightness, and passing false dims it
     * to 0.2 and marks the screen as dimmed; either way the attributes are written back at the
     * end.
     */
    private void changeScreenBrightness(boolean setDefaultBrightness){
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if(setDefaultBrightness) {
            try {
                // Example: a system value of 128 gives 128 / 255 ≈ 0.50 as the window brightness.
                // If the setting is missing, the exception is swallowed, the brightness stays as
                // it was and brightnessChanged stays true.
                int curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(),
                        android.provider.Settings.System.SCREEN_BRIGHTNESS);
                // The system brightness ranges from 0 to 255.
                lp.screenBrightness = (float) curBrightnessValue / 255;
                brightnessChanged = false;
            } catch (Settings.SettingNotFoundException e) {}
        } else {
            // The window attribute uses a 0 to 1 scale, so 0.2 is a fifth of full brightness.
            lp.screenBrightness = 0.2f;
            brightnessChanged = true;
        }
        // Changes to the copied attributes only take effect once they are set back on the window.
        getWindow().setAttributes(lp);
    }
}
