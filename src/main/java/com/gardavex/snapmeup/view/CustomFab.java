/*
 * A floating button that toggles a small menu: each click rotates the icon by 45 degrees and
 * either shows or hides two inflated option views, a dimming overlay and a darkened status bar.
 * setParent must run before the first click, because it builds the option views and finds the
 * overlay that showFabContent and hideFabContent use. isClicked is the only record of whether the
 * menu is open, and onClick, hideFabContentFromNothing and the overlay listener all keep it in
 * step with the views. The option buttons start CreateAlarm or CreateNap for a result, using the
 * request codes declared here.
 */
package com.gardavex.snapmeup.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.gardavex.snapmeup.CreateAlarm;
import com.gardavex.snapmeup.CreateNap;
import com.gardavex.snapmeup.R;

/**
 * Class to animate the fab and modify the status bar color depending of the status of the fab
 */

public class CustomFab extends ImageButton implements View.OnClickListener {

    /**
     * Holds the same object as mContext; the host Activity is needed to reach its window and to
     * start activities for a result.
     */
    private Activity mActivity;
    private Context mContext;
    private Window window;
    private LayoutInflater mInflater;

    private FrameLayout mParent;

    /**
     * True while the option views are attached to mParent; it decides whether the next click opens
     * or closes the menu.
     */
    private boolean isClicked = false;

    public static  final int ALARM_CREATE_REQUEST_CODE = 1;
    public static  final int ALARM_MODIFY_REQUEST_CODE = 2;
    public static final int NAP_CREATE_REQUEST_CODE = 3;

    private FrameLayout mCreateAlarm;
    private FrameLayout mCreateNap;

    private View mLightOff;

    public CustomFab(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The view must be inflated with an Activity context, or this cast throws
        // ClassCastException.
        mActivity = (Activity) context;
        mContext = context;
        window = mActivity.getWindow();
        mInflater = LayoutInflater.from(mContext);

        setOnClickListener(this);

    }





    /**
     * The AnimationSet fills after, so the icon stays at the end angle, -45 when open and 0 when
     * closed, instead of snapping back.
     */
    @Override
    public void onClick(View v) {
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        if (!isClicked) {
            RotateAnimation animRotate = getRotateAnimation(0, -45);
            animSet.addAnimation(animRotate);
            startAnimation(animSet);
            showFabContent();

            isClicked = true;

        } else {

            RotateAnimation animRotate = getRotateAnimation(-45, 0);
            animSet.addAnimation(animRotate);
            startAnimation(animSet);
            hideFabContent();
            isClicked = false;

        }

    }

    /**
     * Builds the rotation animation of the fab
     * @param first  first angle
     * @param second second angle
     * @return the animRotate with the animation
     */
    private RotateAnimation getRotateAnimation(float first, float second) {
        RotateAnimation animRotate = new RotateAnimation(first, second,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // A 200 ms turn around the centre, since both pivots are at 0.5 of the view's own size.
        animRotate.setDuration(200);
        animRotate.setFillAfter(true);
        animRotate.setFillEnabled(true);
        return animRotate;
    }

    private void showFabContent(){

        mLightOff.setVisibility(VISIBLE);

        // The views are added on each open and removed on each close, so a second add without a
        // removal would throw, because each view can have only one parent; the isClicked toggle
        // keeps the two in turn.
        mParent.addView(mCreateAlarm);
        mParent.addView(mCreateNap);

        // Status bar colour can only be set from API 21; the translucent flag is cleared and
        // system bar drawing is enabled first, or the colour would not show.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mActivity.getResources().getColor(R.color.noir_70));
        }

    }

    private void hideFabContent(){

        mLightOff.setVisibility(INVISIBLE);

        mParent.removeView(mCreateAlarm);
        mParent.removeView(mCreateNap);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mActivity.getResources().getColor(R.color.transparent));
        }

    }

    /**
     * Closes the menu from outside the button itself, here from a tap on the overlay, running the
     * same reverse rotation and hide as the second branch of onClick.
     */
    public void hideFabContentFromNothing(){



        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        RotateAnimation animRotate = getRotateAnimation(-45, 0);
        animSet.addAnimation(animRotate);
        startAnimation(animSet);

        hideFabContent();
        isClicked = false;

    }

    /**
     * Each call inflates fresh option views and replaces the old ones, so it should not be called
     * while the menu is open, or the old views stay attached.
     */
    public void setParent(FrameLayout parent) {
        mParent = parent;

        // Inflated against mParent for its layout params but not attached; showFabContent attaches
        // them.
        mCreateAlarm = (FrameLayout) mInflater.inflate(R.layout.fab_create_alarm, mParent, false);
        ImageButton buttonCreateAlarm = (ImageButton) mCreateAlarm.findViewById(R.id.button_go_create_alarm);
        buttonCreateAlarm.setOnClickListener(createAlarmLST);

        mCreateNap = (FrameLayout) mInflater.inflate(R.layout.fab_create_nap, mParent, false);
        ImageButton buttonCreateNap =(ImageButton) mCreateNap.findViewById(R.id.button_go_create_nap);
        buttonCreateNap.setOnClickListener(createNapLST);

        // The overlay is looked up inside the parent, so that layout must contain
        // light_off_fab_home or the next line throws NullPointerException.
        mLightOff = mParent.findViewById(R.id.light_off_fab_home);
        mLightOff.setOnClickListener(lightOffLST);

    }


    /*===========================================================================================*\
                            Listeners
    \*===========================================================================================*/

    private View.OnClickListener createAlarmLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent mIntent = new Intent(mContext,CreateAlarm.class );
            // The result comes back to the Activity's onActivityResult, where
            // ALARM_CREATE_REQUEST_CODE tells it apart from the nap case.
            mActivity.startActivityForResult(mIntent,ALARM_CREATE_REQUEST_CODE);
        }
    };

    private View.OnClickListener createNapLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent mIntent = new Intent(mContext,CreateNap.class );
            mActivity.startActivityForResult(mIntent,NAP_CREATE_REQUEST_CODE);


        }
    };

    private View.OnClickListener lightOffLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Tapping the dimming overlay closes the menu just as a second click on the button
            // would.
            hideFabContentFromNothing();
        }
    };

}
