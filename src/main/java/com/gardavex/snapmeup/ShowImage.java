/*
 * Shows the media files of one folder under the public Pictures directory in a swipeable pager,
 * newest first, starting at the index passed in the launching intent. Still images get a strip of
 * filters that are computed off the UI thread and shown over the original. Videos loop and play
 * when their page is selected. onCreate loads settings and ads, binds the views, then builds the
 * adapter either at once or after the storage permission is granted. The adapter's constructor
 * fills the file arrays, so nothing may index FilePath before it exists. mPosition, the current
 * page's image views and the alarm text fields are shared state that the pager listener keeps up
 * to date and the filter and share code read.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.FilterHelper;
import com.gardavex.snapmeup.model.AlarmRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.AnimationUtil;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * A single screen for viewing, filtering, sharing and deleting files; the inner classes reach into
 * its fields directly rather than receiving them as arguments.
 */
public class ShowImage extends Activity {

	private DatabaseHelper databaseHelper;

	private Activity mActivity = this;
	private Context mContext = this;
	private LayoutInflater mInflater;
	
	private TextView imageName;
	private TextView imageTime;
	private TextView imageDate;

    private ViewPager mViewPager;
    private ImageViewpagerAdapter mAdapter;

    /**
     * Index into listFile and FilePath of the page on screen. It starts from the intent and is
     * then kept current by onPageSelected.
     */
    private int mPosition;
    private ViewGroup bigLayout;
    private LinearLayout bottomLayout;
    private LinearLayout tokenLayout;
    private RelativeLayout topLayout;
    /**
     * Bars start visible; both the tap handler and the delayed first hide flip this flag, and it
     * is how each one knows which animation to run.
     */
    private boolean isUiShowing = true;

    private File file;
    /**
     * listFile, FilePath and FileName are parallel arrays in the same newest-first order, filled
     * by the adapter's constructor.
     */
    private File[] listFile;
    private String FilePath[];
    private String FileName[];
    
    private ImageButton buttonExit;
    private ImageButton buttonDelete;
    private ImageButton buttonShare;
    
    private HorizontalScrollView horizontalScrollView;
    private FilterLayout filterLayout;

    private SettingData mSetting;
    private PurchaseData mPurchase;
    
    private InterstitialAd mInterstitialAd;

    private AdView mAdView;

    private int sampleWidth, sampleHeight;
    
    private ImageView filterLoader;
    /**
     * These point at the views of the image page now on screen. They are set in instantiateItem
     * for the first page and in onPageSelected after that, and FilterTask and the share code read
     * them.
     */
    private ImageView currentBaseImageView;
    private ImageView currentFilterImageView;
    /**
     * The base picture as it was when the last FilterTask was created; background filtering works
     * from this bitmap.
     */
    private Bitmap currentBaseBitmap;
    
    /**
     * Filled by getAlarmInfo for the current page and drawn by the text-drawing filters.
     */
    private String alarmName;
    private String alarmDate;
    private String alarmTime;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        // Settings are read before any label is set, because setTimeFromBitmap formats times with
        // them.
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        // Measured before any filter can run, since FILTER_NORMAL decodes at this size.
        getScreenDimension();
        
        mAdView = (AdView) findViewById(R.id.showimage_adview);
        // The premium flag goes to both ad loaders, so the same purchase state governs the banner
        // and the interstitial.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());
        
        mInterstitialAd = new InterstitialAd(mContext);
        Util.loadInterAdvertise(mContext, getResources().getString(R.string.showimage_interstitial_ad_unit_id), mInterstitialAd, interAdLST, mPurchase.getPremium());
        
