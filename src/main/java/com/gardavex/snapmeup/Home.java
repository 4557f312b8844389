/*
 * Builds the start screen. It opens the database, loads settings and purchases into public fields,
 * and creates the four tab fragments once, all hidden. The bottom bar's listener maps the selected
 * tab id to the fragment at the same index and passes it to showFragment, which hides the previous
 * one. For this to work, TAB_IDS, FRAGMENT_TAGS and fragments must stay in the same order.
 * Settings are reloaded in onResume, the menu opens Setting, HelpSleep or Tutorial, and permission
 * results and the shared action mode are relayed for the fragments.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.gardavex.snapmeup.fragment.AlarmHomeFragment;
import com.gardavex.snapmeup.fragment.DreamHomeFragment;
import com.gardavex.snapmeup.fragment.SnapHomeFragment;
import com.gardavex.snapmeup.fragment.TimerHomeFragment;
import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.helper.RateHelper;
import com.gardavex.snapmeup.model.PurchaseData;
import com.gardavex.snapmeup.model.SettingData;
import com.gardavex.snapmeup.util.Util;
import com.google.android.gms.ads.AdView;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * Start screen: the alarm, timer, snap and dream lists, one per tab of the bottom bar. The four
 * fragments are added once and hidden or shown, so a running timer keeps its fragment alive.
 */
public class Home extends AppCompatActivity {

    // Tab order of the bottom bar: TimerHomeFragment selects the timers at position 1.
    private static final int[] TAB_IDS = {R.id.tab_alarm, R.id.tab_timer, R.id.tab_snap, R.id.tab_dream};
    /**
     * These tags sit at the same index as TAB_IDS, and initFragments uses them to find the
     * fragments the fragment manager restored.
     */
    private static final String[] FRAGMENT_TAGS = {"alarm", "timer", "snap", "dream"};

    private Context mContext = this;

    public DatabaseHelper databaseHelper;
    public SettingData mSetting;
    public PurchaseData mPurchase;
    public AdCounterHelper adCounterHelper;

    public ViewGroup bigLayout;
    public AdView mAdView;
    public BottomBar bottomBar;

    /**
     * initFragments fills this before the tab listener is set, so no slot is null when a tab is
     * shown or a permission result is passed on.
     */
    private Fragment[] fragments = new Fragment[TAB_IDS.length];
    /**
     * This is null until the first tab is shown, so that first showFragment call only shows and
     * hides nothing.
     */
    private Fragment currentFragment;
    private ActionMode mActionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        databaseHelper = new DatabaseHelper(mContext);
        loadSetting();
        mPurchase = databaseHelper.getPurchases();
        adCounterHelper = new AdCounterHelper(mContext, getString(R.string.home_interstitial_ad_unit_id));

        bigLayout = (ViewGroup) findViewById(R.id.big_layout);
        mAdView = (AdView) findViewById(R.id.home_adview);
        Util.loadAdvertise(mContext, mAdView, null, mPurchase.getPremium());

        // This must run before the listener is set, because the listener indexes fragments and the
        // fragments it shows must already be added.
        initFragments();
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(int tabId) {
                // A linear search of the four ids; an id not in TAB_IDS shows nothing.
                for (int i = 0; i < TAB_IDS.length; i++) {
                    if (TAB_IDS[i] == tabId) {
                        showFragment(fragments[i]);
                    }
                }
            }
        });

        // Only the constructor's work is wanted; the instance is not kept.
        new RateHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings may have changed in Setting; the fragments read them from here.
        loadSetting();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_go_setting:
                startActivity(new Intent(mContext, Setting.class));
                return true;
            case R.id.menu_go_help_sleep:
                startActivity(new Intent(mContext, HelpSleep.class));
                return true;
            case R.id.menu_go_tutorial:
                startActivity(new Intent(mContext, Tutorial.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * util/PermissionUtil asks on the activity's behalf, even for a hidden tab, so the result is
     * handed on to the fragments; the one that asked handles its request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        for (Fragment fragment : fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void setActionMode(ActionMode actionMode) {
        mActionMode = actionMode;
    }

    public void clearActionMode() {
        if (mActionMode != null) {
            ActionMode actionMode = mActionMode;
            // The field is cleared before finish, so a call back into clearActionMode made while
            // the mode finishes finds nothing and does not finish it twice.
            mActionMode = null;
            actionMode.finish();
        }
    }

    private void loadSetting() {
        // Each call replaces mSetting with a fresh read from the database and gives it this
        // activity as its context.
        mSetting = databaseHelper.getSettings();
        mSetting.setContext(mContext);
    }

    private void initFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // After a recreation the fragment manager already holds them.
            fragments[i] = fragmentManager.findFragmentByTag(FRAGMENT_TAGS[i]);
            if (fragments[i] == null) {
                fragments[i] = newFragment(i);
                ft.add(R.id.home_fragment_box, fragments[i], FRAGMENT_TAGS[i]);
            }
            // Every fragment is hidden, restored ones included; the selected tab is then shown
            // through showFragment.
            ft.hide(fragments[i]);
        }
        // commitNow adds the fragments at once, so they are attached before the bottom bar selects
        // a tab.
        ft.commitNow();
    }

    private Fragment newFragment(int position) {
        switch (position) {
            case 0: return new AlarmHomeFragment();
            case 1: return new TimerHomeFragment();
            case 2: return new SnapHomeFragment();
            // Position 3, and any other value, gives the dream list.
            default: return new DreamHomeFragment();
        }
    }

    private void showFragment(Fragment fragment) {
        // Selecting the tab already shown does nothing.
        if (fragment == currentFragment) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            ft.hide(currentFragment);
        }
        ft.show(fragment);
        // This commit is synchronous, so the hide and show are done before currentFragment is
        // updated and the menu is rebuilt.
        ft.commitNow();
        currentFragment = fragment;
        // Each fragment inflates its own options menu.
        supportInvalidateOptionsMenu();
    }
}
