/*
 * Shows the files in the public Pictures/Snap Me Up folder as a three-column grid under a
 * collapsing toolbar, and uses one randomly picked file as the toolbar's header image. onCreate
 * loads settings and purchase state, starts the banner ad, builds the views and then checks
 * write-storage permission. Only when that permission is granted, either at once or later in
 * onRequestPermissionsResult, does initAdapter scan the folder, attach the adapter and start
 * HeaderImageTask. Each later resume rescans the folder through refreshGrid and picks a new
 * header. listSnap is the list the activity shares with the adapter.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.snapmeup.adapter.SnapRecyclerviewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class MySleepySnap extends AppCompatActivity {
    private Activity mActivity = this;
    private Context mContext = this;

    private DatabaseHelper databaseHelper;
    private SettingData mSetting;
    private PurchaseData mPurchase;
    private AdView mAdView;

    private ViewGroup bigLayout;
    private Toolbar mToolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private RecyclerView mSnapRecyclerView;
    private LinearLayout layoutNoSnaps;
    private View toolbarScrim;
    private ImageView toolbarImage;
    /**
     * Starts true so that the first onResume, which comes straight after onCreate, skips the
     * rescan; every later resume refreshes.
     */
    private boolean isFirstRun = true;

    private File snapFolder;
    /**
     * Set only by initAlbum and sorted newest first. HeaderImageTask picks from it, so later
     * header reloads draw from the files listed at that time, not from the list refreshGrid reads.
     */
    private File[] arraySnap;
    /**
     * Starts empty so that handleLayoutNoSnapVisibility works before any scan. initAlbum and
     * refreshGrid replace it with a new list object instead of changing it in place.
     */
    private List<File> listSnap = new ArrayList<>();
    private SnapRecyclerviewAdapter snapAdapter;

    /**
     * Becomes true only after storage permission is granted and initAdapter has run; onResume
     * checks it before starting another HeaderImageTask.
     */
    private boolean canReloadHeader = false;


    /**
     * Runs only when a banner actually loads. It then gives the grid and the empty-state layout a
     * bottom margin of Util.getAdMarginBottom, so until an ad loads they keep their layout
     * margins.
     */
    private AdListener adLST = new AdListener(){
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            Util.setMargins(mContext, mSnapRecyclerView, -6, 0, -6, Util.getAdMarginBottom(mContext));
            Util.setMargins(mContext, layoutNoSnaps, 32, -120, 32, Util.getAdMarginBottom(mContext));
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sleepy_snap);
        databaseHelper = new DatabaseHelper(mContext);
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();


        mAdView = (AdView) findViewById(R.id.mysleepysnap_adview);
        Util.loadAdvertise(mContext, mAdView,adLST,mPurchase.getPremium()) ;

        // initialize has to run first, because checkStorageAvailability may call initAdapter
        // straight away, which needs mSnapRecyclerView and layoutNoSnaps, and the permission
        // request needs bigLayout.
        initialize();
        checkStorageAvailability();

    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
        // snapAdapter stays null until storage permission is granted, so no rescan happens before
        // then.
        if (!isFirstRun && snapAdapter != null) {
            //resume normal
            refreshGrid();
            if (canReloadHeader) {
                //reload background image header
                HeaderImageTask headerImageTask = new HeaderImageTask(arraySnap);
                headerImageTask.execute();
            }

        } else {
            // The first resume follows onCreate, which has already scanned the folder or asked for
            // permission, so this resume only clears the flag.
            isFirstRun = false;
        }
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_sleepy_snap, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that these animations replace the default exit transition of the
        // finishing activity; the toolbar's back arrow does the same.
        overridePendingTransition(R.anim.push_still, R.anim.push_left_out);
    }

    private void initialize() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_my_sleepy_snap);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(mToolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_still, R.anim.push_left_out);
            }
        });

        // Starts with the solid status bar colour; HeaderImageTask switches it to transparent only
        // when it decodes a header bitmap.
        setStatusBarColor(false);

        toolbarScrim = findViewById(R.id.toolbar_scrim);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_my_sleepy_snap);
        collapsingToolbar.setTitle("   " + mContext.getResources().getString(R.string.activity_my_sleepy_snap));
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf"));
        collapsingToolbar.setStatusBarScrimColor(mContext.getResources().getColor(R.color.primary_darker));

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        layoutNoSnaps = (LinearLayout) findViewById(R.id.no_snap);
        mSnapRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_snaps);
        // Three columns; SpacesItemDecoration adds 1dp to the left and right of each cell, so
        // neighbouring cells sit 2dp apart.
        GridLayoutManager gridLayout = new GridLayoutManager(mContext, 3);

        mSnapRecyclerView.addItemDecoration(new SpacesItemDecoration(Util.convertDPtoPX(mContext, 1)));
        mSnapRecyclerView.setLayoutManager(gridLayout);

        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip
        // measuring itself again on updates.
        mSnapRecyclerView.setHasFixedSize(true);


    }


    private void initAdapter() {
        // Must run before the adapter is built, because initAlbum replaces listSnap with a new
        // list and the adapter has to receive that list.
        initAlbum();
        snapAdapter = new SnapRecyclerviewAdapter(mActivity, layoutNoSnaps, listSnap);
        mSnapRecyclerView.setAdapter(snapAdapter);

        HeaderImageTask headerImageTask = new HeaderImageTask(arraySnap);
        headerImageTask.execute();

        // If the storage is not mounted or listing fails, listSnap stays empty and the no-snap
        // layout shows.
        handleLayoutNoSnapVisibility();
    }

    private void initAlbum() {
        // When storage is not mounted nothing is assigned: listSnap keeps its current list and
        // arraySnap stays null, which HeaderImageTask treats as having no header.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            snapFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
            // mkdirs creates the folder when it is missing; its result is ignored, and the
            // isDirectory check below decides whether listing goes ahead.
            snapFolder.mkdirs();


            if (snapFolder.isDirectory()) {
                // listFiles returns null on an I/O error, which leaves listSnap unchanged.
                arraySnap = snapFolder.listFiles();
                if (arraySnap != null) {
                    Arrays.sort(arraySnap, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            // Sorts by modification time, newest first. For example, with f1 at
                            // 100 and f2 at 200, Long(200).compareTo(100) is positive, so f1 sorts
                            // after f2.
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                    // Copied into an ArrayList so the list can grow or shrink, which a list from
                    // Arrays.asList cannot.
                    listSnap = new ArrayList<>(Arrays.asList(arraySnap));
                }
            }
        }
    }

    private void checkStorageAvailability() {
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionWrite = ActivityCompat.checkSelfPermission(this, writePermission);


        // Without write permission the grid gets no adapter here. PermissionUtil handles the
        // request, and the answer arrives in onRequestPermissionsResult.
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            View[] viewUp = new View[]{mAdView};
            PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);
        } else {
            initAdapter();
            canReloadHeader = true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // The storage request made through PermissionUtil.
            case PermissionUtil.REQUEST_STORAGE:
                // Received permission result for external storage permission.
                // Check if the only required permission has been granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // An empty grantResults, which Android delivers when the request is
                    // interrupted, counts as a denial. A grant runs the same setup as the
                    // already-granted path.
                    initAdapter();
                    canReloadHeader = true;

                } else {
                    View[] viewUp = new View[]{mAdView};
                    // After a denial the grid never gets an adapter, so onResume skips refreshGrid
                    // and header reloads for the rest of this activity's life.
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    private void setStatusBarColor(boolean isPic) {
        Window window = getWindow();
        // Below Lollipop the status bar is left as the theme sets it. Drawing system bar
        // backgrounds and clearing translucent status are needed for setStatusBarColor to take
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isPic) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(mContext.getResources().getColor(R.color.primary_darker));
            }
        }
    }

    private void setToolbarScrim(boolean isPic) {
        if (isPic) {
            toolbarScrim.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the scrim keeps its space in the layout.
            toolbarScrim.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Decodes one randomly chosen file from the given array off the UI thread. onPostExecute then
     * sets the status bar, scrim and header image according to whether a bitmap came back.
     */
    private class HeaderImageTask extends AsyncTask<Void, Void, Bitmap> {
        private File[] arrayFile;
        private int sampleWidth;
        public HeaderImageTask(File[] arrayFile) {
            this.arrayFile = arrayFile;
            final DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Read on the UI thread in the constructor; the screen width in pixels becomes the
            // target decode width.
            sampleWidth = displaymetrics.widthPixels;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (arrayFile != null && arrayFile.length > 0) {
                // Makes at most arrayFile.length random picks, and picks can repeat, so with five
                // files some may never be tried and the result can be null.
                for (int i = 0; i < arrayFile.length; i++) {
                    File randomFile = arrayFile[new Random().nextInt(arrayFile.length)];
                    if (FileUtil.isImagePathValid(randomFile.getAbsolutePath())) {

                        // MP4 files go through decodeVideoBitmapFromResource, which takes no
                        // target size. Either branch ends the loop at the first file that passes
                        // isImagePathValid, even if decoding then returns null.
                        if (BitmapWorkerTask.isFileMp4(randomFile.getAbsolutePath())) {
                            bitmap = BitmapWorkerTask.decodeVideoBitmapFromResource(randomFile.getAbsolutePath());
                            break;
                        }


                        // decode at screen width and a 200dp header height
                        bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(randomFile.getAbsolutePath(), sampleWidth, Util.convertDPtoPX(mContext, 200));
                        break;
                    }

                }
            }

            return bitmap;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task is handled like a missing bitmap and resets the header.
            if (isCancelled()) {
                bitmap = null;
            }

            if (bitmap != null) {
                setStatusBarColor(true);
                setToolbarScrim(true);
                toolbarImage.setImageBitmap(bitmap);
            } else {
                setStatusBarColor(false);
                setToolbarScrim(false);

                // Clearing the drawable removes a header left from an earlier run.
                toolbarImage.setImageDrawable(null);
            }
        }
    }


    /**
     * Rescans the folder and updates the adapter only when the new list differs. List.equals
     * compares the File paths in order, so an added, removed or reordered file triggers a refresh,
     * while a file changed in place that keeps its position does not.
     */
    public void refreshGrid() {
        List<File> newList = getListFile();
        // getListFile returns an empty list when storage is unavailable, so the grid empties.
        if (!newList.equals(listSnap)) {
            listSnap = newList;
            // The adapter gets the new list object, because listSnap now points to a different
            // list from the one passed when the adapter was built.
            snapAdapter.setItemList(listSnap);
            snapAdapter.notifyDataSetChanged();
            handleLayoutNoSnapVisibility();
        }
    }

    private void handleLayoutNoSnapVisibility() {
        if (listSnap.isEmpty()) {
            layoutNoSnaps.setVisibility(View.VISIBLE);
        } else {
            layoutNoSnaps.setVisibility(View.GONE);
        }
    }

    /**
     * Same scan as initAlbum, but it returns a fresh list instead of setting fields, and returns
     * an empty list when storage is missing or unreadable.
     */
    private List<File> getListFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            // Also overwrites the snapFolder field, but leaves arraySnap as it was.
            snapFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
            snapFolder.mkdirs();


            if (snapFolder.isDirectory()) {
                File[] array = snapFolder.listFiles();
                if (array != null) {
                    Arrays.sort(array, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                        }
                    });
                    return new ArrayList<>(Arrays.asList(array));
                }
            }
        }
        return new ArrayList<>();
    }


    /**
     * Gives every cell the same inset on its left and right and no inset on its top or bottom.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            outRect.top = 0;
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = 0;
        }
    }
}