        // Views must be bound before checkStorageAvailability, because it may build the adapter at
        // once and that touches the pager and the labels.
        initialize();
        checkStorageAvailability();
    }


    @Override
    protected void onResume() {
    	super.onResume();
    	// Ad view lifecycle follows the activity's: resumed here, paused in onPause and destroyed
    	// in onDestroy.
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
    	super.onDestroy();
    }
    
    //------------------------------------------------------------
    //------------------SETUP & PERMISSION FUNCTIONS--------------
    //------------------------------------------------------------
    private void initialize() {
        //get Intent
        Intent mIntent = getIntent();
        // Bundle.getInt yields 0 when the key is absent, so a missing extra opens the newest file.
        mPosition = mIntent.getExtras().getInt("position");

        //initialize UI
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        tokenLayout = (LinearLayout) findViewById(R.id.token_layout);
        
        topLayout = (RelativeLayout) findViewById(R.id.image_top_layout);
        buttonExit = (ImageButton) findViewById(R.id.button_exit);
        buttonDelete = (ImageButton) findViewById(R.id.button_delete_image);
        buttonShare = (ImageButton) findViewById(R.id.button_share);
        buttonExit.setOnClickListener(exitLST);
        buttonDelete.setOnClickListener(deleteImageLST);
        buttonShare.setOnClickListener(shareLST);

        bottomLayout = (LinearLayout) findViewById(R.id.image_bottom_layout);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scrollview_filter);

        // Builds the filter strip once for the whole screen; it is reset, not rebuilt, when the
        // page changes.
        fillHorizontalScrollview();
        
        filterLoader = (ImageView) findViewById(R.id.imageview_filter_loader);

        imageName = (TextView) findViewById(R.id.viewpager_image_name);
        imageTime = (TextView) findViewById(R.id.viewpager_image_time);
        imageDate = (TextView) findViewById(R.id.viewpager_image_date);

        mViewPager = (ViewPager) findViewById(R.id.imagepager);
    }
    
    private void initAdapter() {
    	//Then create Adapter
        mAdapter = new ImageViewpagerAdapter ();
        // With no file at the asked position (storage not mounted, or the folder holds fewer
        // files) there is nothing to show, so the screen closes.
        if (mPosition >= listFile.length) {
            finish();
            return;
        }
        // The adapter is set before setCurrentItem so the position can be applied to a populated
        // pager.
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mPosition);
        // The listener is attached after setCurrentItem, so no onPageSelected comes for the first
        // page. That is why its labels and filter visibility are set by hand below.
        mViewPager.setOnPageChangeListener(pagerLST);
        mViewPager.setPageMargin(Util.convertDPtoPX(mContext, 16));
        // Taps are fed to the detector, but the touch listener returns false so the pager still
        // receives every event and swipes keep working.
        final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
        	@Override
        	public boolean onTouch(View v, MotionEvent event) {
        		tapGestureDetector.onTouchEvent(event);
        		return false;
        	}
        });

        //Set Default Name for First Image in Viewpager
        getAlarmInfo();
        // getAlarmInfo runs first so that a filter applied to the opening page already has its
        // name, time and date.
        setNameFromExif(imageName, FilePath[mPosition]);
        setTimeFromBitmap(imageTime, imageDate, FilePath[mPosition]);

        //Set Visibility for Horizontal Scrollview
        handleFilterVisibility(FilePath[mPosition]);
        
        //make token go way
        tokenLayout.setVisibility(View.GONE);
        
        //hide top and bottom layouts after a short delay
        makeUiGoAwayAtFirst();
    }
    
	/**
	 * The adapter is built only once write permission is held. Otherwise the request is shown and
	 * onRequestPermissionsResult builds it later.
	 */
	private void checkStorageAvailability() {
		String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(this, writeExternalStoragePermission);

		if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
			//request permission
			View[] viewUp = {mAdView};
			PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);
		}else {
			initAdapter();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
		// Only the storage request code is handled here; any other code goes to the superclass.
		case PermissionUtil.REQUEST_STORAGE:
			// An empty result array, as when the request is interrupted, counts as denied.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initAdapter();
			}else {
				View[] viewUp = {mAdView};
				// On denial the adapter is never built, so the pager stays empty and only the bars
				// and the message remain.
				PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}
	
    //------------------------------------------------------------
    //---------------------UI FUNCTIONS---------------------------
    //------------------------------------------------------------

    private void showUI() {
        // Uses the same distances as hideUI (56 for the top bar, 112 for the bottom one) with the
        // platform's short animation time, so each call undoes the other.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(AnimationUtil.goInverseUp(mContext, topLayout, 56, getResources().getInteger(android.R.integer.config_shortAnimTime)),
                AnimationUtil.goInverseDown(mContext,bottomLayout, 112, getResources().getInteger(android.R.integer.config_shortAnimTime)));
        animatorSet.start();
    }

    private void hideUI() {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(AnimationUtil.goUp(mContext, topLayout, 56, getResources().getInteger(android.R.integer.config_shortAnimTime)),
                AnimationUtil.goDown(mContext, bottomLayout, 112, getResources().getInteger(android.R.integer.config_shortAnimTime)));
        animatorSet.start();
    }

    private void makeUiGoAwayAtFirst() {
        // One second after the adapter is ready, the bars slide away by themselves.
        int timeout = 1000;
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                //This function will execute when time out
                if(isUiShowing) {
                    hideUI();
                    isUiShowing = false;
                }
            }
        }, timeout);
    }

    /**
     * The screen size in pixels is the target size when the unfiltered image is decoded again for
     * FILTER_NORMAL.
     */
    private void getScreenDimension() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        sampleWidth = displaymetrics.widthPixels;
        sampleHeight = displaymetrics.heightPixels;
    }

    /**
     * Gathers the strings the alarm filters draw. The name comes from the EXIF user comment and
     * stays the default string when there is no comment or the read fails. Time and date come from
     * the file's last-modified time.
     */
    private void getAlarmInfo() {
        // name
        alarmName = mContext.getResources().getString(R.string.default_alarm_name);
        try {
            ExifInterface exif = new ExifInterface(FilePath[mPosition]);
            String exifName = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
            if (exifName != null) {
                alarmName = exifName;
            }
        }catch (IOException ignore) {}

        // time
        alarmTime = "8:24";
        alarmDate = " ";
        File file = new File(FilePath[mPosition]);
        if (file.exists()) {
            long timestamp = file.lastModified();

            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(timestamp);
            // Always 24-hour here, from HOUR_OF_DAY, unlike the visible label, which goes through
            // Util with the user's settings.
            alarmTime = String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)) + ":" + AlarmRecord.addFirstZero(mCalendar.get(Calendar.MINUTE));

            // date
            DateFormat df = DateFormat.getDateInstance();
            alarmDate = df.format(timestamp);
        }
    }
    
    //------------------------------------------------------------
    //-------------------FILTER FUNCTIONS-------------------------
    //------------------------------------------------------------
    private void fillHorizontalScrollview() {
        // read must follow construction: it collects the inflated filter views and wires their
        // click listener.
        filterLayout = new FilterLayout(mContext);
        filterLayout.read();
        horizontalScrollView.addView(filterLayout);
        horizontalScrollView.requestLayout();
    }
    
    /**
     * Called when an image page is selected. The highlight goes back to the first filter, and the
     * overlay is cleared and hidden so the unfiltered base shows. Both current views must already
     * be set.
     */
    private void resetFilterLayout() {
        filterLayout.resetLayout();
        currentFilterImageView.setVisibility(View.INVISIBLE);
        currentFilterImageView.setImageDrawable(null);
        currentBaseImageView.setVisibility(View.VISIBLE);
    }

    private void handleFilterVisibility(String filePath) {
        if(BitmapWorkerTask.isFileMp4(filePath)) {
            // INVISIBLE rather than GONE keeps the strip's space, so the bottom bar does not
            // change height between videos and images.
            horizontalScrollView.setVisibility(View.INVISIBLE);
        }else {
            horizontalScrollView.setVisibility(View.VISIBLE);
        }
    }
    
    //ACTION_SEND
    private void shareOrInterstitial() {
    	// With a loaded interstitial the ad is shown instead, and interAdLST.onAdClosed sends the
    	// share once it is dismissed. Otherwise the share starts here.
    	if (mInterstitialAd != null && mInterstitialAd.isLoaded())
    		mInterstitialAd.show();
    	else {
    	    Intent share = new Intent(Intent.ACTION_SEND);

    	    Uri uri;
            // Videos are never filtered, so the file itself is shared.
            if(BitmapWorkerTask.isFileMp4(FilePath[mPosition])) {
                share.setType("video/*");

                File videoFileToShare = new File(FilePath[mPosition]);
                uri = Uri.fromFile(videoFileToShare);
            }else {
                share.setType("image/*");
                uri = getUriImageToShare();
            }

    		share.putExtra(Intent.EXTRA_STREAM, uri);
    		share.putExtra(Intent.EXTRA_TEXT, getTextToShare(FilePath[mPosition]));
    		mActivity.startActivity(Intent.createChooser(share, mContext.getResources().getString(R.string.share_snap)));
    	}
    }
    
    /**
     * A hidden overlay means no filter is applied, so the original file is shared. Otherwise the
     * filtered bitmap is inserted into the media store under a new timestamp name and its returned
     * content URI is shared, so each filtered share adds one more entry.
     */
    private Uri getUriImageToShare() {
        Uri uri;
        if(currentFilterImageView.getVisibility() == View.INVISIBLE) {
            File imageFileToShare = new File(FilePath[mPosition]);
            uri = Uri.fromFile(imageFileToShare);
        }else {
            Bitmap bitmap = ((BitmapDrawable)currentFilterImageView.getDrawable()).getBitmap();
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, getMediaName(), null);
            uri = Uri.parse(path);
        }
        return uri;
    }
    
    private String getMediaName() {
    	// Gives "IMG_" plus year, month, day, underscore, hour, minute, second. Locale.ENGLISH
    	// keeps the digits in the ASCII form expected in file names.
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
    	String imageName = "IMG_" + timeStamp;
    	return imageName;
    }
    
    /**
     * Builds "<name> - <share text>". A video always uses the default name. If the EXIF read
     * throws, textShare stays empty and the result begins with " - ".
     */
    private String getTextToShare(String filePath) {
        String textShare = "";
        if(BitmapWorkerTask.isFileMp4(filePath)) {
            textShare = mContext.getResources().getString(R.string.default_alarm_name);
        }else {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String name = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if(name == null) {
                    name = mContext.getResources().getString(R.string.default_alarm_name);
                }
                textShare = name;
            }catch (IOException ignore){}
        }
    	return textShare + " - " + mContext.getResources().getString(R.string.share_text);
    }

    /**
     * If the EXIF read throws, the view keeps whatever text it had, which may be the previous
     * page's name.
     */
    private void setNameFromExif(TextView textView, String filePath) {
        if(BitmapWorkerTask.isFileMp4(filePath)) {
            textView.setText(mContext.getResources().getString(R.string.default_alarm_name));
        }else {
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String name = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if(name == null) {
                    name = mContext.getResources().getString(R.string.default_alarm_name);
                }
                textView.setText(name);
            }catch (IOException ignore){}
        }
    }

    /**
     * When the file no longer exists, both views keep their previous text.
     */
    private void setTimeFromBitmap(TextView textViewTime, TextView textViewDate, String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            long timestamp = file.lastModified();
            textViewTime.setText(Util.getTextTimeFromTimestamp(timestamp, mSetting));

            // date
            DateFormat df = DateFormat.getDateInstance();
            // The prefix lets the date read as a continuation of the time shown beside it.
            textViewDate.setText(" - " + df.format(timestamp));
        }
    }
    
    //------------------------------------------------------------
    //---------------------LISTENER-------------------------------
    //------------------------------------------------------------

    private AdListener adLST = new AdListener() {
    	@Override
    	public void onAdLoaded() {
    		super.onAdLoaded();
    		// Once the banner has loaded, the pager and the bottom bar are raised by the ad margin
    		// so the banner does not cover them.
    		Util.setMargins(mContext, mViewPager, 0, 0, 0, Util.getAdMarginBottom(mContext));
    		Util.setMargins(mContext, bottomLayout, 0, 0, 0, Util.getAdMarginBottom(mContext));
    	}
    };
    
	private AdListener interAdLST = new AdListener() {
		@Override
		public void onAdClosed() {
			// Runs only after the interstitial closes and builds the same share intent as the
			// non-ad branch of shareOrInterstitial, so the share follows the ad.
			Intent share = new Intent(Intent.ACTION_SEND);

			Uri uri;
			if(BitmapWorkerTask.isFileMp4(FilePath[mPosition])) {
				share.setType("video/*");

				File videoFileToShare = new File(FilePath[mPosition]);
				uri = Uri.fromFile(videoFileToShare);
			}else {
				share.setType("image/*");
				uri = getUriImageToShare();
			}

			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.putExtra(Intent.EXTRA_TEXT, getTextToShare(FilePath[mPosition]));
			mActivity.startActivity(Intent.createChooser(share, mContext.getResources().getString(R.string.share_snap)));
		}
	};
	
	private ViewPager.OnPageChangeListener pagerLST = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageScrollStateChanged(int state) {
            // mPosition still points at the page being left here, so its video is stopped as the
            // drag begins.
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                if(BitmapWorkerTask.isFileMp4(FilePath[mPosition])) {
                    // Pages are found by the "myView" + index tag that instantiateItem sets.
                    FrameLayout layout = (FrameLayout) mViewPager.findViewWithTag("myView" + String.valueOf(mPosition));
                    final VideoView vid = (VideoView) layout.findViewById(R.id.video);
                    // Only a video that is playing is stopped. Exceptions from the player are
                    // swallowed so a failed stop cannot close the screen.
                    if (vid.isPlaying())
                    	try {
                    		vid.stopPlayback();
                    	}catch (Exception ignore) {}
                }
			}
		}

		@Override
		public void onPageSelected(int position) {
			mPosition = position;

            // The selected page has already been instantiated, so its tagged view can be looked
            // up.
            FrameLayout layout = (FrameLayout) mViewPager.findViewWithTag("myView" + String.valueOf(position));
            if(BitmapWorkerTask.isFileMp4(FilePath[mPosition])) {
                final VideoView vid = (VideoView) layout.findViewById(R.id.video);
                // The path is set again because the video was stopped when the drag began, and it
                // has to be reloaded before it can start.
                vid.setVideoPath(FilePath[mPosition]);
                try {
                	vid.start();
                }catch (Exception ignore) {}
            }else {
                // The current views are pointed at the new page before the reset, so the later
                // filters and shares act on this image and not the previous one.
                currentBaseImageView = (ImageView) layout.findViewById(R.id.filter_base_image);
                currentFilterImageView = (ImageView) layout.findViewById(R.id.filter_image);
                resetFilterLayout();
            }

            //Set Default Name if no exif name found
            getAlarmInfo();
            setNameFromExif(imageName, FilePath[mPosition]);
            setTimeFromBitmap(imageTime, imageDate, FilePath[mPosition]);

            //Handle FilterLayout Visibility
            handleFilterVisibility(FilePath[mPosition]);
		}
	};
	
	private View.OnClickListener exitLST = new  View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private View.OnClickListener deleteImageLST = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Asks for confirmation in a borderless dialog before anything is deleted.
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_delete_image);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
            
            View.OnClickListener deleteLST = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Deletes the current file, then closes the screen instead of updating the
					// pager, whose arrays would still list the removed path.
					File file = new File(FilePath[mPosition]);
					if(file.exists()) {
						file.delete();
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
	};
	
	private View.OnClickListener shareLST = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareOrInterstitial();
		}
	};
	
    //------------------------------------------------------------
    //---------------------ASYNCTASK------------------------------
    //------------------------------------------------------------

    private class FilterTask extends AsyncTask<Void, Void, Bitmap> {
    	
    	/**
    	 * One of the FilterHelper constants, chosen in filterLST through FilterHelper.FILTERS.
    	 */
    	int filterType;
    	// The page the filter was picked on; its result goes there even if the user swipes away.
    	ImageView baseImageView = currentBaseImageView, filterImageView = currentFilterImageView;
    	
    	/**
    	 * Built on the UI thread from the click listener: it starts the loader spinner and takes
    	 * the current base bitmap. That base drawable must be a BitmapDrawable, which filterLST
    	 * checks before it creates the task.
    	 */
    	public FilterTask(int filter) {
    		this.filterType = filter;
            displayFilterLoader();
            currentBaseBitmap = ((BitmapDrawable)currentBaseImageView.getDrawable()).getBitmap();
    	}
    	
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			switch (filterType) {
				case FilterHelper.FILTER_NORMAL:
					// FILTER_NORMAL decodes the file again at screen size instead of reusing the
					// base bitmap.
					bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(FilePath[mPosition], sampleWidth, sampleHeight);
					break;
				case FilterHelper.FILTER_GOOD_MORNING:
					bitmap = FilterHelper.applyGoodMorningFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_COFFEE_IMAGE:
					bitmap = FilterHelper.applyCoffeeImageFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_COFFEE_LOVE:
					bitmap = FilterHelper.applyCoffeeLoveFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_HANGOVER:
					bitmap = FilterHelper.applyHangoverFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_WOKE_CENTER:
					bitmap = FilterHelper.applyWokeCenterFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_WOKE_BORDER:
					bitmap = FilterHelper.applyWokeBorderFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_FLAWLESS:
					bitmap = FilterHelper.applyFlawlessFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_MONDAY_AGAIN:
					bitmap = FilterHelper.applyMondayAgainFilter(mContext, currentBaseBitmap);
					break;
				case FilterHelper.FILTER_POLAROID:
					// FILTER_POLAROID to FILTER_ALARM_LEFT also draw the alarm text that
					// getAlarmInfo collected for the current page.
					bitmap = FilterHelper.applyPolaroidFilter(mContext, currentBaseBitmap, alarmTime, alarmName);
					break;
				case FilterHelper.FILTER_ALARM_CENTER:
					bitmap = FilterHelper.applyAlarmCenterFilter(mContext, currentBaseBitmap, alarmTime, alarmName);
					break;
				case FilterHelper.FILTER_ALARM_LEFT:
					bitmap = FilterHelper.applyAlarmLeftFilter(mContext, currentBaseBitmap, alarmTime, alarmName, alarmDate);
					break;
				default:
					break;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
	    	// Always runs on the UI thread. The loader is hidden and the overlay takes the base's
	    	// place whatever the result is.
	    	hideFilterImageLoader();
			baseImageView.setVisibility(View.INVISIBLE);
			filterImageView.setVisibility(View.VISIBLE);
			
	        if (isCancelled()) {
	            bitmap = null;
	        }

	        // A null or cancelled result leaves the overlay shown but unchanged, so it keeps
	        // whatever drawable it had.
	        if (bitmap != null) {
	            filterImageView.setImageBitmap(bitmap);
	        }
		}

	    private void displayFilterLoader() {
	    	filterLoader.setVisibility(View.VISIBLE);
	    	// The spinner runs the rotate_self animation until hideFilterImageLoader clears it.
	    	Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_self);
	    	filterLoader.startAnimation(mAnimation);
	    }

	    private void hideFilterImageLoader() {
	    	filterLoader.setVisibility(View.GONE);
	    	filterLoader.clearAnimation();
	    }
    }

    //------------------------------------------------------------
    //------------------------VIEWPAGER---------------------------
    //------------------------------------------------------------

    private class ImageViewpagerAdapter extends PagerAdapter {

        /**
         * Creating the adapter is what loads the file list. The inflater is also set here, before
         * the pager asks for any page.
         */
        public ImageViewpagerAdapter() {
            mInflater = LayoutInflater.from(mContext);
            getImageListFile();
        }

        @Override
        public int getCount() {
            return listFile.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is its root view itself, so identity comparison is enough.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView;
            // The page layout is picked by file type: videos get a VideoView and everything else
            // gets the base image with a filter overlay on top.
            if(BitmapWorkerTask.isFileMp4(FilePath[position])) {
                itemView = mInflater.inflate(R.layout.viewpager_video, container, false);
                VideoView videoView = (VideoView) itemView.findViewById(R.id.video);
                videoView.setVideoPath(FilePath[position]);
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Every video loops once prepared, so the selected page repeats until it
                        // is swiped away.
                        mp.setLooping(true);
                    }
                });
                // Only the page the screen opened on starts on its own. Later pages are started
                // from onPageSelected.
                if(mPosition == position) {
                	try {
                		videoView.start();
                	}catch (Exception ignore) {}
                }
            }else {
                itemView = mInflater.inflate(R.layout.viewpager_image, container, false);
                final ImageView baseImageView = (ImageView) itemView.findViewById(R.id.filter_base_image);
                // filterLST checks that this view holds a BitmapDrawable before filtering, so a
                // page whose bitmap has not arrived yet cannot be filtered.
                BitmapWorkerTask.loadBitmap(mActivity, baseImageView, BitmapWorkerTask.BITMAP_TYPE_NORMAL, FilePath[position]);
                // The opening page gets no onPageSelected, so its views become the current ones
                // here.
                if(mPosition == position) {
                    currentBaseImageView = baseImageView;
                    currentFilterImageView = (ImageView) itemView.findViewById(R.id.filter_image);
                }
            }
            // This tag is the lookup key the pager listener uses to find a page's views by index.
            itemView.setTag("myView" + position);
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private void getImageListFile() {
            // Stays empty when storage is not mounted.
            listFile = new File[0];
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // mkdirs creates the folder on first use. Later calls leave an existing folder as
                // it is.
                file = new File(Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES), "Snap Me Up");
                file.mkdirs();
            }
            // file stays null when storage was never mounted in this activity, so listFile remains
            // the empty array.
            if(file != null && file.isDirectory()){
                listFile = file.listFiles();

                // Sorts newest first by comparing rhs with lhs. Files modified at 100 and 200 come
                // out as 200 then 100.
                Arrays.sort( listFile, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
                    }
                });

                // Create String arrays for file paths and names
                FilePath = new String[listFile.length];
                FileName = new String[listFile.length];
                for(int i = 0; i < listFile.length; i++){
                    // Get the path of the image file
                    FilePath[i] = listFile[i].getAbsolutePath();
                    FileName[i] = listFile[i].getName();
                }
            }
        }
    }
    
    /**
     * A confirmed single tap, one that is not part of a double tap, toggles both bars and flips
     * isUiShowing to match.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed (MotionEvent e) {
            if(isUiShowing) {
                hideUI();
            }else {
                showUI();
            }
            isUiShowing = ! isUiShowing;
            return true;
        }
    }
    
    private class FilterLayout extends LinearLayout {

        private Context mContext;
        /**
         * Strip index of the highlighted filter, with 0 the first one. It also blocks re-running
         * the filter that is already applied.
         */
        private int previousPosition = 0;
        /**
         * filters holds the tappable thumbnails and checks holds their check marks, in matching
         * order.
         */
        private ArrayList<View> filters = new ArrayList<>();
        private ArrayList<View> checks = new ArrayList<>();

        public FilterLayout(Context context) {
            super(context);
            initialize(context);
        }

        public FilterLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public FilterLayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initialize(context);
        }

        private void initialize(Context context) {
            mContext = context;
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflates the strip's children directly into this layout, which is what read walks.
            layoutInflater.inflate(R.layout.compound_filter_layout, this);
            this.setSaveEnabled(true);
        }

        public void read() {
            // Each FrameLayout child gives its first child as the filter and its second as the
            // check mark. filters.get(i) uses the child index as the list index, which holds while
            // every child is a FrameLayout.
            for ( int i=0; i<getChildCount(); i++ ) {
                View v = getChildAt(i);
                if (v instanceof FrameLayout) {
                    FrameLayout layout = (FrameLayout) v;
                    filters.add(layout.getChildAt(0));
                    checks.add(layout.getChildAt(1));
                    filters.get(i).setOnClickListener(filterLST);
                }
            }
        }
        
        private void resetLayout() {
            // The highlight is moved only when another filter is selected, because
            // brightFilterAtPosition with equal old and new positions would end with the check
            // hidden.
            if(previousPosition != 0) {
    			brightFilterAtPosition(0);
                previousPosition = 0;
            }
            horizontalScrollView.scrollTo(0, 0);
        }

        private int getPositionFromView(View v) {
            // Matches by view id, so ids must be unique within the strip. A view that matches none
            // maps to 0, the first filter.
            int position = 0;
            for(int i=0; i < filters.size(); i++) {
                if(v.getId() == filters.get(i).getId()) {
                    position = i;
                    break;
                }
            }
            return position;
        }

        private OnClickListener filterLST = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int filterPosition = getPositionFromView(v);
                // Tapping the filter already applied does nothing, so no second task is started
                // for it; nor does a tap before the page's picture is loaded.
                if (filterPosition != previousPosition && currentBaseImageView.getDrawable() instanceof BitmapDrawable) {
                    // The highlight moves before previousPosition changes, because
                    // brightFilterAtPosition uses the old value to clear the old check mark.
                    brightFilterAtPosition(filterPosition);
                    // FILTERS maps a strip position to the filter constant FilterTask switches on.
                    FilterTask filterTask = new FilterTask(FilterHelper.FILTERS[filterPosition]);
                    filterTask.execute();
                    previousPosition = filterPosition;
                }
            }
        };
        
        public void brightFilterAtPosition(int position) {
            // The new check is shown first and the old one hidden second, so if both positions are
            // the same the check ends up hidden.
            checks.get(position).setVisibility(VISIBLE);
            checks.get(previousPosition).setVisibility(INVISIBLE);
        }
    }
}
