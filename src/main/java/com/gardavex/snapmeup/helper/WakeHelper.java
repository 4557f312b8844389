/*
 * Keeps a wake-up screen ringing until the user dismisses or snoozes it. The constructor turns the
 * screen on and arms an auto-close timer; start() then loops the alarm's tone on the alarm stream,
 * optionally ramping its volume up, and starts a repeating vibration. afterDismiss stops sound,
 * vibration and the revive service, then either moves a WakeUp to its result fragment or runs the
 * older screens' closing sequence, while snoozeDismiss marks the alarm snoozed, reschedules it and
 * finishes. Setting and alarm come from fillWakeHelper when it was called, otherwise from the
 * WakeUp activity's own fields, so a caller that is not a WakeUp must call fillWakeHelper before
 * start().
 */
package com.gardavex.snapmeup.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.WakeUp;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.service.ReviveAlarmService;
import com.gardavex.snapmeup.view.CompoundThingMemo;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Drives one ringing alarm for the activity it wraps, which must be a WakeUp, or an older wake-up
 * screen (NormalUp, SnapUp, VideoUp) that hands its setting and alarm through fillWakeHelper:
 * screen wake flags, auto-close timer, looping tone, vibration and the revive service.
 */
public class WakeHelper {

    // Constants
    public static boolean isWakeActivityVisible = false;
    /**
     * 480000 ms is 8 minutes: the delay before the activity finishes by itself, and also the
     * longest time acquireWakelock holds the wake lock.
     */
    public static final int AUTO_CLOSE_TIMEOUT = 480000;
    /**
     * Total length of the volume ramp in ms; each step waits this divided by the wanted volume.
     */
    public static final int INCREASE_VOLUME_DURATION = 10000;
    private static final String WAKELOCK_TAG = "AlarmWakelock";

    // Variables
    private Activity mActivity;
    private Context mContext;
    private PowerManager.WakeLock mWakelock;
    private MediaPlayer mediaPlayer;
    /**
     * Alarm-stream volume read before the tone starts; stopMediaPlayer writes it back.
     */
    private int originalVolumeAudioReset;
    private int wantedVolume;
    private int currentVolume;
    /**
     * Milliseconds between ramp steps, computed in setAudioManagerVolume.
     */
    private int volumeInterval;
    private AudioManager audioManager;
    private Handler autoCloseHandler;
    /**
     * Set only by startReviveService, so stopReviveService does nothing for a service this helper
     * never started.
     */
    private boolean isReviveServiceRunning = false;
    private String resultPath;

    // Set by the older wake-up screens through fillWakeHelper
    private SettingData mSetting;
    private AlarmRecord myAlarm;
    private RelativeLayout thingRememberLayout;
    private InterstitialAd mInterstitialAd;
    /**
     * Lets the things-to-remember panel appear at most once, so the next pass through
     * showThingOrClose moves on to the ad or to finishing.
     */
    private boolean isThingShown = false;
    private boolean canClose = true;
    private TelephonyManager telephonyManager;

    // Special vars
    private Handler increaseVolumeHandler = new Handler();
    /**
     * No initial wait, 500 ms on, 2000 ms off; startVibration passes repeat index 0, so the
     * pattern loops until cancel.
     */
    private long[] vibratorPattern = {0, 500, 2000};
    private Vibrator mVibrator;

