/*
 * Shows the selection state of one list item in a multi-select list by mirroring activation onto
 * the item view and overlaying a check-mark image on it. The selector drives the holder through
 * the SelectableHolder methods. setActivated writes the state onto the item view, then shows or
 * hides the check image. That image is inflated into the item's FrameLayout the first time the
 * item is activated and reused after that. The selectable flag is only stored and returned here.
 * The item view must be a FrameLayout, because the constructor casts it.
 */
package com.gardavex.snapmeup.general;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bignerdranch.android.multiselector.MultiSelector;
import com.bignerdranch.android.multiselector.MultiSelectorBindingHolder;
import com.bignerdranch.android.multiselector.SelectableHolder;
import com.gardavex.snapmeup.R;

/**
 * Keeps no activation field of its own: activation is read from and written to itemView, and the
 * check image follows each write made through setActivated.
 */
public class CheckHolder extends MultiSelectorBindingHolder implements
        SelectableHolder
{
    
    /**
     * Used only as the inflation context for the check-mark layout.
     */
    private Context             mContext                                                                                                                                               = null;
    
    /**
     * Starts false and changes only through setSelectable; nothing in this class branches on it.
     */
    private boolean             mIsSelectable                                                                                                                                          = false;                 // will
                                                                                                                                                                                                                         // get
                                                                                                                                                                                                                         // value
                                                                                                                                                                                                                         // from
                                                                                                                                                                                                                         // multiselector
    
    private ImageView           checkView                                                                                                                                              = null;                  // image
                                                                                                                                                                                                                         // view
                                                                                                                                                                                                                         // that
                                                                                                                                                                                                                         // contains
                                                                                                                                                                                                                         // the
                                                                                                                                                                                                                         // green
                                                                                                                                                                                                                         // check
                                                                                                                                                                                                                         // mark
                                                                                                                                                                                                                         // and
                                                                                                                                                                                                                         // shows
                                                                                                                                                                                                                         // when
                                                                                                                                                                                                                         // in
                                                                                                                                                                                                                         // selection
                                                                                                                                                                                                                         // mode
    
    private FrameLayout         frameLayout                                                                                                                                            = null;
    
    /**
     * The same selector handed to the base constructor; null when the two-argument constructor is
     * used.
     */
    private MultiSelector       mMultiSelector                                                                                                                                         = null;
    
    // /////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructor and methods
    //
    // /////////////////////////////////////////////////////////////////////////////////////
    
    public CheckHolder(Context context, View itemView)
    {
        // Chains with a null selector, so mMultiSelector stays null for holders built this way.
        this(context, itemView, null);
    }
    
    public CheckHolder(Context context, View itemView, MultiSelector multiSelector)
    {
        super(itemView, multiSelector);
        mContext = context;
        // Throws ClassCastException if the item's root view is not a FrameLayout; this layout is
        // the parent the check image is later added to.
        frameLayout = (FrameLayout) itemView;
        mMultiSelector = multiSelector;
    }
    
    @Override
    public boolean isActivated()
    {
        // Reports whatever activated state the view currently holds, so a state set on itemView
        // outside setActivated is reported too, without the check image having been updated.
        return itemView.isActivated();
    }
    
    @Override
    public void setActivated(boolean isActivated)
    {
        // The view state is written before the check image is updated, so isActivated already
        // returns the new value while the image changes.
        itemView.setActivated(isActivated);
        handleCheckView(isActivated);
    }
    
    @Override
    public boolean isSelectable()
    {
        return mIsSelectable;
    }
    
    @Override
    public void setSelectable(boolean isSelectable)
    {
        mIsSelectable = isSelectable;
    }
    
    /**
     * Shows or hides de checkView that contains the green check mark
     * 
     * @param isActivated
     */
    private void handleCheckView(boolean isActivated)
    {
        if (isActivated)
        {
            // if no checkView is created
            if (checkView == null)
            {
                // Passing frameLayout as the root attaches the inflated layout to it and returns
                // the root, so findViewById is needed to reach the image. Caching the result means
                // repeated activations reuse one image instead of stacking new copies.
                checkView = (ImageView) View.inflate(mContext, R.layout.imageview_check, frameLayout)
                        .findViewById(R.id.check_view);
            }
            
            // Needed on every activation, because an earlier deactivation may have left the cached
            // image invisible.
            checkView.setVisibility(View.VISIBLE);
            
        }
        else
        {
            // Deactivating an item that was never activated does nothing, because no image has
            // been inflated yet.
            if (checkView != null)
            {
                // INVISIBLE keeps the image attached and keeps its space in the layout, so the
                // next activation only changes visibility.
                checkView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
}
