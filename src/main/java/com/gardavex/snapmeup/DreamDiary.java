/*
 * Lists the user's saved dreams from the database in a RecyclerView under a collapsing toolbar
 * whose header shows an image picked at random from the dreams. onCreate reads settings and
 * purchases, starts the banner ad and builds the views; only then does it check the storage
 * permission. The list is loaded only once that permission is granted, either at once or later in
 * onRequestPermissionsResult. initAdapter builds the adapter from one cursor and starts
 * HeaderImageTask, which decodes the header bitmap off the UI thread and switches the status bar
 * colour and toolbar scrim to match. Each later onResume refreshes the adapter and may reload the
 * header.
 */
package com.gardavex.snapmeup;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.snapmeup.adapter.DreamRecyclerviewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.util.PermissionUtil;
import com.gardavex.snapmeup.util.Util;
import com.gardavex.snapmeup.task.BitmapWorkerTask;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class DreamDiary extends AppCompatActivity
{
    private Activity mActivity = this;
    private Context mContext = this;

    /**
     * Stays true only until the first onResume, so that the onResume right after onCreate does not
     * refresh an adapter and header that initAdapter has just loaded.
     */
    private boolean isFirstRun = true;
    /**
     * Becomes true only after initAdapter has run under a granted storage permission, so onResume
     * never starts a header task before a cursor exists.
     */
    private boolean canReloadHeader = false;

    private RecyclerView mDreamRecyclerView;
    private LinearLayout layoutNoDreams;
    private Toolbar mToolbar;
    private FrameLayout writeDreamFabBox;
    private FloatingActionButton writeDreamFab;

    private ViewGroup bigLayout;
    private ImageView toolbarImage;
    private View toolbarScrim;
    private CollapsingToolbarLayout collapsingToolbar;

    private DreamRecyclerviewAdapter dreamAdapter;
    private DatabaseHelper databaseHelper;

    //Admob
    private AdView mAdView;

    // Ad Listener
    private AdListener adLST = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            // When a banner loads, the list, the empty-diary placeholder and the FAB box all get a
            // bottom margin from Util.getAdMarginBottom so the ad does not cover them; the other
            // margins are passed unchanged on each call.
            Util.setMargins(mContext, mDreamRecyclerView, -6, 0, -6, Util.getAdMarginBottom(mContext));
            Util.setMargins(mContext, layoutNoDreams, 32, -120, 32, Util.getAdMarginBottom(mContext));
            Util.setMargins(mContext, writeDreamFabBox, 0, 0, 0, Util.getAdMarginBottom(mContext));
        }
    };

    // Setting and Purchase
    private SettingData mSetting;
    private PurchaseData mPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_diary);

        //Get database
        databaseHelper = new DatabaseHelper(mContext);

        //Get settings and purchases
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        // Use Admob SDK
        mAdView = (AdView) findViewById(R.id.dreamdiary_adview);
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Must run before checkStorageAvailability, because the permission path uses bigLayout and
        // initAdapter uses mDreamRecyclerView and layoutNoDreams.
        initialize();

        checkStorageAvailability();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mAdView.resume();
        // Example: the user returns from WriteDream after the first resume, so isFirstRun is
        // false; if the permission was granted, the list is refreshed and a new header image is
        // picked. If permission was refused, dreamAdapter stays null and nothing reloads.
        if(isFirstRun==false && dreamAdapter!=null)
        {
            dreamAdapter.refresh();
            if(canReloadHeader==true)
            {
                // The task uses the adapter's current cursor only to test whether any dreams
                // exist; the image path itself comes from databaseHelper.
                HeaderImageTask headerImageTask = new HeaderImageTask(dreamAdapter.getCursor());
                headerImageTask.execute();
            }
        }
        else
        {
            isFirstRun = false;
        }
    }

    @Override
    public void onPause()
    {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mAdView.destroy();
        // The adapter closes each cursor it replaces; its last one is closed here.
        if(dreamAdapter!=null && dreamAdapter.getCursor()!=null)
            dreamAdapter.getCursor().close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dream_diary, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_still, R.anim.push_left_out);
    }

    // Initialize components
    private void initialize()
    {
        // Initialize Toolbar and set up basic event
        mToolbar = (Toolbar) findViewById(R.id.toolbar_dream_diary);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_still, R.anim.push_left_out);
            }
        });
        // Starts with the plain status bar colour; the header task switches to the transparent one
        // only if it gets a bitmap.
        setStatusBarColor(false);

        // Collapsing toolbar
        toolbarScrim = findViewById(R.id.toolbar_scrim);
        toolbarImage = (ImageView) findViewById(R.id.toolbar_image);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_dream_diary);
        collapsingToolbar.setTitle("   "+mContext.getResources().getString(R.string.activity_dream_diary));
        collapsingToolbar.setCollapsedTitleTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Medium.ttf") );
        collapsingToolbar.setStatusBarScrimColor(mContext.getResources().getColor(R.color.primary_darker));

        //Layouts
        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        layoutNoDreams = (LinearLayout) findViewById(R.id.no_dream);

        //Write Dream Fab
        writeDreamFabBox = (FrameLayout) findViewById(R.id.fab_write_dream_layout);
        writeDreamFab = (FloatingActionButton) findViewById(R.id.fab_write_dream);
        writeDreamFab.setOnClickListener(writeDreamLST);


        // Setup RecylerView
        mDreamRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_dreams);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        // Each row gets a 4dp gap below it through SpacesItemDecoration.
        mDreamRecyclerView.addItemDecoration(new SpacesItemDecoration( Util.convertDPtoPX(mContext, 4) ));
        mDreamRecyclerView.setLayoutManager(linearLayoutManager);
        mDreamRecyclerView.setHasFixedSize(true);
    }

    // Init Recyclerview Adapter and load data
    private void initAdapter()
    {
        // The same cursor feeds the adapter, the header task and the placeholder check, so all
        // three see the same row count.
        Cursor dreamCursor = databaseHelper.getAllDreamCursor();
        dreamAdapter = new DreamRecyclerviewAdapter(mActivity, layoutNoDreams, dreamCursor);
        mDreamRecyclerView.setAdapter(dreamAdapter);

        HeaderImageTask headerImageTask = new HeaderImageTask(dreamCursor);
        headerImageTask.execute();

        handleLayoutNoDreamVisibility(dreamCursor);
    }

    private void checkStorageAvailability()
    {
        // Without the permission no adapter is created, which is why onResume and onDestroy test
        // dreamAdapter for null.
        int hasWriteExternalStoragePermission = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED)
        {
            View[] viewUp = {mAdView};
            PermissionUtil.requestStoragePermission(mActivity, bigLayout, viewUp);
        }
        else
        {
            initAdapter();
            canReloadHeader = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch(requestCode)
        {
            // Must match the code PermissionUtil.requestStoragePermission uses, or the grant is
            // passed to super and the list never loads.
            case PermissionUtil.REQUEST_STORAGE:
            {
                // An empty grantResults array means the request was interrupted; it is handled as
                // a refusal and the snackbar is shown.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    initAdapter();
                    canReloadHeader = true;
                }
                else
                {
                    View[] viewUp = {mAdView};
                    PermissionUtil.showSnackBarPermissionNotGranted(mContext, bigLayout, viewUp);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    // Setup tasks
    // Enable status bar color with image toolbar
    private void setStatusBarColor(boolean isPic)
    {
        Window window = this.getWindow();
        // Below Lollipop the window is left as it is.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Both branches set the same flags and differ only in colour: transparent lets the
            // header image show behind the status bar, primary_darker matches the plain toolbar.
            if (isPic == true)
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            }
            else
            {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(mContext.getResources().getColor(R.color.primary_darker));
            }
        }
    }

    // Show or hide the toolbar scrim
    private void setToolbarScrim(boolean isPic)
    {
        if(isPic==true)
        {
            toolbarScrim.setVisibility(View.VISIBLE);
        }
        else
        {
            // INVISIBLE rather than GONE keeps the scrim's space in the layout.
            toolbarScrim.setVisibility(View.INVISIBLE);
        }
    }

    // Hide layoutNoDream if there are dreams, show if there aren't any
    private void handleLayoutNoDreamVisibility(Cursor dreamCursor)
    {
        // A null cursor is treated like an empty diary and shows the placeholder.
        if(dreamCursor!=null && dreamCursor.getCount()>0)
        {
            layoutNoDreams.setVisibility(View.GONE);
        }
        else
        {
            layoutNoDreams.setVisibility(View.VISIBLE);
        }
    }

    // Event handler
    // Go to write dream layout
    private View.OnClickListener writeDreamLST = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Coming back from this activity triggers onResume, which refreshes the list.
            Intent mIntent = new Intent(mContext, WriteDream.class);
            mActivity.startActivity(mIntent);
        }
    };

    // Custom Recyclerview item decoration
    // Spaces item vertical
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration
    {
        private int space;

        public SpacesItemDecoration(int space)
        {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // Only the bottom offset is set, so every item, including the last, gets the gap below
            // it.
            outRect.top = 0;
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = space;
        }
    }

    private class HeaderImageTask extends AsyncTask<Void, Void, Bitmap>
    {
        private Cursor dreamCursor;
        /**
         * Screen width in pixels, taken when the task is built; it is the width target for
         * decoding, with a height target of 200dp converted to pixels.
         */
        private int sampleWidth;

        public HeaderImageTask(Cursor cursor)
        {
            dreamCursor = cursor;

            DisplayMetrics displaymetrics = new DisplayMetrics();
            // Read in the constructor, which runs on the UI thread where execute is called.
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            sampleWidth = displaymetrics.widthPixels;
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            Bitmap bitmap = null;
            // With no dreams the bitmap stays null and onPostExecute clears the header.
            if(dreamCursor!=null && dreamCursor.getCount()>0)
            {
                String randImagePath = databaseHelper.getRandomImagePathFromDream();
                // A resource path or an invalid file path falls back to the default dream
                // drawable, so any non-empty diary gets a header image; for example, a dream whose
                // image file no longer passes isImagePathValid shows the default picture.
                if(BitmapWorkerTask.isFileRes(randImagePath)==false && FileUtil.isImagePathValid(randImagePath)==true)
                {
                    // Example: on a 1080-pixel-wide screen with density 3, the targets are 1080 by
                    // 600 pixels.
                    bitmap = BitmapWorkerTask.decodeSampledBitmapFromResource(randImagePath, sampleWidth, Util.convertDPtoPX(mContext, 200));
                }
                else
                {
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.image_default_dream);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // A cancelled task is handled as if no image were found.
            if(isCancelled()==true)
            {
                bitmap = null;
            }

            // Status bar colour, scrim and image are switched together, so the scrim is only shown
            // over a real bitmap.
            if(bitmap!=null)
            {
                setStatusBarColor(true);
                setToolbarScrim(true);
                toolbarImage.setImageBitmap(bitmap);
            }
            else
            {
                setStatusBarColor(false);
                setToolbarScrim(false);
                toolbarImage.setImageDrawable(null);
            }
        }
    }
}
