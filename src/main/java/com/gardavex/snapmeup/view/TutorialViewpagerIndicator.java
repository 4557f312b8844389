/*
 * Row of six tutorial page dots. setOvalAtPosition fills the dot for the given page and turns the
 * previously filled dot back to the transparent oval.
 */
package com.gardavex.snapmeup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.snapmeup.R;

public class TutorialViewpagerIndicator extends LinearLayout {
	private ImageView indicator1;
	private ImageView indicator2;
	private ImageView indicator3;
	private ImageView indicator4;
	private ImageView indicator5;
	private ImageView indicator6;
	/**
	 * Holds the six dots in page order so a page index selects its dot.
	 */
	private ImageView indicator[] = new ImageView[6];
	private Context mContext;
	/**
	 * Starts at 0, so the first call also clears dot 0 unless it selects page 0.
	 */
	private int previousPosition=0;
	
	public TutorialViewpagerIndicator(Context context) {
		super(context);
		initialize(context);
	}
	
	public TutorialViewpagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}
	
	public TutorialViewpagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
		initialize(context);
	}
	
	private void initialize(Context context){
		this.mContext = context;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.compound_tutorial_indicator, this);
		
		indicator1 = (ImageView) findViewById (R.id.viewpager_indicator_1);
		indicator2 = (ImageView) findViewById (R.id.viewpager_indicator_2);
		indicator3 = (ImageView) findViewById (R.id.viewpager_indicator_3);
		indicator4 = (ImageView) findViewById (R.id.viewpager_indicator_4);
		indicator5 = (ImageView) findViewById (R.id.viewpager_indicator_5);
		indicator6 = (ImageView) findViewById (R.id.viewpager_indicator_6);
		
		indicator[0] = indicator1;
		indicator[1] = indicator2;
		indicator[2] = indicator3;
		indicator[3] = indicator4;
		indicator[4] = indicator5;
		indicator[5] = indicator6;
		
		setSaveEnabled(true);
	}
	
	/**
	 * position must be 0 to 5, or the array access throws. Example: moving from page 2 to 3 fills
	 * dot 3, clears dot 2 and records 3.
	 */
	public void setOvalAtPosition(int position){
		indicator[position]
				.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shape_white_oval));
		indicator[previousPosition]
				.setImageDrawable(mContext.getResources().getDrawable(R.drawable.shape_white_transparent_oval));
		previousPosition=position;
	}
	
}
