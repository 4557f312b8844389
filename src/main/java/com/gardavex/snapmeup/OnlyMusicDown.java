/*
 * Runs a screen that takes a SleepyRecord from the launching intent and passes it to a FallHelper,
 * which it then starts; the screen's own job is wiring around that helper. A banner ad is loaded
 * with the stored premium flag, and once it loads the close button box is lifted above it. The
 * helper's call listener is attached only when READ_PHONE_STATE is held, either already or after
 * the permission prompt. The exit button only finishes the activity, and onDestroy stops the
 * helper's media player and releases its wake lock.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.FallHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SleepyRecord;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class OnlyMusicDown extends Activity {

    /**
     * Both fields point at this activity so the anonymous listeners below can reach it, since
     * inside them `this` is the listener.
     */
    private Activity mActivity = this;
    private Context mContext = this;

    private DatabaseHelper databaseHelper;
    private PurchaseData mPurchase;
    private AdView mAdView;

    private SleepyRecord sleepyRecord;

    private ViewGroup bigLayout;
    private RelativeLayout closeButtonBox;

    private ImageButton buttonExit;

    /**
     * When the banner finishes loading, gives the close button box a bottom margin of the ad's
     * height from Util.getAdMarginBottom plus 16, so the button sits above the ad.
     */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, closeButtonBox, 0, 0, 0, Util.getAdMarginBottom(mContext) + 16);
        }
    };
    /**
     * Only finishes the activity; stopping playback and the wake lock is left to onDestroy.
     */
    private View.OnClickListener exitLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private FallHelper fallHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_music_down);

        databaseHelper = new DatabaseHelper(mContext);
        // Purchases are read before the ad call because their premium flag is passed to
        // Util.loadAdvertise.
        mPurchase = databaseHelper.getPurchases();
        mAdView = (AdView) findViewById(R.id.onlymusicdown_adview);
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // The order matters: initialize reads sleepyRecord and finds the views, initFallHelper
        // needs that record, and checkCallListener needs both fallHelper and the views.
        initialize();
        initFallHelper();
        checkCallListener();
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
    protected void onDestroy() {
        // Releasing the helper here covers every way the activity is destroyed, not just the exit
        // button.
        mAdView.destroy();
        fallHelper.stopMediaplayer();
        fallHelper.releaseWakelock();
        super.onDestroy();
    }

    private void initialize() {
        // Precondition: the intent must carry a bundle under "sleepyBundle" holding a parcelable
        // under "sleepy"; if the bundle is absent, getBundleExtra returns null and this line
        // throws a NullPointerException.
        sleepyRecord = getIntent().getBundleExtra("sleepyBundle").getParcelable("sleepy");
        // The unparceled record is given this activity as its context before FallHelper receives
        // it.
        sleepyRecord.setContext(mContext);

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        closeButtonBox = (RelativeLayout) findViewById(R.id.button_exit_box);
        buttonExit = (ImageButton) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(exitLST);
    }

    private void initFallHelper() {
        fallHelper = new FallHelper(mActivity);
        // The helper is filled with the record before it is started, so the start runs on the
        // record's settings.
        fallHelper.fillFallHelper(sleepyRecord);
        fallHelper.startFallHelper();
    }

    private void checkCallListener() {
        final String permission = Manifest.permission.READ_PHONE_STATE;
        final int hasPermission = ActivityCompat.checkSelfPermission(this, permission);
        // Without READ_PHONE_STATE the call listener is not set yet; it is set later in
        // onRequestPermissionsResult under PermissionUtil.REQUEST_READ_PHONE_STATE.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = {closeButtonBox, mAdView};
            PermissionUtil.requestReadPhoneStatePermission(mActivity, bigLayout, viewUp);
        } else {
            fallHelper.setCallListener();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // The phone-state request; an empty grantResults counts as refused.
            case PermissionUtil.REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fallHelper.setCallListener();
                } else {
                    View[] viewUp = {closeButtonBox, mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
            }
            break;
            default: {
                // Request codes other than the phone-state one are handed to the superclass
                // unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }
}
