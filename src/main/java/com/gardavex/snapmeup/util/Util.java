/*
 * Holds small stateless helpers that the rest of the app calls. It converts dp to pixels for
 * setMargins and AnimationUtil.move, and does version-dependent lookups of locale and toolbar
 * shadow. It builds styled snack bars that push chosen views up while shown and back down when
 * dismissed. It loads banner and interstitial ads, skipping both for premium users. It also shows
 * the purchase result dialog and formats clock times through AlarmRecord.
 */
package com.gardavex.snapmeup.util;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.SettingData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Locale;

public class Util {

    /**
     * Scales by the display density and the cast truncates toward zero, so at density 1.5 a value
     * of 3 dp gives 4.5 and returns 4.
     */
    public static int convertDPtoPX(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        return px;
    }

    /**
     * Tints the drawable in place and returns that same object; colorId is used as a color value,
     * not a resource id, and SRC_IN keeps the drawable's alpha while replacing its color.
     */
    public static Drawable getTintedDrawable(Drawable d, int colorId) {
        d.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        return d;
    }

    public static void hideToolbarShadowAfterLollipop(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The activity's layout must contain toolbar_shadow, or findViewById returns null and
            // this call throws.
            activity.findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);
        }
    }

    public static Locale getCurrentLocale(Context context) {
        // From API 24 the first locale of the user's preference list is returned; older versions
        // read the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    /**
     * Margins are given in dp in left, top, right, bottom order, so at density 2 the values
     * (8,0,8,0) become (16,0,16,0) px; views whose params are not MarginLayoutParams are left
     * unchanged.
     */
    public static void setMargins(Context mContext, View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            int[] dp = {l, t, r, b};
            int[] px = new int[4];
            for (int i = 0; i < 4; i++) {
                px[i] = Util.convertDPtoPX(mContext, dp[i]);
            }
            p.setMargins(px[0], px[1], px[2], px[3]);
            // Changing the params object alone does not re-measure the view, so a layout pass is
            // requested.
            v.requestLayout();
        }
    }

    // helper method used for setting up switches checked status
    public static void checkSwitch(Switch switchCompat, boolean state) {
        // The listener is removed so setChecked does not fire it; it stays removed, so the caller
        // must attach it again afterwards.
        switchCompat.setOnCheckedChangeListener(null);
        switchCompat.setChecked(state);
    }

    /**
     * res is a string resource id and moveView may be null; the text may run to five lines, and
     * both colors come from app color resources.
     */
    public static Snackbar getStyledSnackBar(final Context context, ViewGroup bigLayout, final View[] moveView, int res, int duration) {
        Snackbar snack = Snackbar.make(bigLayout, res, duration);
        TextView tv = (TextView) snack.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(context.getResources().getColor(R.color.whitey));
        tv.setMaxLines(5);
        snack.setActionTextColor(context.getResources().getColor(R.color.primary));
        // The callback shifts each view in moveView by the snack bar's height: a 144 px bar lifts
        // them from 0 to -144 when shown and brings them back to 0 when dismissed.
        snack.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                //when snack bar is dismissed move bottom view down to initial position
                if (moveView != null) {
                    for (View aMoveView : moveView) {
                        snackMove(context, aMoveView, -snackbar.getView().getHeight(), 0);
                    }
                }

            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
                //when snack bar is shown move bottom view up
                if (moveView != null) {
                    for (View aMoveView : moveView) {
                        snackMove(context, aMoveView, 0, -snackbar.getView().getHeight());
                    }
                }
            }
        });
        return snack;
    }

    public static void snackMove(Context context, View child, int start, int end) {
        // start and end are pixels, not dp as in AnimationUtil.move, and the duration is the
        // platform's short animation time.
        final ObjectAnimator animation = ObjectAnimator.ofFloat(child, "translationY", start, end);
        animation.setDuration(
                context.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.start();
    }

    public static void loadAdvertise(Context context, AdView mAdView, AdListener adLST,
                                     boolean isPremium) {
        //load advertise only if not premium
        if (!isPremium) {
            // A null listener leaves any listener already on the view in place.
            if (adLST != null) {
                mAdView.setAdListener(adLST);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
    }

    public static void loadInterAdvertise(Context context, String interstitialID,
                                          InterstitialAd mInterstitialAd, AdListener interAdLST,
                                          boolean isPremium) {
        //load advertise only if not premium
        if (!isPremium) {
            // The ad unit id is set before the request is loaded; as in loadAdvertise, context is
            // not used.
            mInterstitialAd.setAdUnitId(interstitialID);
            if (interAdLST != null) {
                mInterstitialAd.setAdListener(interAdLST);
            }
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    public static int getAdMarginBottom(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float heightDP = metrics.heightPixels / metrics.density;
        // The result is 90 when the screen is taller than 720 dp, else 50; for example, 1920 px at
        // density 3 is 640 dp and gives 50.
        return heightDP > 720 ? 90 : 50;
    }

    public static void handleAfterPurchaseDialog(final Context context,
                                                 boolean purchaseOk, String purchaseName) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own background show through, and
        // FEATURE_NO_TITLE has to be requested before setContentView.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (purchaseOk) {
            dialog.setContentView(R.layout.dialog_purchase_ok);
            TextView textName = (TextView) dialog.findViewById(R.id.dialog_purchase_name);
            // On success the purchase name follows the congratulations text, separated by one
            // space.
            textName.setText(context.getResources().getString(R.string.dialog_congratulations_bottom)
                    + " " + purchaseName);
        } else {
            dialog.setContentView(R.layout.dialog_purchase_failed);
            Button dialogButtonSendEmail = (Button) dialog.findViewById(R.id.button_send_email);
            View.OnClickListener sendEmailLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens a chooser for a plain-text mail addressed to the developer email
                    // string, then closes the dialog.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL,
                            new String[]{context.getResources().getString(R.string.general_developer_email)});
                    context.startActivity(Intent.createChooser(emailIntent,
                            context.getResources().getString(R.string.info_send_email)));
                    dialog.dismiss();
                }
            };
            dialogButtonSendEmail.setOnClickListener(sendEmailLST);
        }
        // This lookup runs after either layout is set, so both purchase layouts must contain
        // button_ok.
        Button dialogButtonOk = (Button) dialog.findViewById(R.id.button_ok);
        View.OnClickListener okLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        dialogButtonOk.setOnClickListener(okLST);
        dialog.show();
    }

    // The time of a timestamp, formatted as AlarmRecord.getTextTime does (12- or 24-hour form)
    public static String getTextTimeFromTimestamp(long timestamp, SettingData mSetting) {
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(timestamp);
        // Only the hour and minute in the default time zone are copied into a fresh AlarmRecord,
        // so the date and seconds play no part in the text.
        AlarmRecord mAlarm = new AlarmRecord();
        mAlarm.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mAlarm.setMinute(mCalendar.get(Calendar.MINUTE));
        return mAlarm.getTextTime(mSetting);
    }
}
