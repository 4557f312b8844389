/*
 * Shows a photo whose path comes in the launching intent, lets the user pick one of twelve
 * overlays from a horizontal thumbnail strip, and shares the result as a JPEG. Each pick starts a
 * FilterImageTask. The task decodes or redraws the picture off the main thread, writes it to one
 * fixed cache file, and then shows it in the preview. The first successful decode becomes
 * baseBitmap, and every overlay is drawn on a fresh copy of it, so overlays never stack on each
 * other. Sharing goes through an interstitial ad when one is loaded, and sends the cache file once
 * the ad closes; otherwise it sends the file straight away. The cache file is deleted when the
 * activity is destroyed.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The activity holds the state shared by its inner classes: the decoded base picture, the alarm
 * texts, the cache file and the sample size. Both FilterImageTask and FilterView read and write
 * these fields directly.
 */
public class ApplyFilter extends Activity {
	// CONSTANTES
	private static final int FILTER_NORMAL = 0;
	private static final int FILTER_1 = 1;
	private static final int FILTER_2 = 2;
	private static final int FILTER_3 = 3;
	private static final int FILTER_4 = 4;
	private static final int FILTER_5 = 5;
	private static final int FILTER_6 = 6;
	private static final int FILTER_7 = 7;
	private static final int FILTER_8 = 8;
	private static final int FILTER_9 = 9;
	private static final int FILTER_10 = 10;
	private static final int FILTER_11 = 11;
	/**
	 * Index i holds the value i, so FilterView can use a thumbnail's position as the filter type
	 * through FILTERS[position]. The constants, this array, the filter_view_N ids and the switch
	 * in doInBackground must stay in the same order.
	 */
	private static final int[] FILTERS = new int[]{FILTER_NORMAL, FILTER_1, FILTER_2, FILTER_3, FILTER_4, FILTER_5, FILTER_6, FILTER_7, FILTER_8, FILTER_9, FILTER_10, FILTER_11};
	
	// LES MEMBRES
	private Activity mActivity = this;
	/**
	 * Both fields alias this activity, so the anonymous listeners and inner classes can reach it
	 * without a qualified this.
	 */
	private Context mContext = this;
	/**
	 * filterImage is the large preview that each finished task replaces; filterLoader is the
	 * spinner shown while a task is pending.
	 */
	private ImageView filterImage, filterLoader;
	private HorizontalScrollView scrollView;
	private FilterView filterView;
	private ImageButton buttonExit, buttonShare;
	/**
	 * filePath is the source image to decode. The three alarm strings are the texts that the
	 * overlays draw, and alarmName also starts the share text. All four are read from intent
	 * extras in initialize.
	 */
	private String filePath, alarmName, alarmTime, alarmDate;
	/**
	 * Only onPostExecute writes this, once. The decodeFilterN methods read it on the worker thread
	 * and copy it; they never draw on it.
	 */
	private Bitmap baseBitmap;
	/**
	 * One fixed file in the external cache, overwritten by every task. It stays null when no
	 * external storage is usable, and then nothing is written or shared.
	 */
	private File filterImageFile;
	/**
	 * The screen's pixel size, measured in onCreate and passed as the requested size to the
	 * sampled decode of filePath.
	 */
	private int sampleWidth, sampleHeight;
	/**
	 * Set by the first successful decode, which is the FILTER_NORMAL task started in onCreate.
	 * Every decodeFilterN copies baseBitmap, so a thumbnail tapped before that decode finishes, or
	 * after it fails, is ignored.
	 */
	private boolean baseBitmapSet = false;
	private AdView mAdView;
    private PurchaseData mPurchase;
    private SettingData mSetting;
    private DatabaseHelper databaseHelper;
    private InterstitialAd mInterstitialAd;
    
