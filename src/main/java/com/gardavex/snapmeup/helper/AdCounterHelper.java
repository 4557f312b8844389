package com.gardavex.snapmeup.helper;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Decides when to show an interstitial ad, based on how many user actions have been counted. The
 * first ad needs fewer actions than the ones that follow.
 */
public class AdCounterHelper
{
    
    private InterstitialAd        mInterstitialAd = null;                  // the
                                                                            // interstitial
                                                                            // ad
                                                                            // object
    
    private Context               mContext;                               // the
                                                                            // context
    
    private String                interstitialID;                          // the
                                                                            // interstitial
                                                                            // ID
                                                                            
    private int                   actionCounter   = 0;                     // the
                                                                            // counter
                                                                            // that
                                                                            // will
                                                                            // be
                                                                            // incremented
                                                                            // on
                                                                            // each
                                                                            // action
    
    private boolean               isVirgin        = true;                  // if
                                                                            // the
                                                                            // ad
                                                                            // has
                                                                            // not
                                                                            // been
                                                                            // shown
                                                                            // yet
                                                                            
    private static final int      FIRST_SHOW_VALUE = 2;                     // the
                                                                            // value
                                                                            // of
                                                                            // actions(the first) to be made to show the ad first time
    
    private static final int      NEXT_SHOW_VALUE = 3;                     // the
                                                                            // value
                                                                            // of
                                                                            // actions(after showing the first time) to be made to show the ad
    
    // /////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructor and methods
    //
    // /////////////////////////////////////////////////////////////////////////////////////
    
    // for interstitial advertisement
    public AdCounterHelper(Context context, String id)
    {
        mContext = context;
        interstitialID = id;
        // Loading starts at construction so an ad may already be ready by the time the action
        // threshold is reached.
        initAndLoadAd();
    }
    
    /**
     * Inits and loads the interstitial adv
     */
    private void initAndLoadAd()
    {
        // create ad object
        mInterstitialAd = new InterstitialAd(mContext);
        mInterstitialAd.setAdUnitId(interstitialID);
        
        // create the ad request and load new ad
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        
    }
    
    /**
     * Checks the action counter to detect whether it reached
     * FIRST_SHOW_VALUE (before the first show) or NEXT_SHOW_VALUE (after it)
     * and tells whether the advertisement should be shown
     * 
     * @return true when we should show the advertisement and false if we
     *         shouldn't show the ad
     */
    public boolean shouldShowAd(boolean isPremium)
    {
        // This check also resets the counter whenever it answers true, so call it only when the ad
        // will actually be shown. A second call right after returns false.
        boolean show = true;
        // no ad if it is not loaded or the user is a premium user
        if ((mInterstitialAd == null) || !mInterstitialAd.isLoaded() || isPremium)
        {
            // No ad is shown to premium users or before one has loaded. The counter is left alone,
            // so the actions already counted still apply later.
            show = false;
        }
        else if (actionCounter >= FIRST_SHOW_VALUE && isVirgin) // if
                                                                // the
                                                                // ad
                                                                // was
                                                                // not
                                                                // shown
                                                                // yet
        {
            // set the counter to 0 and show the add
            isVirgin = false;
            // For example, with FIRST_SHOW_VALUE 2, the second action triggers the first ad. After
            // that, NEXT_SHOW_VALUE 3 means every third action triggers one.
            actionCounter = 0;
        }
        else if (actionCounter >= NEXT_SHOW_VALUE) // if the ad was already
                                                   // shown before
        {
            // set the counter to 0 and show the add
            actionCounter = 0;
        }
        else
        {
            show = false;
        }
        
        return show;
    }
    
    public void reloadAd()
    {
        // create the ad request and load new ad
        AdRequest adRequest = new AdRequest.Builder().build();
        // An interstitial can be shown only once per load, so this must be called after each
        // showing to have one ready for the next trigger.
        mInterstitialAd.loadAd(adRequest);
    }
    
    public void showAd(AdListener adListener)
    {
        if (adListener != null)
        {
            // With a null listener, any listener set before stays attached.
            mInterstitialAd.setAdListener(adListener);
        }
        mInterstitialAd.show();
    }
    
    /**
     * Add new action to the action counter
     */
    public void addAction()
    {
        // There is no upper bound, but the counter is reset to 0 each time shouldShowAd returns
        // true.
        actionCounter++;
    }
    
}
