/*
 * Builds and starts view animations for the rest of the app. The one-shot helpers hop, expand,
 * hideUp and loopRotate are built from the factories rotate, move and scale. Each factory returns
 * an unstarted ObjectAnimator that uses the shared fast-out-slow-in interpolator. Distances given
 * to move are in dp and are turned into pixels through Util.convertDPtoPX, so a caller that starts
 * from pixels must convert first, as hideUp does. getHulaHop returns an unstarted set that
 * restarts itself after each run until the caller cancels it.
 */
package com.gardavex.snapmeup.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

public class AnimationUtil {

    //animation values
    public static final int DURATION_QUICK = 150;
    /**
     * Durations are milliseconds and go straight to Animator.setDuration; DURATION_SHORT is the
     * one used by hop, expand, hideUp and getHulaHop.
     */
    public static final int DURATION_SHORT = 200;
    public static final int DURATION_MEDIUM = 400;
    public static final int DURATION_LONG = 500;
    public static final int DURATION_ULTRA_LONG = 2000;

    //animation objects properties
    public final static String TRANSLATION_X = "translationX";
    /**
     * ObjectAnimator finds the View setter from this name, so each constant must match a float
     * property of View exactly.
     */
    public final static String TRANSLATION_Y = "translationY";
    public final static String SCALE_X = "scaleX";
    public final static String SCALE_Y = "scaleY";

    //material design interpolators
    public static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR;
    /**
     * One instance of each is shared by every animator this class builds.
     */
    public static final Interpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR;

    static {
        FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
        LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    }

    /**
     * Moves the view right by distanceDPend dp and back, 200 ms each way and 400 ms in all; a
     * negative distance hops left instead.
     */
    public static void hop(Context context, View v, int distanceDPend) {
        AnimatorSet animation = new AnimatorSet();
        animation.playSequentially(move(context, v, TRANSLATION_X, 0, distanceDPend, DURATION_SHORT),
                move(context, v, TRANSLATION_X, distanceDPend, 0, DURATION_SHORT));
        animation.start();
    }

    /**
     * Both axes scale together from their current values to scaleTo, so 1.2 grows a view at 1.0 by
     * 20% over 200 ms; context is not used.
     */
    public static void expand(Context context, View v, float scaleTo) {
        AnimatorSet animation = new AnimatorSet();
        animation.playTogether(scale(v, SCALE_X, scaleTo, DURATION_SHORT),
                scale(v, SCALE_Y, scaleTo, DURATION_SHORT));
        animation.start();
    }

    public static void hideUp(Context context, View v, boolean reverse) {
        // move takes dp: the height in pixels is turned into dp, rounded up so the view is fully hidden
        int heightDP = (int) Math.ceil(v.getHeight() / context.getResources().getDisplayMetrics().density);
        // With reverse false the view slides up out of sight; with reverse true it slides from
        // that hidden offset back to 0.
        if (!reverse) {
            move(context, v, AnimationUtil.TRANSLATION_Y, 0, -heightDP,
                    AnimationUtil.DURATION_SHORT).start();
        } else {
            move(context, v, AnimationUtil.TRANSLATION_Y, -heightDP, 0,
                    AnimationUtil.DURATION_SHORT).start();
        }
    }

    /**
     * Spins the view from 0 to 360 degrees and repeats forever; the cast holds because rotate
     * builds an ObjectAnimator.
     */
    public static void loopRotate(View v, int durationInMillis,
                                  Interpolator interpolator) {
        ObjectAnimator anim = (ObjectAnimator) rotate(v, 0.0F, 360.0F,
                durationInMillis);
        // Replaces the fast-out-slow-in interpolator set by rotate, so the caller controls whether
        // each turn eases or runs steadily.
        anim.setInterpolator(interpolator);
        anim.setRepeatCount(Animation.INFINITE);
        anim.start();
    }

    /**
     * Three legs of 200 ms each: 0 to +d, +d to -d, then -d back to 0, so one 600 ms cycle ends
     * where it began.
     */
    public static AnimatorSet getHulaHop(final Context context, final View v, int distanceDPend) {
        AnimatorSet hulahopAnimationSet = new AnimatorSet();
        hulahopAnimationSet.playSequentially(move(context, v, TRANSLATION_X, 0, distanceDPend, AnimationUtil.DURATION_SHORT),
                move(context, v, TRANSLATION_X, distanceDPend, -distanceDPend, AnimationUtil.DURATION_SHORT),
                move(context, v, TRANSLATION_X, -distanceDPend, 0, AnimationUtil.DURATION_SHORT));
        hulahopAnimationSet.addListener(new AnimatorListenerAdapter() {
            // cancel() reports onAnimationCancel before onAnimationEnd, so the flag stops the
            // restart; onAnimationStart clears it so the set can loop again on a later start.
            private boolean mCanceled;

            @Override
            public void onAnimationStart(Animator animation) {
                mCanceled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // restart the set so it keeps looping until canceled
                if (!mCanceled) {
                    animation.start();
                }
            }
        });
        return hulahopAnimationSet;
    }

    /**
     * Unstarted; the angles are in degrees on the view's rotation property.
     */
    public static Animator rotate(View v, float fromAngle, float toAngle, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", fromAngle, toAngle);
        animator.setDuration(duration);
        animator.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
        return animator;
    }

    /**
     * Start and end are in dp and are converted on each call, so at density 2.0 a value of 10 dp
     * animates to 20 px.
     */
    public static Animator move(Context context, View v, String direction, int startPositionDP, int endPositionDP, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, direction, Util.convertDPtoPX(context, startPositionDP), Util.convertDPtoPX(context, endPositionDP));
        animator.setDuration(duration);
        animator.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
        return animator;
    }

    /**
     * Only an end value is given, so ObjectAnimator reads the view's current value as the start
     * when the animation begins.
     */
    public static Animator scale(View v, String type, float scaleTo, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, type, scaleTo);
        animator.setDuration(duration);
        animator.setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR);
        return animator;
    }

    // Slide a view up or down by distanceDP, and back (the inverse forms)
    public static Animator goUp(Context context, View v, int distanceDP, int duration) {
        return move(context, v, TRANSLATION_Y, 0, -distanceDP, duration);
    }

    /**
     * Plays goUp in reverse, from -distanceDP back to 0, so the two together return the view to
     * rest.
     */
    public static Animator goInverseUp(Context context, View v, int distanceDP, int duration) {
        return move(context, v, TRANSLATION_Y, -distanceDP, 0, duration);
    }

    public static Animator goDown(Context context, View v, int distanceDP, int duration) {
        return move(context, v, TRANSLATION_Y, 0, distanceDP, duration);
    }

    /**
     * Plays goDown in reverse, from distanceDP back to 0.
     */
    public static Animator goInverseDown(Context context, View v, int distanceDP, int duration) {
        return move(context, v, TRANSLATION_Y, distanceDP, 0, duration);
    }
}
