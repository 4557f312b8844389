/*
 * Runs a guided breathing screen while a nap is in progress. A circle image shrinks over eight
 * seconds under an exhale label, holds for two seconds, grows back under an inhale label and holds
 * again, looping with no stop condition. onCreate reads the purchase record to decide how ads load
 * and unparcels a SleepyRecord from the launching intent. It fills and starts a FallHelper with
 * that record, then either sets the helper's call listener or requests phone-state permission,
 * which onRequestPermissionsResult finishes. Each onResume starts the loop after two seconds, and
 * onDestroy tells the helper to stop its media player and release its wake lock.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.FallHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SleepyRecord;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * A screen that simulates breathing techniques.
 * <p/>
 * Nap will be started when the activity is initialized.
 */
public class BreathControlDown extends Activity {

    /**
     * One decelerate interpolator is shared by both phases, so the circle changes size quickly at
     * first and slows as it nears its target.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Length of one phase in milliseconds; with the 2000 ms holds in between, a full exhale-inhale
     * cycle takes 8 + 2 + 8 + 2 = 20 seconds.
     */
    private static final int DURATION = 8000;

    /**
     * This field and mContext both point at this activity, so the anonymous listeners below can
     * reach it without a qualified this.
     */
    private Activity mActivity = this;
    private Context mContext = this;

    //purchase
    private PurchaseData mPurchase;

    private DatabaseHelper databaseHelper;

    private ViewGroup bigLayout;
    private RelativeLayout closeButtonBox;
    private ImageButton buttonExit;

    private TextView breathControl;
    private ImageView breathCircle;

    private AdView mAdView;

    /**
     * Set from the intent in initialize and required by initFallHelper, which hands it to the
     * helper.
     */
    private SleepyRecord sleepyRecord;
    /**
     * Created in initFallHelper; onDestroy and both permission paths call into it, so it must
     * exist before checkCallListener runs.
     */
    private FallHelper fallHelper;