    // Runnables
    private Runnable increaseVolumeRUN = new Runnable() {
        @Override
        public void run() {
            // Each run applies the current step before testing it, so the target itself is set on
            // the last run, after which the runnable stops posting itself.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            if (currentVolume >= wantedVolume) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, wantedVolume, 0);
                increaseVolumeHandler.removeCallbacks(increaseVolumeRUN);
            }
            else {
                currentVolume++;
                increaseVolumeHandler.postDelayed(increaseVolumeRUN, volumeInterval);
            }
        }
    };

    // Constructor
    public WakeHelper(Activity activity) {
        mActivity = activity;
        mContext = mActivity;

        // Turn the screen on
        unlockScreenWithFlag();

        // Start auto-close timeout
        startAutoCloseTimeout();
    }

    /**
     * The constructor has already handled the screen and the timer; this only starts sound and
     * vibration, both of which read the alarm and setting through getAlarm and getSetting.
     */
    public void start() {
        startMediaPlayer();
        startVibration();
    }

    /**
     * Once set, these values take precedence over the WakeUp fields in getSetting and getAlarm.
     */
    public void fillWakeHelper(SettingData setting, AlarmRecord alarm, RelativeLayout thingLayout,
                               InterstitialAd interstitialAd) {
        mSetting = setting;
        myAlarm = alarm;
        thingRememberLayout = thingLayout;
        mInterstitialAd = interstitialAd;
    }

    /**
     * While false (a snap or clip is being taken) the auto-close timeout does not finish the
     * activity.
     */
    public void setCanClose(boolean value) {
        canClose = value;
    }

    /**
     * A ringing or picked-up call silences the alarm; the listener is removed in releaseWakelock.
     */
    public void setCallListener() {
        telephonyManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateLST, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void displayTapThreeDialog() {
        displayDialog(R.layout.dialog_tap_three);
    }

    public void displayTapNumberDialog(int number) {
        // displayDialog returns the dialog already shown, so its text can be filled right after;
        // it reads the number, a space, then the localized suffix.
        Dialog dialog = displayDialog(R.layout.dialog_tap_number);
        TextView textNumber = (TextView) dialog.findViewById(R.id.dialog_tap_number);
        textNumber.setText(String.valueOf(number) + " "
                + mContext.getResources().getString(R.string.dialog_tap_number));
    }

    public void displayGoodMorningDialog() {
        displayDialog(R.layout.dialog_good_morning);
    }

    public void displayShowFaceDialog() {
        displayDialog(R.layout.dialog_show_face);
    }

    /**
     * Sound, vibration and the revive service are stopped before any screen change, so nothing
     * keeps ringing behind the next view.
     */
    public void afterDismiss() {
        // Stop media player and vibration
        stopMediaPlayer();
        stopVibration();

        stopReviveService();

        if (mActivity instanceof WakeUp) {
            // Jump to result fragment
            ((WakeUp) mActivity).goToResultWakeFragment();
        } else {
            showThingOrClose();
        }
    }

    /**
     * For the older wake-up screens: the alarm's things to remember are shown once (their close
     * button comes back here), then the loaded interstitial, whose closing finishes the activity.
     */
    private void showThingOrClose() {
        // An empty list skips the panel entirely; with no interstitial, or one not yet loaded, the
        // activity finishes at once.
        if (!isThingShown && !getAlarm().getThingRemember().isEmpty()) {
            isThingShown = true;
            thingRememberLayout.addView(new CompoundThingMemo(mContext, this, getAlarm()));
            thingRememberLayout.setVisibility(View.VISIBLE);
        } else if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            mActivity.finish();
        }
    }

    /**
     * The alarm is marked both active and snoozed, in memory and in the database, before it is
     * scheduled, so the stored row matches the record AlarmManagerHelper is given.
     */
    public void snoozeDismiss(DatabaseHelper db) {
        // Turn off Revive service
        stopReviveService();

        // Schedule next alarm
        getAlarm().setState(true);
        db.updateAlarmState(getAlarm().getId(), true);
        getAlarm().setSnoozed(true);
        db.updateAlarmSnoozed(getAlarm().getId(), true);
        AlarmManagerHelper.turnOnAlarm(mContext, getAlarm(), false);

        // Close activity
        mActivity.finish();
    }

    /**
     * Lets the window show over the lock screen, turn the screen on and keep it on, and dismiss a
     * non-secure keyguard.
     */
    public void unlockScreenWithFlag() {
        mActivity.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Posts the close on a new Handler bound to the calling thread; stopAutoCloseTimeout cancels
     * through the handler stored here.
     */
    public void startAutoCloseTimeout() {
        autoCloseHandler = new Handler();
        autoCloseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // When canClose is false at the deadline, the close is dropped and not retried.
                if (canClose) {
                    mActivity.finish();
                }
            }
        }, AUTO_CLOSE_TIMEOUT);
    }

    public void stopAutoCloseTimeout() {
        // A null token removes every pending callback and message on this handler.
        autoCloseHandler.removeCallbacksAndMessages(null);
    }

    public void setResultPath(String path) {
        resultPath = path;
    }

    public String getResultPath() {
        return resultPath;
    }

    /**
     * The lock is built once and reused. The isHeld check keeps repeated calls from stacking
     * acquisitions on this reference-counted lock, and the timeout frees it after
     * AUTO_CLOSE_TIMEOUT even if releaseWakelock never runs.
     */
    public synchronized void acquireWakelock() {

        PowerManager powerManager = (PowerManager) mContext.getSystemService(
                Context.POWER_SERVICE);
        if (mWakelock == null) {
            mWakelock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    WAKELOCK_TAG);
        }

        if (!mWakelock.isHeld()) {
            mWakelock.acquire(AUTO_CLOSE_TIMEOUT);
        }
    }

    /**
     * Also unregisters the call listener when setCallListener has run, so later calls no longer
     * stop the alarm.
     */
    public void releaseWakelock() {
        if (mWakelock != null && mWakelock.isHeld()) {
            mWakelock.release();
        }
        if (telephonyManager != null) {
            telephonyManager.listen(callStateLST, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * getTone yields NO_TONE when the stored tone is not a valid audio uri, so such an alarm rings
     * with no sound.
     */
    public void startMediaPlayer() {
        // If no tone has been chosen, ignore this
        if (!getAlarm().getTone().equals(AlarmRecord.NO_TONE)) {
            // Get media player
            audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Captured before any change, so stopMediaPlayer can restore the level the user had.
            originalVolumeAudioReset = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            wantedVolume = getAlarm().getVolume();
            mediaPlayer = new MediaPlayer();

            try {
                mediaPlayer.setDataSource(mContext, getAlarm().getTone());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mediaPlayer.setLooping(true);
                // The volume is set before prepare and start, so a ramp begins at 0 before the
                // first sound plays.
                setAudioManagerVolume();

                // Start media player
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
            }
        }
    }

    public void stopMediaPlayer() {
        // mediaPlayer is null after the first stop, so a second call (from the call listener, then
        // on dismiss) does not touch the volume again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            // A ramp still running would raise the volume again after it is put back.
            increaseVolumeHandler.removeCallbacks(increaseVolumeRUN);

            // Reset Audio manager final value
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolumeAudioReset, 0);
        }
    }

    private void setAudioManagerVolume() {
        // The ramp runs only when progressive volume is on and the target is above 0; a target of
        // 0 would make the division below divide by zero.
        if (getSetting().getProgressiveVolume() && wantedVolume != 0) {
            currentVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, currentVolume, 0);
            // Example: a target of 7 gives round(10000 / 7) = 1429 ms per step, so the volume goes
            // 0 to 7 in 7 waits, about 10 seconds.
            volumeInterval = (int) Math.round((double) INCREASE_VOLUME_DURATION / wantedVolume);

            // Start increase volume Runnable
            increaseVolumeHandler.post(increaseVolumeRUN);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, wantedVolume, 0);
        }
    }

    private void startVibration() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);

        // Skips devices without a vibrator and alarms whose setting turns vibration off.
        if (getSetting().getVibration() && mVibrator.hasVibrator()) {
            // From Lollipop on, the pattern is tagged as alarm usage through AudioAttributes; both
            // branches loop from index 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder attrs = new AudioAttributes.Builder();
                attrs.setUsage(AudioAttributes.USAGE_ALARM);
                AudioAttributes audioAttributes = attrs.build();
                mVibrator.vibrate(vibratorPattern, 0, audioAttributes);
            }
            else {
                mVibrator.vibrate(vibratorPattern, 0);
            }
        }
    }

    public void stopVibration() {
        // Cancels under the same checks startVibration used; mVibrator stays null until start()
        // has run.
        if (mVibrator != null && getSetting().getVibration() && mVibrator.hasVibrator()) {
            mVibrator.cancel();
        }
    }

    /**
     * The task id reaches ReviveAlarmService as the "taskId" extra.
     */
    public void startReviveService(int taskIdToRevive) {
        Intent reviveIntent = new Intent(mContext, ReviveAlarmService.class);
        reviveIntent.putExtra("taskId", taskIdToRevive);
        mActivity.startService(reviveIntent);

        isReviveServiceRunning = true;
    }

    public void stopReviveService() {
        if ((isReviveServiceRunning)) {
            mActivity.stopService(
                    new Intent(mContext, ReviveAlarmService.class));
            isReviveServiceRunning = false;
        }
    }

    /**
     * Shown for FallHelper.DIALOG_TIMEOUT ms, then closes by itself.
     */
    private Dialog displayDialog(int layoutId) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layoutId);
        dialog.show();
        // The isShowing check skips a dialog the user has already closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }, FallHelper.DIALOG_TIMEOUT);
        return dialog;
    }

    /**
     * A ringing call or an off-hook call stops the tone and the vibration; a return to idle does
     * not restart them.
     */
    private PhoneStateListener callStateLST = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING || state == TelephonyManager.CALL_STATE_OFFHOOK) {
                stopMediaPlayer();
                stopVibration();
            }
        }
    };

    /**
     * Casts straight to WakeUp; unlike getSetting and getAlarm, there is no fillWakeHelper
     * fallback.
     */
    private DatabaseHelper getDatabaseHelper() {
        return ((WakeUp) mActivity).databaseHelper;
    }

    /**
     * Prefers the value from fillWakeHelper; without it the activity must be a WakeUp, or the cast
     * throws ClassCastException.
     */
    private SettingData getSetting() {
        return mSetting != null ? mSetting : ((WakeUp) mActivity).mSetting;
    }

    /**
     * Same fallback as getSetting: the fillWakeHelper alarm first, otherwise the WakeUp's own
     * alarm.
     */
    private AlarmRecord getAlarm() {
        return myAlarm != null ? myAlarm : ((WakeUp) mActivity).myAlarm;
    }
}
