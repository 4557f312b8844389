/*
 * Stand-in for the ad service's banner view (the real ads SDK is not served here). It shows no
 * ad and takes no height: loadAd tells the listener that the banner loaded, after the screen is
 * built as with the real banner, so the app's code around ads runs.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // No banner is drawn, so a wrap_content height is empty instead of all the room left.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * No ad size or unit id is needed here; the real banner throws without them.
     */
    public void loadAd(AdRequest request) {
        // As with the real banner, the listener hears of the load later, once the screen is built.
        post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        adListener = null;
    }
}
