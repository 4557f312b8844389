/*
 * Screen shown for an AlarmRecord passed in the launching intent: it displays the alarm's time and
 * name, then hands settings, alarm, reminder layout and interstitial ad to WakeHelper and starts
 * it. A wakelock is taken before the layout is set, WakeHelper's playback, vibration and wakelock
 * are stopped in onDestroy, and the back key is consumed. When storage permission is granted,
 * ImagePathTask puts a random gallery image behind the clock. tapToClose then switches the button
 * between loading another image and dismissing: two taps load new images, and a third calls
 * WakeHelper.afterDismiss. Without storage permission the first tap dismisses.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class NormalUp extends Activity {
    private Activity mActivity = this;
    private Context mContext = this;

    private DatabaseHelper databaseHelper;
    private SettingData mSetting;
    private PurchaseData mPurchase;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    private ViewGroup bigLayout;
    private WakeHelper wakeHelper;
    private ImageView backImage;
    private ImageButton randButton;
    private RelativeLayout bottomLayout;
    private RelativeLayout thingRememberLayout;
    private ImageView sign1;
    private ImageView sign2;

    private TextView mTextHour,mTextMinute,mTextTimeFormat,mTextName;

    /**
     * Counts taps on the image button while randLST is its listener. ImagePathTask uses it to
     * choose the dialog and sign, and once it reaches 2 the button switches to dismissing.
     */
    private int tapToClose=0;
    /**
     * Screen size in pixels, set in onCreate before any ImagePathTask runs and used as the size
     * for decoding the background.
     */
    private int sampleWidth;
    private int sampleHeight;
    private AlarmRecord myAlarm;

    private AdListener adLST =  new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // bottomLayout gets 32 more bottom margin than thingRememberLayout, so it sits above
            // the reminder layout once the banner takes its space.
            Util.setMargins(mContext, bottomLayout, 0, 0, 0, Util.getAdMarginBottom(mContext)+32);
            Util.setMargins(mContext, thingRememberLayout, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    /**
     * Closing the interstitial ends the activity. The ad object is given to WakeHelper in
     * initWakeHelper.
     */
    private AdListener interAdLST = new AdListener() {
        @Override
        public void onAdClosed() {
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wakeHelper = new WakeHelper(mActivity);
        // Acquired before setContentView and released in onDestroy.
        wakeHelper.acquireWakelock();
        setContentView(R.layout.activity_normal_up);
        // Must run before anything starts ImagePathTask, because the decode size comes from these
        // fields.
        getScreenDimension();
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        mAdView = (AdView) findViewById(R.id.normalup_adview);
        Util.loadAdvertise(mContext,mAdView,adLST,mPurchase.getPremium());

        mInterstitialAd = new   InterstitialAd(mContext);
        Util.loadInterAdvertise(mContext,getResources().getString(R.string.normalup_interstitial_ad_unit_id),
                mInterstitialAd,interAdLST,mPurchase.getPremium());

        // The order matters: initialize reads myAlarm and the views that initWakeHelper and the
        // permission checks use.
        initialize();
        initWakeHelper();
        checkStorageAndPhoneStatePermission();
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
        mAdView.destroy();
        wakeHelper.stopMediaPlayer();
        wakeHelper.stopVibration();
        wakeHelper.releaseWakelock();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so it cannot close the screen; dismissal goes only through the
        // button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //do nothing
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initialize() {

        Bundle bundle = getIntent().getBundleExtra("alarmBundle");
        // Precondition: the launching intent must carry a bundle under alarmBundle that holds a
        // parcelable AlarmRecord under alarm; otherwise the next line fails on null.
        myAlarm = bundle.getParcelable("alarm");
        myAlarm.setContext(mContext);
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);


        thingRememberLayout = (RelativeLayout) findViewById(R.id.awake_thing_remember);
        backImage = (ImageView) findViewById(R.id.background_image_normal_up);
        bottomLayout = (RelativeLayout) findViewById(R.id.normalup_bottom_layout);
        randButton = (ImageButton) findViewById(R.id.button_rand);
        sign1 = (ImageView) findViewById(R.id.sign_rand_1);
        sign2 = (ImageView) findViewById(R.id.sign_rand_2);

        // finishLST is the starting listener. It stays in place when storage permission is never
        // granted, so a single tap dismisses; otherwise ImagePathTask replaces it.
        randButton.setOnClickListener(finishLST);

        mTextHour = (TextView) findViewById(R.id.textview_hour_normal_up);
         mTextMinute = (TextView) findViewById(R.id.textview_minute_normal_up);
         mTextTimeFormat = (TextView) findViewById(R.id.textview_time_format_normal_up);
         mTextName = (TextView) findViewById(R.id.textview_name_normal_up);

        AlarmRecord.fillViewFromAlarm(mTextHour,mTextMinute,mTextTimeFormat,myAlarm,mSetting);
        mTextName.setText(myAlarm.getName());

    }


    private void initWakeHelper(){

        // Needs myAlarm and thingRememberLayout from initialize and the interstitial created in
        // onCreate.
        wakeHelper.fillWakeHelper(mSetting,myAlarm,thingRememberLayout, mInterstitialAd);
        wakeHelper.start();
    }
    private void initAfterLayout(){
        ImagePathTask task = new ImagePathTask();
        task.execute();
    }

    private void checkStorageAndPhoneStatePermission(){
        //Storage and phone state permissions
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String callPermission = Manifest.permission.READ_PHONE_STATE;

        int permissionStorage = ActivityCompat.checkSelfPermission(mActivity, writePermission);
        int permissionCall = ActivityCompat.checkSelfPermission(mActivity, callPermission);

        // Both permissions are checked independently, so two requests can be open at once; the
        // results are told apart by request code 0 and 2.
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = new View[]{bottomLayout,mAdView};
            PermissionUtil.requestStoragePermission(mActivity,bigLayout,viewUp);
        } else {
            // Permission already granted: the first background loads straight away, and building
            // that task also shows the first tap dialog.
            initAfterLayout();
        }


        if (permissionCall != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = new View[]{bottomLayout,mAdView};
            PermissionUtil.requestReadPhoneStatePermission(mActivity,bigLayout,viewUp);
        }else {
            // The call listener is set only once READ_PHONE_STATE is granted, either here or in
            // onRequestPermissionsResult.
            wakeHelper.setCallListener();
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Code 0 is storage, code 2 is phone state.
            case PermissionUtil.REQUEST_STORAGE:
                // external storage permission result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A late grant starts the first image load, just as the already-granted path
                    // does.
                    initAfterLayout();
                } else {
                    View[] viewUp = new View[]{bottomLayout,mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext,bigLayout,viewUp);
                }
                break;
            case PermissionUtil.REQUEST_READ_PHONE_STATE:
                // phone state permission result
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    wakeHelper.setCallListener();
                } else {
                    View[] viewUp = new View[]{bottomLayout,mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext,bigLayout,viewUp);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void getScreenDimension() {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        sampleWidth = displaymetrics.widthPixels;
        sampleHeight = displaymetrics.heightPixels;
    }

    private View.OnClickListener randLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Incremented before the task is built, because the ImagePathTask constructor reads
            // tapToClose to choose the dialog; the first tap gives 1 and shows sign1.
            tapToClose++;
            ImagePathTask task = new ImagePathTask();
            task.execute();
        }
    };



    private View.OnClickListener finishLST = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            wakeHelper.afterDismiss();
        }
    };


    /**
     * Built and executed on the UI thread each time it is used. The constructor disables the
     * button and shows a tap dialog, doInBackground finds a random gallery image, and
     * onPostExecute shows it and sets the next listener.
     */
    private class ImagePathTask extends AsyncTask<Void, Void, Bitmap> {
        public ImagePathTask() {
            // Clearing the listener blocks taps while an image loads, so tapToClose cannot go up
            // twice before onPostExecute chooses the next listener.
            randButton.setOnClickListener(null);
            switch (tapToClose) {
                case 0:
                    wakeHelper.displayTapThreeDialog();
                    break;
                case 1:
                    sign1.setVisibility(View.VISIBLE);
                    wakeHelper.displayTapNumberDialog(1);
                    break;
                case 2:
                    sign2.setVisibility(View.VISIBLE);
                    wakeHelper.displayTapNumberDialog(2);
                    break;
                default:
                    wakeHelper.displayTapThreeDialog();
                    break;
            }
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            // The sort order string is used as the SQL ORDER BY, so the provider returns up to
            // five rows in random order, each holding an image's file path.
            Cursor cur = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA},//columen
                    null,//where
                    null,//whereArg
                    "RANDOM() LIMIT 5");//order by

            if (cur != null && cur.moveToFirst()) {
                int dataColumn = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                // Tries the rows in order and decodes only the first path that passes
                // isImagePathValid, at screen size; if none of the five passes, the result is
                // null.
                for (int i = 0; i < cur.getCount(); i++) {
                    String filePath = cur.getString(dataColumn);
                    if (FileUtil.isImagePathValid(filePath)) {
                        bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(filePath, sampleWidth, sampleHeight);
                        break;
                    }
                    cur.moveToNext();
                }
                cur.close();
            }


            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            // A null result leaves the previous background in place.
            if (bitmap != null) {
                backImage.setImageBitmap(bitmap);
            }
            // Worked example: after the first load tapToClose is 0, so randLST is set. Taps one
            // and two raise it to 1 and then 2, so the third tap reaches finishLST and
            // afterDismiss.
            if (tapToClose < 2) {
                randButton.setOnClickListener(randLST);
            } else {
                randButton.setOnClickListener(finishLST);
            }
        }
    }
}
