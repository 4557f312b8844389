/*
 * Builds the help-to-sleep screen: it opens the database to read the purchase record, hands that
 * record's premium flag to Util.loadAdvertise for the banner, and puts StartSleepFragment in the
 * fragment box on first creation. goToFallSleepFragment stores the chosen tone uri in the public
 * toneUri field and only then swaps in FallSleepFragment, so the uri is set before that fragment
 * exists. The banner's resume, pause and destroy follow the activity's lifecycle, and the database
 * helper is shut down in onDestroy.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardavex.snapmeup.fragment.FallSleepFragment;
import com.gardavex.snapmeup.fragment.StartSleepFragment;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdView;

/**
 * Hosts the two steps of falling asleep: the tone choice, then the tone played until the screen
 * closes itself.
 */
public class HelpSleep extends AppCompatActivity {

    private Context mContext = this;

    public ViewGroup bigLayout;
    public AdView mAdView;
    public TextView titleTextView;
    public Uri toneUri;

    private DatabaseHelper databaseHelper;
    private PurchaseData mPurchase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_sleep);

        databaseHelper = new DatabaseHelper(mContext);
        mPurchase = databaseHelper.getPurchases();

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        titleTextView = (TextView) findViewById(R.id.textview_title);
        mAdView = (AdView) findViewById(R.id.helpsleep_adview);
        Util.loadAdvertise(mContext, mAdView, null, mPurchase.getPremium());

        // After a recreation the fragment manager restores the fragment on its own, so adding it
        // here again would put a second StartSleepFragment in the box.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.sleep_fragment_box, new StartSleepFragment());
            ft.commit();
        }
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
        databaseHelper.shutDown();
        super.onDestroy();
    }

    public void goToFallSleepFragment(Uri uri) {
        toneUri = uri;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.sleep_fragment_box, new FallSleepFragment());
        // Back returns to the tone choice.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * util/PermissionUtil asks on the activity's behalf: the result goes to the shown fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // findFragmentById gives the fragment now in the box, which is FallSleepFragment once it
        // has replaced the start one. It is null when no fragment is there, and then the result is
        // dropped.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.sleep_fragment_box);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
