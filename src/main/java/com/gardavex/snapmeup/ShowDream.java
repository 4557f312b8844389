/*
 * Shows one saved dream chosen by its row position in the all-dreams cursor: its name, story,
 * date, image and, when a recording exists, a button that plays it. The dream is loaded once into
 * currentDream, and the title, image, audio, delete and share paths all read it. Sharing and
 * loading the toolbar image wait on WRITE_EXTERNAL_STORAGE, which sets canShare through
 * initAfterLayout. When an interstitial ad is loaded, sharing goes through it and the share intent
 * is built in its close callback; otherwise the intent is built at once. Playback raises the music
 * stream to its maximum and puts back the volume read at creation when it stops or fails.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ShowDream extends AppCompatActivity {

    /**
     * Both point at this activity so anonymous listeners and callbacks can use it instead of their
     * own `this`.
     */
    private Activity mActivity = this;
    private Context mContext = this;

    // Objects
    private DatabaseHelper databaseHelper;
    private PurchaseData mPurchase;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    // Cursor
    private Cursor allDreamCursor;
    /**
     * Copied out of the cursor in initialize and never reloaded, so a deleted dream's data stays
     * valid until finish.
     */
    private DreamRecord currentDream;

    // Setting
    private SettingData mSetting;

    // Layout
    private Toolbar mToolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView toolbarImage;

    private ViewGroup bigLayout;

    private FloatingActionButton listenAudioFab;

    // Story content
    private NestedScrollView scrollView;
    private TextView textStory, textTime;

    // Communication
    private boolean canShare = false;

    // AudioPlayer
    private AudioManager mAudioManager;
    private MediaPlayer mediaPlayer;
    /**
     * Says what the next tap on the listen button does; the listener flips it after each start or
     * stop, and onPause and playback completion set it back to false.
     */
    private boolean isPlaying = false;
    /**
     * Music-stream volume read once in initialize; stopPlaying and the start-failure path put it
     * back because startPlaying forces the stream to maximum. If the user changes the volume after
     * opening the screen, it still returns to the level read at creation.
     */
    private int originalVolumeAudioReset;

    /**
     * After the banner loads, adds a bottom margin equal to Util.getAdMarginBottom to the scroll
     * view.
     */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, scrollView, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };
    /**
     * Sharing after an interstitial happens here, once the ad is closed, and builds the same
     * intent as the direct branch of shareOrInterstitial.
     */
    private AdListener interAdLST = new AdListener() {
        @Override
        public void onAdClosed() {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri uri;

            // A real image path is shared as a file Uri; a null or empty path, or the
            // "image_default_dream.res" marker, shares the bundled default drawable instead.
            // Because that drawable is first inserted into MediaStore under a timestamped name,
            // each such share adds a new image to the device's media store.
            if ((currentDream.getImagePath() != null) && !currentDream.getImagePath().equals("") && (!currentDream.getImagePath().equals("image_default_dream.res"))) {
                File media = new File(currentDream.getImagePath());
                uri = Uri.fromFile(media);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_default_dream);
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getMediaName(), null);
                uri = Uri.parse(path);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare());
            mActivity.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_dream)));
        }
    };
    /**
     * Toggles between starting and stopping playback; the flag is flipped after the call whether
     * or not the start worked.
     */
    private View.OnClickListener listenAudioLST = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!isPlaying) {
                startPlaying();
            } else {
                stopPlaying();
            }
            isPlaying = !isPlaying;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_dream);

        databaseHelper = new DatabaseHelper(mContext);

        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);

        mPurchase = databaseHelper.getPurchases();
        mAdView = (AdView) findViewById(R.id.showdream_adview);
        // The premium flag from the purchase record is passed to both ad loaders.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        mInterstitialAd = new InterstitialAd(mContext);
        Util.loadInterAdvertise(mContext, getResources().getString(R.string.showdream_interstitial_ad_unit_id),
                mInterstitialAd, interAdLST, mPurchase.getPremium());

        // initialize runs first because checkStorageAvailability needs bigLayout and mAdView.
        initialize();
        // Sharing and the toolbar image load stay off until storage permission is confirmed here
        // or granted under PermissionUtil.REQUEST_STORAGE.
        checkStorageAvailability();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        mAdView.pause();
        // Playback stops on pause and the flag is cleared, so when the screen comes back the
        // button starts playback again and the volume has already been restored.
        stopPlaying();
        isPlaying = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_dream, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_delete: {
                showDeleteDialog();
                result = true;
                break;
            }
            case R.id.menu_share: {
                // While storage permission is missing the share item is still reported as handled,
                // but nothing happens.
                if (canShare) {
                    shareOrInterstitial();
                }
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void initialize() {
        Intent mIntent = getIntent();
        // The position must index the same row order that getAllDreamCursor returns, because the
        // dream is found by its row in the cursor and not by its id.
        int mPosition = mIntent.getExtras().getInt("position");
        allDreamCursor = databaseHelper.getAllDreamCursor();
        allDreamCursor.moveToPosition(mPosition);

        currentDream = databaseHelper.fillDreamFromCursor(allDreamCursor);
        // The cursor is closed right after its row is copied into currentDream, so later code uses
        // only that object.
        allDreamCursor.close();
        currentDream.setContext(mContext);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_show_dream);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_exit);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_show_dream);
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf"));
        handleToolbarName();

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Read before any playback changes the volume, so it holds the user's level.
        originalVolumeAudioReset = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        listenAudioFab = (FloatingActionButton) findViewById(R.id.fab_listen_dream_audio);
        listenAudioFab.setOnClickListener(listenAudioLST);
        handleAudioFab();

        scrollView = (NestedScrollView) findViewById(R.id.scrollview_show_dream);
        textStory = (TextView) findViewById(R.id.dreampager_story);
        // An empty story shows a placeholder text instead of a blank view; getStory must be
        // non-null for the equals call.
        if (currentDream.getStory().equals("")) {
            textStory.setText(mContext.getResources().getString(R.string.dream_with_no_story));
        } else {
            textStory.setText(currentDream.getStory());
        }
        textTime = (TextView) findViewById(R.id.dreampager_time);
        // The default DateFormat instance formats the date only, with no time, in the device
        // locale's style.
        DateFormat df = DateFormat.getDateInstance();
        textTime.setText(df.format(currentDream.getTime()));
    }

    private void initAfterLayout() {
        // Both steps need storage access, so they run only after the permission is confirmed in
        // checkStorageAvailability or granted in onRequestPermissionsResult.
        canShare = true;
        handleToolbarImage();
    }

    private void checkStorageAvailability() {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int hasPermission = ActivityCompat.checkSelfPermission(this, permission);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = {mAdView};
            PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);
        } else {
            initAfterLayout();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // PermissionUtil's code for the storage request; any other code goes to the
            // superclass.
            case PermissionUtil.REQUEST_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initAfterLayout();
                } else {
                    View[] viewUp = {mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    private void handleToolbarName() {
        collapsingToolbar.setTitle("   " + currentDream.getName());
    }

    private void handleToolbarImage() {
        // Only a null or empty path skips the load; the "image_default_dream.res" marker, which
        // sharing filters out, is passed to BitmapWorkerTask as it is.
        if ((currentDream.getImagePath() != null) && !currentDream.getImagePath().equals("")) {
            BitmapWorkerTask.loadBitmap(mActivity, toolbarImage, BitmapWorkerTask.BITMAP_TYPE_NORMAL, currentDream.getImagePath());
        }
    }

    private void handleAudioFab() {
        // A dream without a recording has the audio Uri "nothing"; Uri.equals compares the encoded
        // strings, so any other path keeps the button. The button's behavior and anchor are
        // cleared before it is hidden, so the CoordinatorLayout no longer places it by the
        // collapsing toolbar.
        if (currentDream.getAudioPath().equals(Uri.parse("nothing"))) {
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) listenAudioFab.getLayoutParams();
            p.setBehavior(null);
            p.setAnchorId(View.NO_ID);
            listenAudioFab.setLayoutParams(p);
            listenAudioFab.setVisibility(View.GONE);
        }
    }

    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete_dream);
        // A transparent window background lets only the dialog layout's own drawing show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
        View.OnClickListener deleteLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record is deleted by id, and the activity finishes right away so the removed
                // dream is not left on screen.
                databaseHelper.deleteDream(currentDream.getId());
                dialog.dismiss();
                finish();
            }
        };
        View.OnClickListener cancelLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        };
        dialogButtonDelete.setOnClickListener(deleteLST);
        dialogButtonCancel.setOnClickListener(cancelLST);
        dialog.show();
    }

    private void shareOrInterstitial() {
        // A loaded interstitial is shown and sharing continues in interAdLST.onAdClosed; if none
        // is loaded, the share intent is built here at once.
        if ((mInterstitialAd != null) && (mInterstitialAd.isLoaded())) {
            mInterstitialAd.show();
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            Uri uri;

            if ((currentDream.getImagePath() != null) && !currentDream.getImagePath().equals("") && (!currentDream.getImagePath().equals("image_default_dream.res"))) {
                File media = new File(currentDream.getImagePath());
                uri = Uri.fromFile(media);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_default_dream);
                String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getMediaName(), null);
                uri = Uri.parse(path);
            }
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getTextToShare());
            mActivity.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_dream)));
        }
    }

    private String getMediaName() {
        // Locale.ENGLISH keeps the digits in the yyyyMMdd_HHmmss stamp ASCII whatever the device
        // locale, so the name is always "IMG_" plus that stamp in local time.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String name = "IMG_" + timeStamp;
        return name;
    }

    private String getTextToShare() {
        // For example, the name "Flight" with story "over sea" gives "Flight: over sea - "
        // followed by the share_text string and " #dream"; with an empty story the text goes
        // straight from "Flight" to " - ".
        String textToShare = currentDream.getName();
        if (!currentDream.getStory().equals("")) {
            textToShare += ": " + currentDream.getStory();
        }
        textToShare += " - " + mContext.getResources().getString(R.string.share_text) + " #dream";

        return textToShare;
    }

    private void startPlaying() {
        // A new player is made on every start; the earlier one was already released and cleared by
        // stopPlaying.
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(mContext, currentDream.getAudioPath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlaying();
                    isPlaying = false;
                }
            });
            // The music stream is set to its maximum, with no flags and so no volume UI, before
            // preparing; the level read in initialize is put back when playback stops.
            int volume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

            // prepare runs on the calling thread, so a long or slow source blocks the UI until it
            // returns or throws.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            // The recording could not be read: the player is released, the volume put back and
            // the listen icon kept; the next tap then only resets the flag.
            mediaPlayer.release();
            mediaPlayer = null;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolumeAudioReset, 0);
            return;
        }
        // The stop icon is set only after a successful start; the failure path returns before
        // reaching this line.
        listenAudioFab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_stop));
    }

    private void stopPlaying() {
        // The null check lets onPause and the completion callback call this even when nothing is
        // playing; the listen icon is reset in either case.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolumeAudioReset, 0);
        }
        listenAudioFab.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_listen));
    }
}
