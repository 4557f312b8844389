/*
 * Shows the files of the app's folder under the public Pictures directory in a swipeable
 * full-screen pager, newest first, opening at the page given by the intent extra "position" or
 * restored from saved state. Each file is shown as a looping video when BitmapWorkerTask.isFileMp4
 * says it is an mp4, and as an image otherwise. SnapAdapter holds the file list and
 * lastSavedPosition, the index of the shown page; the menu, share, delete, text and EXIF code all
 * read the current file through it. Rotating an image only turns its view and adds to
 * bitmapRotation; that sum is written into the file's EXIF orientation when another page is
 * selected, before an image is shared, and in onDestroy. A single tap slides the toolbar and
 * bottom bar out of view or back in.
 */
package com.gardavex.snapmeup;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.gardavex.snapmeup.util.AnimationUtil;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public class ShowSnap extends AppCompatActivity {
    /**
     * Bundle key for the shown page index, written in onSaveInstanceState and read back in
     * getPositionFromSituation.
     */
    private static final String STATE_POSITION = "statePosition";

    private Activity mActivity = this;
    private Context mContext = this;
    private Toolbar mToolbar;

    private SnapAdapter snapAdapter;
    private ViewPager snapPager;
    private int currentPosition;
    /**
     * Image view of the shown page and the target of the rotate actions; set in instantiateItem
     * for the starting page and in onPageSelected for image pages. When a video page is shown it
     * still points at the last image page, but the rotate items are hidden then.
     */
    private ImageView currentImageView;
    private TextView toolbarName;
    private TextView textHour;
    private TextView textMinute;
    private TextView textTimeFormat;
    private TextView textDate;
    private AppBarLayout appBarLayout;
    private RelativeLayout bottomLayout;
    private MenuItem rotateLeftButton;
    private MenuItem rotateRightButton;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    private DatabaseHelper databaseHelper;
    private SettingData mSetting;
    private PurchaseData mPurchase;
    /**
     * Clockwise degrees added since the last EXIF write for the file at lastSavedPosition, always
     * a non-negative multiple of 90. A left turn adds 270 instead of subtracting 90, which keeps
     * the value non-negative for the reduction in setRotatedSnapExif.
     */
    private int bitmapRotation = 0;

    /**
     * When the banner loads, the pager and the bottom bar get a bottom margin from
     * Util.getAdMarginBottom so that the banner does not cover them.
     */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, snapPager, 0, 0, 0, Util.getAdMarginBottom(mContext));
            Util.setMargins(mContext, bottomLayout, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };
    /**
     * Sharing only starts once the interstitial is closed, so when shareOrInterstitial shows an
     * ad, the share finishes through this listener.
     */
    private AdListener interAdLST = new AdListener() {
        @Override
        public void onAdClosed() {
            shareSnap();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_snap);
        this.databaseHelper = new DatabaseHelper(mContext);
        // The settings get this context before any time text is built from them; the premium flag
        // from the purchases is passed to both ad loaders.
        this.mSetting = this.databaseHelper.getSettings();
        this.mSetting.setContext(this.mContext);
        this.mPurchase = this.databaseHelper.getPurchases();
        this.mAdView = (AdView) findViewById(R.id.showsnap_adview);
        Util.loadAdvertise(mContext,
                this.mAdView,
                this.adLST,
                this.mPurchase.getPremium());
        mInterstitialAd = new InterstitialAd(mContext);
        Util.loadInterAdvertise(mContext,
                getResources().getString(R.string.showsnap_interstitial_ad_unit_id),
                mInterstitialAd,
                this.interAdLST,
                this.mPurchase.getPremium());
        // The position has to be set before initialize, because the pager is built and moved to it
        // there.
        getPositionFromSituation(savedInstanceState);
        initialize();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, snapPager.getCurrentItem());
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mAdView.resume();
    }

    @Override
    protected void onPause() {
        this.mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.mAdView.destroy();
        // Any rotation still pending for the shown image is written to its file before the
        // activity goes away.
        setRotatedSnapExif();
        this.databaseHelper.shutDown();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_show_snap, menu);
        rotateLeftButton = menu.findItem(R.id.menu_rotate_left);
        rotateRightButton = menu.findItem(R.id.menu_rotate_right);
        // Hides the rotate items at once when the starting page is a video.
        handleRotateButton(snapAdapter.getLastSavedPosition());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        int id = item.getItemId();
        switch (id){
            case R.id.menu_delete:
                showDeleteDialog();
                break;
            case R.id.menu_rotate_left:
                // The view is turned by -90 with an animation while 270 is added: one left turn
                // from 0 leaves bitmapRotation at 270, which becomes ORIENTATION_ROTATE_270 on the
                // next write.
                currentImageView.animate().rotationBy(-90).start();
                bitmapRotation += 270;
                break;
            case R.id.menu_rotate_right:
                currentImageView.animate().rotationBy(90).start();
                bitmapRotation += 90;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    /**
     * Saved state wins over the intent, so after recreation the page the user had reached is
     * shown, not the one first asked for; with neither, page 0 is used.
     */
    private void getPositionFromSituation(Bundle savedInstanceState){
        if (savedInstanceState != null){
            this.currentPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        else {
            this.currentPosition = getIntent().getIntExtra("position", 0);
        }
    }

    /**
     * The pager has to come before the count check, since building it builds the adapter and reads
     * the folder; text views and the share button are set up only once a snap at the position is
     * known to exist.
     */
    private void initialize() {
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        findAndSetToolbar();
        findAndFillSnapPager();
        // With no snap at the asked position (storage not mounted, or the folder holds fewer
        // files) there is nothing to show, so the screen closes.
        if (currentPosition >= snapAdapter.getCount()) {
            finish();
            return;
        }
        findTextViewToFill();
        fillTextViewFromSnap(snapAdapter.getLastSavedPosition());
        findAndSetShareButton();
    }

    private void findAndSetToolbar(){
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout_show_snap);
        mToolbar = (Toolbar) findViewById(R.id.toolbar_show_snap);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        mToolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_more_vert_white_24dp));
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_close_white_24dp));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // From Lollipop on, the status and navigation bars are drawn by the window in the blacky
        // colour rather than as translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.blacky));
            window.setNavigationBarColor(mContext.getResources().getColor(R.color.blacky));
        }
    }

    private void findAndFillSnapPager(){
        snapPager = (ViewPager) findViewById(R.id.snappager);
        snapPager.setPageMargin(Util.convertDPtoPX(mContext, 8));
        // Every touch goes to the tap detector, but false is returned so the pager still gets the
        // events and can be swiped.
        final GestureDetector tapGestureDetector = new GestureDetector( this, new TapGestureListener());
        snapPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        snapAdapter = new SnapAdapter();
        snapPager.setAdapter(snapAdapter);
        // lastSavedPosition marks the starting page so that instantiateItem starts its video or
        // records its image view. The page change listener is only added after setCurrentItem.
        snapAdapter.setLastSavedPosition(currentPosition);
        snapPager.setCurrentItem(currentPosition);
        snapPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag begins and the page being left is a video that is playing, its
                // playback is stopped; any exception from the player is ignored.
                if (state == ViewPager.SCROLL_STATE_DRAGGING){
                    if (BitmapWorkerTask.isFileMp4(snapAdapter.getPathAtLastSavedPosition())){
                        VideoView videoView = (VideoView) ((FrameLayout) snapAdapter.getViewAtPosition(snapAdapter.getLastSavedPosition())).findViewById(R.id.videoview_showsnap);
                        if (videoView.isPlaying()){
                            try{
                                videoView.stopPlayback();
                            }
                            catch (Exception e){}
                        }
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The order matters: the pending rotation is written first, while
                // lastSavedPosition still names the page being left, and the new position is
                // stored only after the buttons and texts have been updated for it.
                setRotatedSnapExif();
                handleRotateButton(position);
                fillTextViewFromSnap(position);
                snapAdapter.setLastSavedPosition(position);
                FrameLayout layout = (FrameLayout) snapAdapter.getViewAtPosition(position);
                if (BitmapWorkerTask.isFileMp4(snapAdapter.getPathAtPosition(position))){
                    VideoView videoView = (VideoView) layout.findViewById(R.id.videoview_showsnap);
                    // The path is set again before starting, since the drag may have stopped
                    // playback on this view.
                    videoView.setVideoPath(snapAdapter.getPathAtPosition(position));
                    try{
                        videoView.start();
                    }
                    catch (Exception e){}
                }
                else {
                    currentImageView = (ImageView) layout.findViewById(R.id.imageview_showsnap);
                    // The rotation of the previous image has already been written above, so the
                    // count restarts at 0 for the newly shown one.
                    bitmapRotation = 0;
                }
            }
        });
    }

    private void findTextViewToFill(){
        toolbarName = (TextView) findViewById(R.id.textview_name);
        textHour = (TextView) findViewById(R.id.textview_hour);
        textMinute = (TextView) findViewById(R.id.textview_bold);
        textTimeFormat = (TextView) findViewById(R.id.textview_time_format);
        textDate = (TextView) findViewById(R.id.textview_date);
    }

    private void findAndSetShareButton(){
        final ImageButton shareButton = (ImageButton) findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareOrInterstitial();
            }
        });
    }

    private void shareOrInterstitial(){
        // A loaded interstitial is shown first, and shareSnap then runs from
        // interAdLST.onAdClosed; without a loaded ad, sharing starts right away.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
        else{
            this.shareSnap();
        }
    }

    /**
     * The shared text is built from the file's last-modified hour and minute, formatted by
     * AlarmRecord with the stored settings, followed by the name in the toolbar and two resource
     * strings. The file is passed as a file Uri in EXTRA_STREAM, and the MIME type and chooser
     * title depend on whether it is an mp4.
     */
    private void shareSnap(){
        //preparing text to share
        long snapTimeStamp = snapAdapter.getFileAtPosition(snapAdapter.getLastSavedPosition()).lastModified();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(snapTimeStamp);
        AlarmRecord snapAlarm = new AlarmRecord(mContext);
        snapAlarm.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        snapAlarm.setMinute(mCalendar.get(Calendar.MINUTE));
        String shareText = snapAlarm.getTextTime(mSetting) + " " +
                toolbarName.getText().toString() + " - " +
                mContext.getResources().getString(R.string.share_made_with) + " " +
                mContext.getResources().getString(R.string.share_hashtag);
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        File media = new File(snapAdapter.getPathAtLastSavedPosition());
        Uri uri = Uri.fromFile(media);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        //Sharing video
        if (BitmapWorkerTask.isFileMp4(snapAdapter.getPathAtLastSavedPosition())){
            shareIntent.setType("video/*");
            startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_video)));
        }
        //Sharing image
        else{
            // The pending rotation is written to the image before the chooser opens, so the shared
            // file carries it.
            setRotatedSnapExif();
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_snap)));
        }
    }

    private void handleRotateButton(int position){
        // Rotating only applies to images, so for an mp4 at the position both rotate items are
        // hidden.
        if (BitmapWorkerTask.isFileMp4(snapAdapter.getPathAtPosition(position))){
            rotateLeftButton.setVisible(false);
            rotateRightButton.setVisible(false);
        }
        else{
            rotateLeftButton.setVisible(true);
            rotateRightButton.setVisible(true);
        }
    }

    /**
     * The name is read from the EXIF user comment of an image; it falls back to default_snap_name
     * for videos, for a missing tag or when the file can't be read. Time and date come from the
     * file's last-modified time.
     */
    private void fillTextViewFromSnap(int position){
        String name = mContext.getResources().getString(R.string.default_snap_name);
        if (!BitmapWorkerTask.isFileMp4(snapAdapter.getPathAtPosition(position))) {
            try {
                //name
                ExifInterface exifInterface = new ExifInterface(snapAdapter.getPathAtPosition(position));
                String alarmName = exifInterface.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (alarmName != null) {
                    name = alarmName;
                }
            } catch (IOException e) {
            }
        }
        toolbarName.setText(name);

        //time
        long snapTimeStamp = snapAdapter.getFileAtPosition(position).lastModified();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(snapTimeStamp);
        AlarmRecord snapAlarm = new AlarmRecord(mContext);
        snapAlarm.setHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        snapAlarm.setMinute(mCalendar.get(Calendar.MINUTE));
        // The hour and minute are placed in an AlarmRecord so that the same rendering and stored
        // settings as for alarms fill the three time views.
        AlarmRecord.fillViewFromAlarm(textHour, textMinute, textTimeFormat, snapAlarm, mSetting);

        //date
        DateFormat df = DateFormat.getDateInstance();
        textDate.setText(df.format(snapTimeStamp));
    }

    /**
     * Adds bitmapRotation to the rotation already in the file's EXIF orientation and writes the
     * result back. Example: a file tagged ROTATE_90 plus 270 gives 360, which becomes 0 and is
     * written as ORIENTATION_NORMAL; an untagged file turned right twice gives 0 + 180, written as
     * ROTATE_180. Orientation values other than the three rotations count as 0.
     */
    private void setRotatedSnapExif(){
        if (bitmapRotation != 0){
            try {
                ExifInterface exifInterface = new ExifInterface(snapAdapter.getPathAtLastSavedPosition());
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                int rotation = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
                rotation += bitmapRotation;
                // bitmapRotation is a non-negative multiple of 90, so this brings the sum into 0,
                // 90, 180 or 270: for example 540 becomes 180.
                while (rotation > 270){rotation -=360;}
                int newOrientation = ExifInterface.ORIENTATION_NORMAL;
                switch (rotation) {
                    case 90:
                        newOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                        break;
                    case 180:
                        newOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                        break;
                    case 270:
                        newOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                        break;
                    default:
                        break;
                }
                // ExifInterface takes attribute values as strings, so the constant is turned into
                // its decimal text.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, newOrientation+"");
                exifInterface.saveAttributes();
            } catch (IOException e) {}
            // The count is cleared even when reading or writing the EXIF data failed, so a failed
            // write is not tried again.
            bitmapRotation = 0;
        }
    }

    /**
     * The dialog has no title and a transparent window background, so only the layout of
     * dialog_delete is seen. Delete removes the file at lastSavedPosition if it exists and closes
     * the screen, since snapList would still list the removed file; cancel only dismisses the
     * dialog.
     */
    private void showDeleteDialog(){
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_delete);
        textView.setText(mContext.getResources().getString(R.string.dialog_delete_snap));

        final Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
        final Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
        View.OnClickListener deleteLST = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File media = new File(snapAdapter.getPathAtLastSavedPosition());
                if (media.exists()) {
                    media.delete();
                }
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

    /**
     * Uses onSingleTapConfirmed, so a tap only toggles the bars once it can't be part of a double
     * tap. isUiShowing starts true because the bars are visible when the screen opens.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isUiShowing = true;

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isUiShowing){
                hideUI();
            }
            else {
                showUI();
            }
            this.isUiShowing = !this.isUiShowing;
            return true;
        }

        private void showUI(){
            AnimatorSet animatorSet = new AnimatorSet();
            // Both bars move together: the app bar slides down from minus the toolbar height to 0,
            // and the bottom bar slides up from its own height plus the banner height, so it comes
            // back from below the ad as well.
            animatorSet.playTogether(
                    AnimationUtil.move(mContext, appBarLayout,
                            "translationY", -mToolbar.getHeight(), 0, 200),
                    AnimationUtil.move(mContext, bottomLayout,
                            "translationY", bottomLayout.getHeight() + mAdView.getHeight(), 0, 200)
            );
            animatorSet.start();
        }

        private void hideUI(){
            AnimatorSet animatorSet = new AnimatorSet();
            // The reverse of showUI: the app bar moves up by the toolbar height and the bottom bar
            // moves down by its own height plus the banner height.
            animatorSet.playTogether(
                    AnimationUtil.move(mContext, appBarLayout,
                            "translationY", 0, -mToolbar.getHeight(), 200),
                    AnimationUtil.move(mContext, bottomLayout,
                            "translationY", 0, bottomLayout.getHeight() + mAdView.getHeight(), 200)
            );
            animatorSet.start();
        }

    }

    //SnapAdapter
    private class SnapAdapter extends PagerAdapter{
        /**
         * Files of the snap folder, newest first; empty when the folder could not be read.
         */
        public List<File> snapList = new ArrayList<>();
        /**
         * Index of the page being shown, used by every helper that works on the current file.
         */
        public int lastSavedPosition;

        public SnapAdapter(){
            super();
            // The folder is read once, when the adapter is built; the list is not refreshed
            // afterwards.
            fillSnapList();
        }

        @Override
        public int getCount() {
            return snapList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view that instantiateItem added to the container.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            //loading video
            if (BitmapWorkerTask.isFileMp4(getPathAtPosition(position))){
                view = inflater.inflate(R.layout.viewpager_video, container, false);
                VideoView videoView = (VideoView) view.findViewById(R.id.videoview_showsnap);
                videoView.setVideoPath(getPathAtPosition(position));
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.setLooping(true);
                    }
                });

                if (lastSavedPosition == position){
                    try{
                        videoView.start();
                    }
                    catch (Exception e){}
                }
            }
            else {
                view = inflater.inflate(R.layout.viewpager_snap, container, false);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageview_showsnap);
                BitmapWorkerTask.loadBitmap(mActivity, imageView, BitmapWorkerTask.BITMAP_TYPE_NORMAL, getPathAtPosition(position));
                // Only the starting page's image view becomes the rotate target here; later pages
                // are taken in onPageSelected.
                if (lastSavedPosition == position) {
                    currentImageView = imageView;
                }
            }
            // The tag lets getViewAtPosition find a page again: page 3 is tagged "myView3".
            view.setTag("myView" + position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        public void setLastSavedPosition(int position){
            this.lastSavedPosition = position;
        }

        public View getViewAtPosition(int position){
            // Gives null when the pager does not hold a view for that position at the moment.
            return snapPager.findViewWithTag("myView" + String.valueOf(position));
        }

        public File getFileAtPosition(int position){
            return snapList.get(position);
        }

        public int getLastSavedPosition(){
            return lastSavedPosition;
        }

        public String getPathAtPosition(int position){
            return snapList.get(position).getAbsolutePath();
        }

        public String getPathAtLastSavedPosition(){
            return snapList.get(lastSavedPosition).getAbsolutePath();
        }

        /**
         * Lists the app's folder under the public Pictures directory, newest first by
         * last-modified time. If storage is not mounted, the folder can't be made, or the listing
         * is null, snapList stays empty.
         */
        private void fillSnapList(){

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File snapFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                        mContext.getResources().getString(R.string.app_name));
                // Creates the folder when it is missing; the directory check that follows covers
                // the case where that fails.
                snapFolder.mkdirs();
                if (snapFolder.isDirectory() != true){
                    return;
                }
                File[] listFiles = snapFolder.listFiles();
                if (listFiles != null) {
                    Arrays.sort(listFiles, new Comparator<File>() {
                        @Override
                        public int compare(File file1, File file2) {
                            // Sorts in descending order by comparing file2 with file1: files
                            // modified at 200 and 100 are listed as 200, 100.
                            return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                        }
                    });
                    snapList = new ArrayList<>(Arrays.asList(listFiles));
                }
            }
        }
    }
}