    /**
     * When the banner loads, both the thumbnail strip and the preview get a bottom margin of
     * Util.getAdMarginBottom; the other margins are reset to zero.
     */
    private AdListener adLST = new AdListener() {
		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
	        Util.setMargins(mContext, scrollView, 0, 0, 0,
	                Util.getAdMarginBottom(mContext));
	        
	        Util.setMargins(mContext, filterImage, 0, 0, 0,
	                Util.getAdMarginBottom(mContext));
		}
	};
	
	/**
	 * The interstitial path of sharing. shareOrInterstitial only shows the ad, and the share
	 * intent is sent here once the user dismisses it, with the same contents as the direct path.
	 */
	private AdListener interAdLST = new AdListener() {
		@Override
		public void onAdClosed() {
			// filterImageFile is null when external storage is not mounted or the cache directory
			// cannot be created. Then nothing is written and nothing is shared.
			if (filterImageFile != null && filterImageFile.exists()) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				Uri uri = Uri.fromFile(filterImageFile);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				// The file is passed as a file Uri with the image MIME wildcard, and the text is
				// the alarm name followed by the share_text string.
				shareIntent.putExtra(Intent.EXTRA_TEXT, alarmName + " - " + mContext.getResources().getString(R.string.share_text));
				mActivity.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_snap)));
			}
		}
	};
		
	/**
	 * Leaves with the same slide transition that onBackPressed uses.
	 */
	private View.OnClickListener exitLST = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.push_left_in,
		            R.anim.push_right_out);
		}
	};
	
	private View.OnClickListener shareLST = new View.OnClickListener() {
		public void onClick(View v) {
			shareOrInterstitial();
		}
	};
	
	/* ****************************************************************** */
    /* LES EVENEMENTS */
    /* ****************************************************************** */	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order below matters. The screen size must be known before initBitmap starts the
		// first decode. The database gives the premium flag that both ad loaders need. initialize
		// must run before initBitmap, because the task constructor touches filterLoader and
		// doInBackground reads filePath and filterImageFile.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_filter);
		
		getScreenDimension();

        databaseHelper = new DatabaseHelper(mContext);
        
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        
        // RECUPERE LES ACHATS
        mPurchase = databaseHelper.getPurchases();
        
		mAdView = (AdView) findViewById(R.id.applyfilter_adview);
        // The premium flag from the stored purchases is passed along with the banner view and its
        // listener.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());
        
        mInterstitialAd = new InterstitialAd(mContext);
        // The interstitial is created here even when it may never load. shareOrInterstitial checks
        // isLoaded before it uses it.
        Util.loadInterAdvertise(mContext, getResources().getString(R.string.applyfilter_interstitial_ad_unit_id), mInterstitialAd, interAdLST, mPurchase.getPremium());
        
        initialize();
        initBitmap();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // The banner is resumed after the activity and paused before it, in step with the activity
	    // lifecycle.
	    mAdView.resume();
	}
	
	@Override
	protected void onPause() {
		mAdView.pause();
		super.onPause();
	}
	
	@Override
    protected void onDestroy() {
	    super.onDestroy();
	    // The shared JPEG lives only as long as this screen. Deleting it here means a later visit
	    // starts without a stale filtered image.
	    mAdView.destroy();
	    if (filterImageFile != null && filterImageFile.exists()) {
	    	filterImageFile.delete();
	    }
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The transition must be set after the super call has finished the activity, or it is not
		// applied to this exit.
		overridePendingTransition(R.anim.push_left_in,
		            R.anim.push_right_out);
	}
	
	/* ****************************************************************** */
    /* LES METHODES */
    /* ****************************************************************** */	
	private void initialize() {
		// RECUPERE LE CHEMIN DE L'IMAGE 
		Intent mIntent = getIntent();
		// getExtras() returns null if the intent carries no extras, which would throw here.
		filePath = mIntent.getExtras().getString("FilePath");
		alarmName = mIntent.getExtras().getString("name");
		alarmTime = mIntent.getExtras().getString("time");
		alarmDate = mIntent.getExtras().getString("date");
		
		// Only the path is resolved here. The file itself first appears when a task writes to it,
		// so a share before any decode finishes finds no file and does nothing.
		filterImageFile = getOutputMediaFileCache();
		
		filterImage = (ImageView) findViewById(R.id.image_filter);
		filterLoader = (ImageView) findViewById(R.id.imageview_filter_loader);
		scrollView = (HorizontalScrollView) findViewById(R.id.scrollview_filter);
		
		// The thumbnail strip must exist before any tap can start a filter, and its listener
		// relies on baseBitmapSet to ignore taps until initBitmap's decode is done.
		fillScrollView();
		
		buttonExit = (ImageButton) findViewById(R.id.button_exit);
		buttonShare = (ImageButton) findViewById(R.id.button_share);
		
		buttonExit.setOnClickListener(exitLST);
		buttonShare.setOnClickListener(shareLST);
	}
	
	/**
	 * Starts the one decode that can set baseBitmap. It also writes the unfiltered picture to the
	 * cache file, so it can be shared before any overlay is chosen.
	 */
	private void initBitmap() {
		FilterImageTask task = new FilterImageTask(FILTER_NORMAL);
		task.execute();
	}
	
	/**
	 * FilterView is built in code and added as the only child of the HorizontalScrollView.
	 * requestLayout makes the scroll view measure the new content.
	 */
	private void fillScrollView() {
		filterView = new FilterView(mContext);
		scrollView.addView(filterView);
		scrollView.requestLayout();
	}
	
	/**
	 * Uses the default display's full pixel metrics. For a portrait phone of 1080 by 1920 this
	 * gives sampleWidth 1080 and sampleHeight 1920.
	 */
	private void getScreenDimension() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		sampleWidth = displaymetrics.widthPixels;
		sampleHeight = displaymetrics.heightPixels;
	}
	
	/**
	 * While an interstitial is loaded, a tap only shows it, and interAdLST.onAdClosed sends the
	 * share. Without a loaded ad, the file is shared at once if it exists; if it does not, the tap
	 * does nothing.
	 */
	private void shareOrInterstitial() {
    	if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {		
    		mInterstitialAd.show();
		} else if (filterImageFile != null && filterImageFile.exists()) {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("image/*");
			Uri uri = Uri.fromFile(filterImageFile);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.putExtra(Intent.EXTRA_TEXT, alarmName + " - " + mContext.getResources().getString(R.string.share_text));
			mActivity.startActivity(Intent.createChooser(shareIntent, mContext.getResources().getString(R.string.share_snap)));
		}
	}
	
	/**
	 * Returns a handle to IMG_FILTERED.jpg under a "Snap Me Up" folder in the app's external
	 * cache, and creates the folder if needed. It returns null when storage is not mounted or the
	 * folder cannot be created. The file itself is not created here.
	 */
	private File getOutputMediaFileCache(){    
	    File mediaStorageDir = null;
	    // A read-only mount or an absent card returns null.
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            mediaStorageDir = new File(getExternalCacheDir(), "Snap Me Up");
	    } 
	   
	    // Create the storage directory if it does not exist
	    if (mediaStorageDir != null && !mediaStorageDir.exists()) {
	        if (! mediaStorageDir.mkdirs()){
	            return null;
	        }
	    }
	   
	    // Create a media file name
	    File mediaFile = null;
	    if (mediaStorageDir != null) {
	        // A fixed name means each new filter overwrites the previous result, so the share
	        // always sends the last image written.
	        String path = mediaStorageDir.getPath() + File.separator + "IMG_FILTERED.jpg";
	        mediaFile = new File(path);
	    }
	    return mediaFile;
	}
	
	/* ****************************************************************** */
    /* L'ASYNCTASK */
    /* ****************************************************************** */
	private class FilterImageTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * The filter to produce, one of the FILTERS values. It is fixed at construction and read
		 * only in doInBackground.
		 */
		int filterType;
		/**
		 * Must be built on the main thread, because it shows and animates the loader view right
		 * away. Each tap builds a new task, since an AsyncTask can be executed only once.
		 */
		public FilterImageTask(int filter) {
			filterType = filter;
			displayFilterImageLoader();
		}
		/**
		 * Runs on a worker thread. For FILTER_NORMAL it decodes filePath again at screen-size
		 * sampling. Every other type copies baseBitmap and draws on the copy. The result is
		 * written to the cache file before it is returned, so the file always matches the last
		 * preview produced.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;
			switch (filterType) {
				case FILTER_NORMAL:
					bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(filePath, sampleWidth, sampleHeight);
					break;
				case FILTER_1:
					bitmap = decodeFilter1();
					break;
				case FILTER_2:
					bitmap = decodeFilter2();
					break;
				case FILTER_3:
					bitmap = decodeFilter3();
					break;
				case FILTER_4:
					bitmap = decodeFilter4();
					break;
				case FILTER_5:
					bitmap = decodeFilter5();
					break;
				case FILTER_6:
					bitmap = decodeFilter6();
					break;
				case FILTER_7:
					bitmap = decodeFilter7();
					break;
				case FILTER_8:
					bitmap = decodeFilter8();
					break;
				case FILTER_9:
					bitmap = decodeFilter9();
					break;
				case FILTER_10:
					bitmap = decodeFilter10();
					break;
				case FILTER_11:
					bitmap = decodeFilter11();
					break;
				default:
					// Unknown filter types fall back to a plain decode, just like FILTER_NORMAL.
					bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(filePath, sampleWidth, sampleHeight);
					break;
			}
			
			// A null decode leaves the previous file and the preview untouched; without a cache file
			// the preview is still shown.
			if(bitmap != null && filterImageFile != null) {
			    try 
			    {
			        // The stream replaces the whole file each time. If the write fails, the
			        // IOException is swallowed and the bitmap is still returned and shown, so the
			        // preview and the shared file can then differ.
			        FileOutputStream fos = new FileOutputStream(filterImageFile);
			        
			        // JPEG at quality 100. Transparency in the ARGB_8888 copies is not kept by
			        // this format.
			        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			        fos.flush();
			        fos.close();
			    }
			    catch (IOException ioE){}
			}
			
			return bitmap;
		}
		
	    // Once complete, set the bitmap unless the task was cancelled.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The loader is hidden whatever the outcome, so a null decode still clears the spinner
			// and keeps the previous preview.
			hideFilterImageLoader();
			if (isCancelled()) {
				bitmap = null;
			}
			
			if (bitmap != null) {
				// Only the first successful result becomes baseBitmap, which is always the
				// FILTER_NORMAL decode from initBitmap because taps are ignored until then. A
				// later tap on thumbnail 0 decodes the file again but leaves baseBitmap as it was.
				if (!baseBitmapSet) {
					baseBitmap = bitmap;
					baseBitmapSet = true;
				}
				filterImage.setImageBitmap(bitmap);
			}
		}
		
		/**
		 * Shows the rotate_self animation on the loader view. It is started from the task
		 * constructor, on the main thread.
		 */
		private void displayFilterImageLoader() {
			filterLoader.setVisibility(View.VISIBLE);

			Animation mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_self);
			filterLoader.startAnimation(mAnimation);
	    }
		
		/**
		 * clearAnimation stops the rotation. Setting GONE alone would leave the animation attached
		 * to the view.
		 */
		private void hideFilterImageLoader() {
			filterLoader.setVisibility(View.GONE);
			filterLoader.clearAnimation();
	    }
		
		/******************************/
		/* THE FILTERS 		  */
		/******************************/
		private Bitmap decodeFilter1() {
			// Covers the whole picture with noir_20, then draws the time over the name as one
			// block centred on the picture. For a 1080 by 1920 bitmap the margin is 192 (a tenth
			// of the longer side), the text column is 888 wide starting at x 96, the time is 320
			// px and the name 192 px.
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	// A tenth of the longer side keeps the margin in the same proportion in portrait
	        	// and landscape. The same rule appears in most filters below.
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        // The whole margin comes off the width, and half of it is used as the left offset
	        // (textMarginX), so the centred text column has equal gaps of half a margin on each
	        // side.
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.noir_20));
	    	    	    	
	    	TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	timePaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 6.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 6.);
	        }
	    	// The value is used directly as the text size in pixels, here a sixth of the longer
	    	// side: 320 for a 1920 px side.
	    	timePaint.setTextSize(timeTextSizeDP);
	    	timePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	// Spacing multiplier 1, extra spacing 0 and no font padding: the layout height is just
	    	// the wrapped lines, and the vertical positions below are computed from that height.
	    	// Text longer than the column wraps onto more lines and moves the block.
	    	StaticLayout timeStaticLayout = new StaticLayout(
	    			alarmTime, timePaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	namePaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int nameTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	nameTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	nameTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	namePaint.setTextSize(nameTextSizeDP);
	    	namePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout nameStaticLayout = new StaticLayout(
	    			alarmName, namePaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	int totalTextHeight = timeStaticLayout.getHeight() + nameStaticLayout.getHeight();
	    	// Centres the combined block vertically. With layout heights 400 and 240 on a 1920 px
	    	// picture, the time starts at y 640 and the name at 1040. If the block is taller than
	    	// the picture, the value goes negative and the text is clipped at the top.
	    	int timeMarginY = (int) ((bitmapHeight - totalTextHeight) / 2.);
	    	int nameMarginY = timeMarginY + timeStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	// The tint is drawn first so the text sits on top of it. Each layout draws from the
	    	// origin, which is why the canvas is translated first.
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	// save and restore undo each translate, so every block below is placed from the
	    	// bitmap's origin and not from the last offset.
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, timeMarginY);
		    timeStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, nameMarginY);
		    nameStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Tints the picture with noir_20 and draws left-aligned text: the date near the top, then
		 * the time stacked directly on the name at the bottom. On a 1080 by 1920 bitmap the sizes
		 * are 192 px for the time, 128 for the name and 106 for the date.
		 */
		private Bitmap decodeFilter2() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.noir_20));
	    	    	    	
	    	// TIME
	    	TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	timePaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	timePaint.setTextSize(timeTextSizeDP);
	    	timePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout timeStaticLayout = new StaticLayout(
	    			alarmTime, timePaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	    	// NAME
	    	TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	namePaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int nameTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	nameTextSizeDP = (int) (bitmapWidth / 15.);
	        } else {
	        	nameTextSizeDP = (int) (bitmapHeight / 15.);
	        }
	    	namePaint.setTextSize(nameTextSizeDP);
	    	namePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout nameStaticLayout = new StaticLayout(
	    			alarmName, namePaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	    	// DATE
	    	TextPaint datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	datePaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int dateTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	dateTextSizeDP = (int) (bitmapWidth / 18.);
	        } else {
	        	dateTextSizeDP = (int) (bitmapHeight / 18.);
	        }
	    	datePaint.setTextSize(dateTextSizeDP);
	    	datePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout dateStaticLayout = new StaticLayout(
	    			alarmDate, datePaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	    	// Half a margin serves as the gap at both ends. With margin 192 the date starts at y
	    	// 96, the name ends 96 px above the bottom edge, and the time ends where the name
	    	// starts.
	    	int dateMarginY = (int) (bitmapMargin / 2.);
	    	int nameMarginY = bitmapHeight - dateMarginY - nameStaticLayout.getHeight();
	    	int timeMarginY = nameMarginY - timeStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, timeMarginY);
		    timeStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, nameMarginY);
		    nameStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, dateMarginY);
		    dateStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Draws the fixed words I, WOKE, UP LIKE and THIS, each centred on its own line and
		 * stacked as one block in the middle of the picture, over a white_20 tint.
		 */
		private Bitmap decodeFilter3() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	    	
	    	// BIG TEXT
	    	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	textPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	textPaint.setTextSize(timeTextSizeDP);
	    	textPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	
	    	// All four layouts share one TextPaint, which is safe because none of them changes it
	    	// after creation. Their heights are added to centre the stack.
	    	StaticLayout iStaticLayout = new StaticLayout(
	    			"I", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	StaticLayout wokeStaticLayout = new StaticLayout(
	    			"WOKE", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	StaticLayout uplikeStaticLayout = new StaticLayout(
	    			"UP LIKE", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	StaticLayout thisStaticLayout = new StaticLayout(
	    			"THIS", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// For four lines of 200 px on a 1920 px picture the total is 800, so the block starts
	    	// at y 560 and each line starts where the one before ends.
	    	int totalTextHeight = iStaticLayout.getHeight() + wokeStaticLayout.getHeight() + uplikeStaticLayout.getHeight() + thisStaticLayout.getHeight();
	    	int iMarginY = (int) ((bitmapHeight - totalTextHeight) / 2.);
	    	int wokeMarginY = iMarginY + iStaticLayout.getHeight();
	    	int uplikeMarginY = wokeMarginY + wokeStaticLayout.getHeight();
	    	int thisMarginY = uplikeMarginY + uplikeStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, iMarginY);
		    iStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, wokeMarginY);
		    wokeStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, uplikeMarginY);
		    uplikeStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, thisMarginY);
		    thisStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Two centred lines over a white_20 tint: "I WOKE UP" along the top edge and "LIKE THIS"
		 * along the bottom, each half a margin from its edge.
		 */
		private Bitmap decodeFilter4() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	    	
	    	// BIG TEXT
	    	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	textPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	textPaint.setTextSize(timeTextSizeDP);
	    	textPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	
	    	StaticLayout iStaticLayout = new StaticLayout(
	    			"I WOKE UP", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	StaticLayout thisStaticLayout = new StaticLayout(
	    			"LIKE THIS", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// With margin 192 the top line starts at y 96. The bottom line is placed so it ends 96
	    	// px above the bottom edge, whatever its wrapped height.
	    	int iMarginY = (int) (bitmapMargin / 2.);
	    	int thisMarginY = bitmapHeight - iMarginY - thisStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, iMarginY);
		    iStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, thisMarginY);
		    thisStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * A single centred "#FLAWLESS" line over a white_20 tint, ending half a margin above the
		 * bottom edge.
		 */
		private Bitmap decodeFilter5() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	    	
	    	// TEXT
	    	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	textPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	textPaint.setTextSize(timeTextSizeDP);
	    	textPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	
	    	StaticLayout flawlessStaticLayout = new StaticLayout(
	    			"#FLAWLESS", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// Only the bottom edge is anchored. On a 1920 px picture with a 150 px layout and
	    	// margin 192, the text starts at 1920 - 96 - 150 = 1674.
	    	int flawlessMarginY = bitmapHeight - ((int) (bitmapMargin / 2.)) - flawlessStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, flawlessMarginY);
		    flawlessStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Frames the picture in the background colour, with thin top, left and right bands and a
		 * deeper bottom band. The time is printed at the bottom right and the name at the bottom
		 * left, both in the primary colour, over a white_20 tint. It uses a fifteenth of the
		 * longer side as the margin, not a tenth.
		 */
		private Bitmap decodeFilter6() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 15.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 15.);
	        }
	        
	    	// On a 1920 px portrait picture the margin is 128, so the side and top bands are 64
	    	// px; the time is 128 px and the name 96 px.
	    	int bitmapMarginHalf = (int) (bitmapMargin / 2.);
	    	    	    	    	    	    	    	
	    	// TIME
	    	TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	timePaint.setColor(mContext.getResources().getColor(R.color.primary));
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 15.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 15.);
	        }
	    	timePaint.setTextSize(timeTextSizeDP);
	    	timePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	// The time layout is exactly as wide as its text on one line, so its width can be used
	    	// to put it flush with the right band and to give the rest of the row to the name.
	    	StaticLayout timeStaticLayout = new StaticLayout(
	    			alarmTime, timePaint, (int) Layout.getDesiredWidth(alarmTime, timePaint),
	    			Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
	    	
	    	// NAME
	    	TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	namePaint.setColor(mContext.getResources().getColor(R.color.primary));
	    	int nameTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	nameTextSizeDP = (int) (bitmapWidth / 20.);
	        } else {
	        	nameTextSizeDP = (int) (bitmapHeight / 20.);
	        }
	    	namePaint.setTextSize(nameTextSizeDP);
	    	namePaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	
	    	// The name gets whatever is left of the row after the right band and the time. Its
	    	// left band is not subtracted, so long names can run under the time. A very wide time
	    	// leaves zero or less, which StaticLayout does not accept.
	    	int nameLayoutWidth = bitmapWidth - bitmapMarginHalf - timeStaticLayout.getWidth();
	    	StaticLayout nameStaticLayout = new StaticLayout(
	    			alarmName, namePaint, nameLayoutWidth,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.background));
	    	Rect whiteRectTop = new Rect(0, 0, bitmapWidth, bitmapMarginHalf);
	    	Rect whiteRectLeft = new Rect(0, 0, bitmapMarginHalf, bitmapHeight);
	    	Rect whiteRectRight = new Rect(bitmapWidth - bitmapMarginHalf, 0, bitmapWidth, bitmapHeight);
	    	// The bottom band begins a full margin plus one time line above the bottom edge. That
	    	// is deep enough to hold the time with half a margin free above and below it.
	    	Rect whiteRectBottom = new Rect(0, bitmapHeight - bitmapMargin - timeStaticLayout.getHeight(), bitmapWidth, bitmapHeight);
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint whiterRectanglePaint = new Paint();
	        whiterRectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
    	
	        int timeMarginY = bitmapHeight - timeStaticLayout.getHeight() - bitmapMarginHalf;
	    	int nameMarginY = bitmapHeight - nameStaticLayout.getHeight() - bitmapMarginHalf;
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	// The tint covers everything first, and the opaque bands are then painted over it, so
	    	// the frame itself is not tinted.
	    	mCanvas.drawRect(darkRect, whiterRectanglePaint);
	    	
	    	mCanvas.drawRect(whiteRectTop, rectanglePaint);
	    	mCanvas.drawRect(whiteRectLeft, rectanglePaint);
	    	mCanvas.drawRect(whiteRectRight, rectanglePaint);
	    	mCanvas.drawRect(whiteRectBottom, rectanglePaint);
    	
	    	mCanvas.save();
		    // x is the right edge minus the band and the time's own width. y leaves half a margin
		    // under the time, and the name uses the same rule, so both rest on the same baseline
		    // band.
		    mCanvas.translate(bitmapWidth - bitmapMarginHalf - timeStaticLayout.getWidth(), timeMarginY);
		    timeStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(bitmapMarginHalf, nameMarginY);
		    nameStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Draws "HANGOVER" centred on the picture, on a noir_transparent strip that spans the full
		 * width and reaches half a margin above and below the text; the rest of the picture has no
		 * tint.
		 */
		private Bitmap decodeFilter7() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	    	    	    	    	    	    	
	    	// HANGOVER
	    	TextPaint hangPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	hangPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int hangTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	hangTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	hangTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	hangPaint.setTextSize(hangTextSizeDP);
	    	hangPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout hangStaticLayout = new StaticLayout(
	    			"HANGOVER", hangPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	int totalTextHeight = hangStaticLayout.getHeight();
	    	int hangMarginY = (int) ((bitmapHeight - totalTextHeight) / 2.);
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	// The horizontal offset also serves as the strip's padding. With margin 192 and a 200
	    	// px line centred at y 860, the strip runs from 764 to 1156.
	    	Rect darkRect = new Rect(0, hangMarginY - textMarginX, bitmapWidth, hangMarginY + textMarginX + hangStaticLayout.getHeight());
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.noir_transparent));
	    	    	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, hangMarginY);
		    hangStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * Over a white_20 tint, "MONDAY" and "AGAIN" are stacked at the bottom, with coffee icons
		 * on both sides. The icons are the same drawable, and the left one is mirrored.
		 */
		private Bitmap decodeFilter8() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	// MONDAY
	    	TextPaint mondayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	mondayPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int mondayTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	mondayTextSizeDP = (int) (bitmapWidth / 15.);
	        } else {
	        	mondayTextSizeDP = (int) (bitmapHeight / 15.);
	        }
	    	mondayPaint.setTextSize(mondayTextSizeDP);
	    	mondayPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout mondayStaticLayout = new StaticLayout(
	    			"MONDAY", mondayPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// AGAIN
	    	TextPaint againPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	againPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int againTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	againTextSizeDP = (int) (bitmapWidth / 15.);
	        } else {
	        	againTextSizeDP = (int) (bitmapHeight / 15.);
	        }
	    	againPaint.setTextSize(againTextSizeDP);
	    	againPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout againStaticLayout = new StaticLayout(
	    			"AGAIN", againPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	
	        Bitmap bigCoffeeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.label_coffee);
	        int coffeeSize;
	        if (bitmapWidth > bitmapHeight) {
	        	coffeeSize = (int) (bitmapWidth / 8.);
	        } else {
	        	coffeeSize = (int) (bitmapHeight / 8.);
	        }
	        
	        // The icon is scaled to a square an eighth of the longer side, 240 px for a 1920 px
	        // picture, whatever the drawable's own shape.
	        Bitmap coffeeIcon = Bitmap.createScaledBitmap(bigCoffeeIcon, coffeeSize, coffeeSize, true);
	        
	        Matrix m = new Matrix();
			m.setScale(-1f, 1f);
			// Scale -1 on x mirrors the icon horizontally. Passing the width as the height relies
			// on the icon being square after the scaling above.
			Bitmap leftCoffeeIcon = Bitmap.createBitmap(coffeeIcon, 0, 0, coffeeIcon.getWidth(), coffeeIcon.getWidth(), m, true);
			
			int againMarginY = bitmapHeight - ((int) (bitmapMargin / 2.)) - againStaticLayout.getHeight();
	    	int mondayMarginY = againMarginY - mondayStaticLayout.getHeight();
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	int bottomTotalHeight = mondayStaticLayout.getHeight() + againStaticLayout.getHeight() + bitmapMargin;
	    	// Centres the icon vertically in a bottom band tall enough for both lines plus one
	    	// margin. With 150 px lines, margin 192 and a 240 px icon, the band is 492 tall and
	    	// the icon starts at 1920 - 492 + 126 = 1554.
	    	int iconMarginY = bitmapHeight - bottomTotalHeight + ((int) ((bottomTotalHeight - coffeeIcon.getHeight()) / 2.));
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	// The null paint draws the icons without extra effects. Each icon sits half a margin
	    	// in from its side edge, and the text is centred between them.
	    	mCanvas.drawBitmap(leftCoffeeIcon, textMarginX, iconMarginY, null);
	    	mCanvas.drawBitmap(coffeeIcon, bitmapWidth - textMarginX - coffeeIcon.getWidth(), iconMarginY, null);
	   	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, mondayMarginY);
		    mondayStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, againMarginY);
		    againStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * A sun icon a sixth of the longer side wide, with "Good" and "Morning" below it. The
		 * three items are centred as one block, both vertically and for the icon horizontally,
		 * over a white_20 tint.
		 */
		private Bitmap decodeFilter9() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        int bitmapWidthMargined = bitmapWidth - bitmapMargin;
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	
	        Bitmap bigSunIcon = BitmapFactory.decodeResource(getResources(), R.drawable.label_sun);
	        int sunSize;
	        if (bitmapWidth > bitmapHeight) {
	        	sunSize = (int) (bitmapWidth / 6.);
	        } else {
	        	sunSize = (int) (bitmapHeight / 6.);
	        }
	        
	        Bitmap sunIcon = Bitmap.createScaledBitmap(bigSunIcon, sunSize, sunSize, true);
	        
	    	// GOOD
	    	TextPaint goodPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	goodPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int goodTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	goodTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	goodTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	goodPaint.setTextSize(goodTextSizeDP);
	    	goodPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout goodStaticLayout = new StaticLayout(
	    			"Good", goodPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// MORNING
	    	TextPaint morningPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	morningPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	int morningTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	morningTextSizeDP = (int) (bitmapWidth / 10.);
	        } else {
	        	morningTextSizeDP = (int) (bitmapHeight / 10.);
	        }
	    	morningPaint.setTextSize(morningTextSizeDP);
	    	morningPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	StaticLayout morningStaticLayout = new StaticLayout(
	    			"Morning", morningPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_CENTER, 1, 0, false);
	    	
	    	// The icon height counts toward the block height. With a 320 px sun and two 200 px
	    	// lines on a 1920 px picture, the block is 720 tall and starts at y 600.
	    	int totalTextHeight = goodStaticLayout.getHeight() + morningStaticLayout.getHeight() + sunIcon.getHeight();
	    	int sunMarginY = (int) ((bitmapHeight - totalTextHeight) / 2.);
	        int goodMarginY = sunMarginY + sunIcon.getHeight();
	    	int morningMarginY = goodMarginY + goodStaticLayout.getHeight();
	    	
	    	// The sun is centred using the full width, while the text uses the same column with a
	    	// half-margin inset as the other filters, so both end up centred.
	    	int sunMarginX = (int) ((bitmapWidth - sunIcon.getWidth()) / 2.);
	    	
	    	int textMarginX = (int) (bitmapMargin / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.drawBitmap(sunIcon, sunMarginX, sunMarginY, null);
	   	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, goodMarginY);
		    goodStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, morningMarginY);
		    morningStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
		
		/**
		 * A single coffee icon a quarter of the longer side, centred on a noir_transparent disc.
		 * No text is drawn, and the rest of the picture is left untinted.
		 */
		private Bitmap decodeFilter10() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	    	
	        Paint circlePaint = new Paint();
	        circlePaint.setColor(mContext.getResources().getColor(R.color.noir_transparent));
	    	    	
	        Bitmap bigCoffeeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.label_coffee);
	        int coffeeSize;
	        if (bitmapWidth > bitmapHeight) {
	        	coffeeSize = (int) (bitmapWidth / 4.);
	        } else {
	        	coffeeSize = (int) (bitmapHeight / 4.);
	        }
	        
	        Bitmap coffeeIcon = Bitmap.createScaledBitmap(bigCoffeeIcon, coffeeSize, coffeeSize, true);
	        
	        int coffeeMarginY = (int) ((bitmapHeight - coffeeIcon.getHeight()) / 2.);
	        int coffeeMarginX = (int) ((bitmapWidth - coffeeIcon.getWidth()) / 2.);
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	// The radius is the icon's width less half a margin. For a 1920 px portrait side that
	    	// gives 480 - 96 = 384, so the disc reaches past the 240 px half-width of the icon on
	    	// every side.
	    	mCanvas.drawCircle((int) (bitmapWidth / 2.), (int) (bitmapHeight / 2.), coffeeIcon.getWidth() -  (int) (bitmapMargin / 2.), circlePaint);
	    	mCanvas.drawBitmap(coffeeIcon, coffeeMarginX, coffeeMarginY, null);
	    	return workBitmap;
		}
		
		/**
		 * Three large Z letters, alternately at the left, right and left of a narrow column, so
		 * they zigzag down the middle of the picture over a white_20 tint.
		 */
		private Bitmap decodeFilter11() {
			Bitmap workBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
			int bitmapWidth = workBitmap.getWidth();
	        int bitmapHeight = workBitmap.getHeight();
	        
	        int bitmapMargin;
	        if (bitmapWidth > bitmapHeight) {
	        	bitmapMargin = (int) (bitmapWidth / 10.);
	        } else {
	        	bitmapMargin = (int) (bitmapHeight / 10.);
	        }
	        
	        // Four margins come off the width. For 1080 by 1920 this leaves 1080 - 768 = 312 px.
	        // It stays positive only while the height is under two and a half times the width; in
	        // landscape it is always 60% of the width.
	        int bitmapWidthMargined = bitmapWidth - (bitmapMargin * 4);
	    	
	    	Rect darkRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
	        Paint rectanglePaint = new Paint();
	        rectanglePaint.setColor(mContext.getResources().getColor(R.color.white_20));
	    	    	    	
	    	// BIG TEXT
	    	TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	    	textPaint.setColor(mContext.getResources().getColor(R.color.text_white));
	    	
	    	int timeTextSizeDP;
	        if (bitmapWidth > bitmapHeight) {
	        	timeTextSizeDP = (int) (bitmapWidth / 6.);
	        } else {
	        	timeTextSizeDP = (int) (bitmapHeight / 6.);
	        }
	    	textPaint.setTextSize(timeTextSizeDP);
	    	textPaint.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/LeckerliOne.otf"));
	    	
	    	StaticLayout zStaticLayout = new StaticLayout(
	    			"Z", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	    	// The same letter laid out with the opposite alignment lands at the right end of the
	    	// column. That gives the left, right, left pattern within the same 312 px column.
	    	StaticLayout zzStaticLayout = new StaticLayout(
	    			"Z", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_OPPOSITE, 1, 0, false);
	    	
	    	StaticLayout zzzStaticLayout = new StaticLayout(
	    			"Z", textPaint, bitmapWidthMargined,
	    			Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
	    	
	    	int totalTextHeight = zStaticLayout.getHeight() + zzStaticLayout.getHeight() + zzzStaticLayout.getHeight();
	    	int zMarginY = (int) ((bitmapHeight - totalTextHeight) / 2.);
	    	int zzMarginY = zMarginY + zStaticLayout.getHeight();
	    	int zzzMarginY = zzMarginY + zzStaticLayout.getHeight();
	    	
	    	// Two margins to the left, so the column is centred: with margin 192 it spans x 384 to
	    	// 696.
	    	int textMarginX = bitmapMargin * 2;
	    	
	    	Canvas mCanvas = new Canvas(workBitmap);
	    	mCanvas.drawRect(darkRect, rectanglePaint);
	    	
	    	mCanvas.save();
		    mCanvas.translate(textMarginX, zMarginY);
		    zStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, zzMarginY);
		    zzStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
		    mCanvas.save();
		    mCanvas.translate(textMarginX, zzzMarginY);
		    zzzStaticLayout.draw(mCanvas);
		    mCanvas.restore();
		    
	    	return workBitmap;
		}
	}

	
	/* ****************************************************************** */
    /* LA CLASS FILTERVIEW */
    /* ****************************************************************** */
	private class FilterView extends LinearLayout {

		// LES MEMBRES
		private ImageView filter0, filter1, filter2, filter3, filter4, filter5, filter6, filter7, filter8, filter9, filter10, filter11;
		/**
		 * Shadows the activity's mContext, although both refer to the same activity here, since
		 * fillScrollView passes it.
		 */
		private Context mContext;
		/**
		 * The thumbnail now highlighted and applied. It starts at 0 because the first decode shows
		 * the unfiltered picture, which also makes a first tap on thumbnail 0 do nothing.
		 */
		private int previousPosition = 0;
		/**
		 * Indexed by strip position, in the same order as FILTERS, so a position from
		 * getPositionFromView addresses both.
		 */
		private ImageView filters[] = new ImageView[12];
		
	    private OnClickListener filterLST = new OnClickListener() {
	    	public void onClick(View v) {
	    		int filterPosition = getPositionFromView(v);
	        	// A tap on the current thumbnail is ignored, and so is any tap before baseBitmap
	        	// exists, since every overlay copies it.
	        	if (filterPosition != previousPosition && baseBitmapSet) {
	        		// The highlight must move before previousPosition is updated, because
	        		// brightFilterAtPosition reads the old value to clear it.
	        		brightFilterAtPosition(filterPosition);
	        		// A new task is needed for each tap. Its constructor shows the loader at once,
	        		// and the preview changes when the task finishes.
	        		FilterImageTask task = new FilterImageTask(FILTERS[filterPosition]);
	        		task.execute();
	        		// Set as soon as the task starts, not when it ends, so a quick second tap
	        		// compares against the newly chosen filter.
	        		previousPosition = filterPosition;
	        	}
	    	}
	    };
	    
		/* ****************************************************************** */
	    /* LES CONSTRUCTEURS */
	    /* ****************************************************************** */
	    public FilterView(Context context) {

	        // Only this form is used here, from fillScrollView. The other two constructors run the
	        // same setup.
	        super(context);
	        initialize(context);
	    }

	    public FilterView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initialize(context);
	    }

	    public FilterView(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        initialize(context);
	    }
	    
	    /* ****************************************************************** */
	    /* LES METHODES */
	    /* ****************************************************************** */
	    private void initialize(Context context) {
	        mContext = context;
	        LayoutInflater mInflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                // Inflating with this as the parent attaches the layout's views to this
	                // LinearLayout. That is why the findViewById calls below, on this view, can
	                // find them.
	                mInflater.inflate(
	                R.layout.compound_filter_view,
	                this);
	        
	        filter0 = (ImageView) findViewById(R.id.filter_view_0);
	        filter1 = (ImageView) findViewById(R.id.filter_view_1);
	        filter2 = (ImageView) findViewById(R.id.filter_view_2);
	        filter3 = (ImageView) findViewById(R.id.filter_view_3);
	        filter4 = (ImageView) findViewById(R.id.filter_view_4);
	        filter5 = (ImageView) findViewById(R.id.filter_view_5);
	        filter6 = (ImageView) findViewById(R.id.filter_view_6);
	        filter7 = (ImageView) findViewById(R.id.filter_view_7);
	        filter8 = (ImageView) findViewById(R.id.filter_view_8);
	        filter9 = (ImageView) findViewById(R.id.filter_view_9);
	        filter10 = (ImageView) findViewById(R.id.filter_view_10);
	        filter11 = (ImageView) findViewById(R.id.filter_view_11);

	        // The array repeats the twelve fields so that highlighting can be done by index
	        // instead of with another switch.
	        filters[0] = filter0;
	        filters[1] = filter1;
	        filters[2] = filter2;
	        filters[3] = filter3;
	        filters[4] = filter4;
	        filters[5] = filter5;
	        filters[6] = filter6;
	        filters[7] = filter7;
	        filters[8] = filter8;
	        filters[9] = filter9;
	        filters[10] = filter10;
	        filters[11] = filter11;
	        
	        // One shared listener serves all twelve thumbnails, and it tells them apart by view
	        // id.
	        filter0.setOnClickListener(filterLST);
	        filter1.setOnClickListener(filterLST);
	        filter2.setOnClickListener(filterLST);
	        filter3.setOnClickListener(filterLST);
	        filter4.setOnClickListener(filterLST);
	        filter5.setOnClickListener(filterLST);
	        filter6.setOnClickListener(filterLST);
	        filter7.setOnClickListener(filterLST);
	        filter8.setOnClickListener(filterLST);
	        filter9.setOnClickListener(filterLST);
	        filter10.setOnClickListener(filterLST);
	        filter11.setOnClickListener(filterLST);
	        
	        // Only marks the view as saving its state. No state of its own is saved or restored
	        // here, and previousPosition is not part of it.
	        setSaveEnabled(true);
	    }
	    
	    private int getPositionFromView(View v) {
	    	// Maps a thumbnail's view id to its position in the strip. An id not listed falls
	    	// through to 0, the unfiltered picture.
	    	int position = 0;
	    	switch (v.getId()) {
		    	case R.id.filter_view_0:
		    		position = 0;
		    		break;
		    	case R.id.filter_view_1:
		    		position = 1;
		    		break;
		    	case R.id.filter_view_2:
		    		position = 2;
		    		break;
		    	case R.id.filter_view_3:
		    		position = 3;
		    		break;
		    	case R.id.filter_view_4:
		    		position = 4;
		    		break;
		    	case R.id.filter_view_5:
		    		position = 5;
		    		break;
		    	case R.id.filter_view_6:
		    		position = 6;
		    		break;
		    	case R.id.filter_view_7:
		    		position = 7;
		    		break;
		    	case R.id.filter_view_8:
		    		position = 8;
		    		break;
		    	case R.id.filter_view_9:
		    		position = 9;
		    		break;
		    	case R.id.filter_view_10:
		    		position = 10;
		    		break;
		    	case R.id.filter_view_11:
		    		position = 11;
		    		break;
	    	}
	        return position;
	    }
	    
	    /**
	     * Gives the tapped thumbnail the noirground background and turns the previous one
	     * transparent. The caller must not pass previousPosition, because the reset runs second
	     * and would clear the highlight it just set.
	     */
	    public void brightFilterAtPosition(int position) {
	    	// BRIGHT FILTER ON CLICK
	    	filters[position].setBackgroundColor(mContext.getResources().getColor(R.color.noirground));
        	// invalidate asks for a redraw of each changed thumbnail.
        	filters[position].invalidate();
        	// RESET THE PREVIOUS FILTER
        	filters[previousPosition].setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
        	filters[previousPosition].invalidate();
	    }
	}
}
