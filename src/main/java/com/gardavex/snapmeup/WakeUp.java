/*
 * Runs the screen shown when an alarm goes off: onCreate takes its own wakelock, loads settings,
 * purchases and the alarm named by the intent's id, then reschedules or disables that alarm before
 * any view work. It then colors the layout from the alarm, shows SnapWakeFragment, forces the
 * normal ringer mode and starts the sound, vibration and revive service through wakeHelper. The
 * database helper, alarm, wake helper, settings and purchase data are public fields, and
 * goToThingWakeFragment and goToResultWakeFragment move the screen on. onDestroy undoes the
 * wakeHelper work, releases the wakelock and shuts the database helper.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.gardavex.snapmeup.fragment.ResultWakeFragment;
import com.gardavex.snapmeup.fragment.SnapWakeFragment;
import com.gardavex.snapmeup.fragment.ThingWakeFragment;
import com.gardavex.snapmeup.helper.AlarmManagerHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.receiver.AlarmReceiver;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class WakeUp extends AppCompatActivity {

    private Activity mActivity = this;
    private Context mContext = this;

    public DatabaseHelper databaseHelper;

    public ViewGroup bigLayout;

    private FragmentManager fragmentManager;
    private FrameLayout wakeFragmentBox;
    public Fragment currentFragment;

    /**
     * Holds the snoozed flag as it was read, because getAlarmFromIntent clears it on both the
     * record and the database row right after reading it.
     */
    public boolean wasAlarmSnoozed;

    public WakeHelper wakeHelper;
    public AlarmRecord myAlarm;

    public AdView mAdView;
    public PurchaseData mPurchase;

    /**
     * Sets the fragment box margins only after an ad has really loaded, using the ad margin from
     * Util in the second margin slot.
     */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, wakeFragmentBox, 0, Util.getAdMarginBottom(mContext), 0, 0);
        }
    };

    public SettingData mSetting;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //WAKELOCK
        wakeHelper = new WakeHelper(mActivity);
        // Acquired before the receiver's wakelock is released, so there is no moment when neither
        // lock is held.
        wakeHelper.acquireWakelock();
        AlarmReceiver.releasePassWakelock();

        //HELPERS
        setContentView(R.layout.activity_wake_up);
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        //CALCULATE ALARMS
        getAlarmFromIntent();
        scheduleAlarmFuture();

        //ADS
        mAdView = (AdView) findViewById(R.id.wakeup_adview);
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        //GFX INITIALIZE
        initialize();
        initWakeFragment();

        // Ringer mode is forced before wakeHelper.start begins the alarm output.
        changeRingerMode();
        wakeHelper.start();
        wakeHelper.startReviveService(getTaskId());

    }

    @Override
    protected void onResume() {
        //NOTIFY THAT THE ACTIVITY IS VISIBLE
        super.onResume();
        // Static flag: true only between onResume and onPause of this activity.
        WakeHelper.isWakeActivityVisible = true;

        //ADS
        mAdView.resume();
    }

    @Override
    protected void onPause() {

        //ADS
        mAdView.pause();

        WakeHelper.isWakeActivityVisible = false;

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        //ADS
        mAdView.destroy();

        // Teardown mirrors onCreate: revive service, sound and vibration are stopped before the
        // wakelock is released.
        wakeHelper.stopReviveService();
        wakeHelper.stopMediaPlayer();
        wakeHelper.stopVibration();
        wakeHelper.releaseWakelock();

        databaseHelper.shutDown();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        //DISABLE BACK KEY
        if (!(currentFragment instanceof SnapWakeFragment)) {
            finish();
        }
    }

    /**
     * util/PermissionUtil asks on the activity's behalf, so the result is handed on to the shown
     * fragment, which asked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If no fragment has been recorded as current, the permission result is dropped.
        if (currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void goToResultWakeFragment() {
        // Stops the auto-close timeout before the result screen replaces the current fragment.
        wakeHelper.stopAutoCloseTimeout();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ResultWakeFragment resultWakeFragment = new ResultWakeFragment();
        ft.replace(wakeFragmentBox.getId(), resultWakeFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void goToThingWakeFragment() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ThingWakeFragment thingWakeFragment = new ThingWakeFragment();
        ft.replace(wakeFragmentBox.getId(), thingWakeFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void initialize() {
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        // Color.parseColor throws IllegalArgumentException if the alarm's stored color string
        // cannot be parsed.
        bigLayout.setBackgroundColor(Color.parseColor(myAlarm.getColor()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //COLOR NavigationBar IF PRESENT
            window.setNavigationBarColor(myAlarm.getDarkerColor());
        }
    }

    private void initWakeFragment() {
        fragmentManager = getSupportFragmentManager();
        wakeFragmentBox = (FrameLayout) findViewById(R.id.wakeup_fragment_box);

        FragmentTransaction ft = fragmentManager.beginTransaction();
        SnapWakeFragment snapWakeFragment = new SnapWakeFragment();
        ft.add(wakeFragmentBox.getId(), snapWakeFragment);
        ft.commit();
    }

    private void getAlarmFromIntent() {
        // Falls back to alarm id 1 when the intent carries no id extra.
        int id = getIntent().getIntExtra("id", 1);
        myAlarm = databaseHelper.getAlarmFromId(id);
        myAlarm.setContext(mContext);
        wasAlarmSnoozed = myAlarm.getSnoozed();
        myAlarm.setSnoozed(false);
        databaseHelper.updateAlarmSnoozed(myAlarm.getId(), false);
    }

    /**
     * The condition reduces to willRingNextWeek && !repeatWeekly. A one-off alarm whose next ring
     * falls next week is disabled and turned off; a weekly alarm in the same case, or any alarm
     * ringing sooner, is marked on and rescheduled.
     */
    private void scheduleAlarmFuture() {

        //SCHEDULE NEXT ALARM, VALUABLE FOR FIRST FUTURE ALARMS
        if (AlarmManagerHelper.willRingNextWeek(myAlarm) && (!(AlarmManagerHelper.willRingNextWeek(myAlarm) == true && (myAlarm.getRepeatWeekly() == true)))) {

            //ALARM IS NOT WEEKLY REPEATING AND THE NEXT ALARM IS TOO FAR IN THE TIME DISABLE THE ALARM
            myAlarm.setState(false);
            databaseHelper.updateAlarmState(myAlarm.getId(), myAlarm.getState());
            AlarmManagerHelper.turnOffAlarm(mContext, databaseHelper, myAlarm);

        } else {

            //CALCULATE NEXT AND SCHEDULE ALARM
            myAlarm.setState(true);
            databaseHelper.updateAlarmState(myAlarm.getId(), myAlarm.getState());
            AlarmManagerHelper.turnOnAlarm(mContext, myAlarm, false);
        }
    }

    private void changeRingerMode() {
        AudioManager am;
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Only switches to normal when the phone is in silent or vibrate mode, leaving a normal
        // setting untouched.
        if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }
}
