/*
 * Small replacement for the bottom bar library (not served here): a row whose children, declared
 * in the layout, are the tabs. A tap or selectTabAtPosition selects a tab and tells the listener
 * its view id; setting the listener tells it the current tab, as the library does.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {

    private OnTabSelectListener onTabSelectListener;
    private int currentPosition = 0;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTabAtPosition(position);
                }
            });
        }
        updateSelection();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        onTabSelectListener = listener;
        notifyListener();
    }

    public void selectTabAtPosition(int position) {
        currentPosition = position;
        updateSelection();
        // Tells the listener even when the tab was already selected; the library then calls only
        // its reselect listener.
        notifyListener();
    }

    private void updateSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == currentPosition);
        }
    }

    private void notifyListener() {
        if (onTabSelectListener != null && currentPosition < getChildCount()) {
            onTabSelectListener.onTabSelected(getChildAt(currentPosition).getId());
        }
    }
}