    //Listener
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Once a banner loads, the exit button's box gets a bottom margin of the ad margin
            // plus 16, so the button sits above the ad.
            Util.setMargins(mContext, closeButtonBox, 0, 0, 0,
                    Util.getAdMarginBottom(mContext) + 16);
        }
    };
    private View.OnClickListener exitLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing leads to onDestroy, where the helper's media player and wake lock are let
            // go.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breath_control_down);

        databaseHelper = new DatabaseHelper(mContext);
        mPurchase = databaseHelper.getPurchases();

        //advertisement
        mAdView = (AdView) findViewById(R.id.breathcontroldown_adview);
        // The premium flag from the stored purchases is passed along so Util can decide how ads
        // load.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // The order matters: initialize sets sleepyRecord and the views, initFallHelper needs
        // sleepyRecord, and checkCallListener needs both the helper and the views it passes to
        // PermissionUtil.
        initialize();
        initFallHelper();
        checkCallListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdView.resume();

        // The first exhale starts two seconds after the screen resumes; from then on the two
        // animation listeners keep scheduling each other.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleOut();
            }
        }, 2000);
    }

    @Override
    protected void onPause() {
        // The ad is paused before the activity itself pauses, the mirror of the resume order.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        // Both helper resources are released before the activity is torn down.
        fallHelper.stopMediaplayer();
        fallHelper.releaseWakelock();
        super.onDestroy();
    }

    /**
     * The launching intent must carry a bundle under "sleepyBundle" that holds a parcelable under
     * "sleepy"; if the bundle is absent, getBundleExtra returns null and the lookup fails.
     */
    private void initialize() {

        //get the alarm passed as bundle from the calling class, then add context
        sleepyRecord = getIntent().getBundleExtra("sleepyBundle").getParcelable("sleepy");
        // A Context cannot travel through a Parcel, so the unparcelled record receives this
        // activity's context here.
        sleepyRecord.setContext(mContext);

        //get big layout for snackbar
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);

        //get and set exit button
        closeButtonBox = (RelativeLayout) findViewById(R.id.button_exit_box);
        buttonExit = (ImageButton) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(exitLST);

        //the image view and the textview informing the user where he must breathe
        breathCircle = (ImageView) findViewById(R.id.breath_circle);
        breathControl = (TextView) findViewById(R.id.breath_control);
    }

    //initialize the FallHelper here
    private void initFallHelper() {
        fallHelper = new FallHelper(mActivity);
        // The helper is filled from the record before it is started.
        fallHelper.fillFallHelper(sleepyRecord);

        fallHelper.startFallHelper();
    }

    //set the CallListener if permitted, otherwise request the permission
    private void checkCallListener() {
        //check if READ_PHONE_STATE permission is granted
        String read_phone_state = Manifest.permission.READ_PHONE_STATE;
        // When the permission is not yet granted, the request goes through PermissionUtil and the
        // answer arrives later in onRequestPermissionsResult; otherwise the call listener is set
        // at once.
        int permissionCheck = ActivityCompat.checkSelfPermission(this, read_phone_state);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //ask for READ_PHONE_STATE permission if not granted
            View[] viewUp = {closeButtonBox, mAdView};
            // The close box and ad view are passed with the snackbar parent; the denial path below
            // passes the same pair.
            PermissionUtil.requestReadPhoneStatePermission(
                    mActivity, bigLayout, viewUp);
        } else
            //permission is already granted, set the CallListener
            fallHelper.setCallListener();
    }

    //manage the possible results of request permissions
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // The code PermissionUtil uses when it asks for the phone-state permission.
            case PermissionUtil.REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission is granted so set CallListener
                    fallHelper.setCallListener();
                } else {
                    //permission not granted
                    View[] viewUp = {closeButtonBox, mAdView};
                    // On denial or cancellation the helper keeps running without a call listener,
                    // and the user only gets a snackbar.
                    PermissionUtil.showSnackBarPermissionNotGranted(
                            mContext, bigLayout, viewUp);
                }

            }
            break;
            default:
                // Request codes this screen does not know are left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //create the ScaleAnimation that inflates the big circle, to indicate to the user to breathe in
    private void scaleIn() {

        // Grows from 10% to 100% of the view's size on both axes, pivoting on its centre (0.5 of
        // its own width and height), so the circle expands in place.
        ScaleAnimation myScale = new ScaleAnimation((float) 0.1, 1, (float) 0.1, 1,
                Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        myScale.setDuration(DURATION);
        myScale.setInterpolator(INTERPOLATOR);
        // Fill-after together with fill-enabled keeps the circle at its end scale once the
        // animation stops, so it holds that size through the two-second pause instead of snapping
        // back to its layout size.
        myScale.setFillAfter(true);
        myScale.setFillEnabled(true);
        myScale.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The label changes when the animation starts, so the text and the motion begin
                // together.
                breathControl.setText(mContext.getResources().getString(R.string.INHALE));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a two-second hold at full size the exhale phase starts; with scaleOut's
                // matching listener this makes the loop endless.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scaleOut();
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        breathCircle.startAnimation(myScale);

    }

    //create the ScaleAnimation that reduces the big circle, to indicate to the user to breathe out
    private void scaleOut() {

        // The mirror of scaleIn: shrinks from full size to 10% around the same centre pivot.
        ScaleAnimation myScaleOut = new ScaleAnimation(1, (float) 0.1, 1, (float) 0.1,
                Animation.RELATIVE_TO_SELF, (float) 0.5, Animation.RELATIVE_TO_SELF, (float) 0.5);
        myScaleOut.setDuration(DURATION);
        myScaleOut.setInterpolator(INTERPOLATOR);
        myScaleOut.setFillAfter(true);
        myScaleOut.setFillEnabled(true);
        myScaleOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                breathControl.setText(mContext.getResources().getString(R.string.EXHALE));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a two-second hold at the small size the inhale phase starts again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scaleIn();
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        breathCircle.startAnimation(myScaleOut);
    }
}
