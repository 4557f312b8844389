/*
 * Draws four dots for the tutorial pager, filling the current page's dot and showing the others as
 * rings. Each constructor sets previousPosition to 0 and makes a four-slot array, then calls
 * initialize. initialize inflates compound_indicator_handler into this layout and stores the four
 * ImageViews in page order. setOvalAtPosition swaps drawables, using previousPosition to find the
 * dot to clear.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TutorialViewpagerIndicator extends LinearLayout
{
    /**
     * Index equals page number: slot 0 holds viewpager_indicator_1 through slot 3 holding
     * viewpager_indicator_4.
     */
    private ImageView indicator[];
    private ImageView indicator1, indicator2, indicator3, indicator4;
    /**
     * Starts at 0, so the first setOvalAtPosition call resets dot 0 to a ring before filling the
     * requested dot.
     */
    private int previousPosition;

    private Context mContext;

    /**
     * Position must be 0 to 3. The old dot is cleared before the new one is filled, so a repeated
     * position stays an oval.
     */
    public void setOvalAtPosition(int position)
    {
        indicator[previousPosition].setImageDrawable(mContext.getResources().getDrawable(R.drawable.shape_ring_indicator));
        indicator[position].setImageDrawable(mContext.getResources().getDrawable(R.drawable.shape_oval_indicator));
        previousPosition = position;
    }

    public TutorialViewpagerIndicator(Context context)
    {
        super(context);

        previousPosition = 0;
        // The array must exist before initialize, which writes into it; each constructor creates
        // it first for that reason.
        indicator = new ImageView[4];

        initialize(context);
    }

    public TutorialViewpagerIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        previousPosition = 0;
        indicator = new ImageView[4];

        initialize(context);
    }

    public TutorialViewpagerIndicator(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        previousPosition = 0;
        indicator = new ImageView[4];

        initialize(context);
    }

    private void initialize(Context context)
    {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated dots directly into this LinearLayout, so
        // findViewById below can find them.
        inflater.inflate(R.layout.compound_indicator_handler, this);

        indicator1 = (ImageView) findViewById(R.id.viewpager_indicator_1);
        indicator2 = (ImageView) findViewById(R.id.viewpager_indicator_2);
        indicator3 = (ImageView) findViewById(R.id.viewpager_indicator_3);
        indicator4 = (ImageView) findViewById(R.id.viewpager_indicator_4);

        indicator[0] = indicator1;
        indicator[1] = indicator2;
        indicator[2] = indicator3;
        indicator[3] = indicator4;

        // Marks this view to take part in the framework's instance-state saving.
        setSaveEnabled(true);
    }
}
