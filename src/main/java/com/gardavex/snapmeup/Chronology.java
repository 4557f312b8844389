package com.gardavex.snapmeup;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.gardavex.snapmeup.adapter.ChronologyListviewAdapter;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

/**
 * The Chronology activity.
 */
public class Chronology extends AppCompatActivity {

    /**
     * Replaced with a fresh adapter on every refresh, so it always reflects the current chronology
     * cursor.
     */
    private ChronologyListviewAdapter chronoAdapter;

    private DatabaseHelper databaseHelper;

    private Toolbar mToolbar;
    private Context mContext = this;
    private SettingData mSetting;
    private PurchaseData mPurchase;

    private AdView mAdView;

    private ListView listView;

    private RelativeLayout layoutNoChrono;

    /**
     * Only once an ad has actually loaded is the list's bottom margin widened, so the list keeps
     * its normal margins for premium users or failed loads.
     */
    private AdListener adLST = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // The 56 top margin keeps the list below the toolbar; the bottom margin leaves room
            // for the ad banner.
            Util.setMargins(mContext, listView, 0, 56, 0,
                    Util.getAdMarginBottom(mContext));
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chronology);

        // Initialization of database and settings
        databaseHelper = new DatabaseHelper(mContext);
        // Settings are bound to this activity's context before anything else reads them.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
        mPurchase = databaseHelper.getPurchases();

        mAdView = (AdView) findViewById(R.id.chronology_adview);
        // Whether an ad is requested depends on the premium flag read just above.
        Util.loadAdvertise(mContext, mAdView, adLST, mPurchase.getPremium());

        // Must run after the database helper exists, since it queries the chronology cursor.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is rebuilt on every resume so records added elsewhere show up; this also sets
        // the empty-message visibility, which initialize leaves untouched.
        refreshListview();
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        // The ad is paused before the superclass call and resumed after it, keeping the ad inside
        // the visible lifetime.
        mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAdView.destroy();
        chronoAdapter.getCursor().close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_chronology, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete-all item is handled here; every item still falls through to the
        // superclass.
        if (item.getItemId() == R.id.menu_delete_chronology) {
            /**
             * Dialog deleting all the chronology records in the database.
             */
            final Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_delete_chronology);

            // A transparent window background lets the rounded dialog layout show without the
            // default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            // set the custom dialog components - buttons
            Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
            Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

            // Delete Button onClick Listener
            View.OnClickListener deleteLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Delete all the chronology records.
                    databaseHelper.deleteChronology();
                    // Refreshing right after the delete makes the empty-message layout appear at
                    // once.
                    refreshListview();
                    dialog.dismiss();
                }
            };

            // Cancel Button onClick Listener
            View.OnClickListener cancelLST = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };

            // Assign onClick Listener to the button
            dialogButtonDelete.setOnClickListener(deleteLST);
            dialogButtonCancel.setOnClickListener(cancelLST);

            dialog.show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Initialize the basic data of the activity.
     */
    private void initialize() {
        //Init the toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar_chronology);
        mToolbar.setNavigationIcon(R.drawable.ic_exit);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Init the layout with no chronolog message.
        layoutNoChrono = (RelativeLayout) findViewById(R.id.layout_no_chrono);

        //Init the layout and list of the chronology data.
        listView = (ListView) findViewById(R.id.listview_chronology);
        // This first adapter is replaced again in onResume, which always follows onCreate.
        Cursor chronoCursor = databaseHelper.getChronology();
        chronoAdapter = new ChronologyListviewAdapter(mContext, chronoCursor, 0);
        listView.setAdapter(chronoAdapter);
    }

    /**
     * Refresh the chronology list view.
     */
    private void refreshListview() {
        // The previous adapter is dropped and its cursor closed each time this runs.
        Cursor oldCursor = chronoAdapter.getCursor();
        Cursor chronoCursor = databaseHelper.getChronology();
        chronoAdapter = new ChronologyListviewAdapter(mContext, chronoCursor, 0);
        listView.setAdapter(chronoAdapter);
        oldCursor.close();
        handleLayoutNoChrono();
    }

    /**
     * Verify the visibility of the layout with no chronology message.
     */
    private void handleLayoutNoChrono() {
        // Zero rows shows the no-chronology message and hides the list; any row reverses that.
        if (chronoAdapter.getCount() > 0) {
            layoutNoChrono.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            layoutNoChrono.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
}
