/*
 * An image button that opens and closes a small menu of two choices. When closed, a click rotates
 * the icon to -45 degrees, adds the create-alarm and create-nap views to the parent FrameLayout,
 * and shows the view with id light_off_fab_home. When open, a click, or a tap on that view,
 * rotates the icon back and removes the two views. setParent must run before the first click,
 * because it inflates the menu views and finds mLightOff, which the show and hide methods use.
 * Each menu button starts an activity for result, so the hosting Activity receives the outcome
 * with the matching request code.
 */
package com.gardavex.snapmeup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class CustomFab extends ImageButton implements View.OnClickListener
{
	private FrameLayout mParent;
	/**
	 * True while the menu views are attached, which decides whether the next click opens or closes
	 * the menu.
	 */
	private boolean isClicked = false;
	private Context mContext;
	private Activity mActivity;
	private View mLightOff;
	private LayoutInflater mInflater;
	
	private FrameLayout mCreateAlarm;
	private FrameLayout mCreateNap;
	
	/**
	 * Distinct codes that let the hosting Activity's onActivityResult tell which screen returned.
	 */
	public static final int ALARM_CREATE_REQUEST_CODE = 0x01;
	public static final int ALARM_MODIFY_REQUEST_CODE = 0x02;
	public static final int NAP_CREATE_REQUEST_CODE = 0x03;
	
	public CustomFab (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// The cast requires the view to be inflated with an Activity context; any other context
		// throws ClassCastException here.
		mActivity = (Activity)context;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		setOnClickListener(this);
	}
	
	private View.OnClickListener createAlarmLST = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			Intent mIntent = new Intent (mContext, CreateAlarm.class);
			mActivity.startActivityForResult(mIntent, ALARM_CREATE_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener createNapLST = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) 
		{
			Intent mIntent = new Intent (mContext, CreateNap.class);
			mActivity.startActivityForResult(mIntent, NAP_CREATE_REQUEST_CODE);
		}
	};
	
	private View.OnClickListener lightOffLST = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) 
		{
			hideFabContentFromNothing();
		}
	};
	
	@Override
	public void onClick(View v) 
	{
		// With true, the set shares its decelerate interpolator with its children. Fill-after
		// keeps the final rotation once the animation ends, so the icon stays turned while the
		// menu is open.
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new DecelerateInterpolator());
		animSet.setFillAfter(true);
		animSet.setFillEnabled(true);

		if (!isClicked)
		{
			animSet.addAnimation(getRotateAnimation(0, -45));
			startAnimation(animSet);
			
			showFabContent ();
					
			isClicked = true;
		} else
		{
			animSet.addAnimation(getRotateAnimation(-45, 0));
			startAnimation(animSet);
			
			hideFabContent ();
			
			isClicked = false;
		}
	}
	
	private RotateAnimation getRotateAnimation(float fromDegrees, float toDegrees)
	{
		// Pivots on the button's own centre, at half its width and half its height, so it spins in
		// place over 200 ms.
		RotateAnimation animRotate = new RotateAnimation(fromDegrees, toDegrees,
			RotateAnimation.RELATIVE_TO_SELF, 0.5f, 
			RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		animRotate.setDuration(200);
		animRotate.setFillAfter(true);
		animRotate.setFillEnabled(true);
		
		return animRotate;
	}
	
	private void showFabContent ()
	{
		mLightOff.setVisibility(View.VISIBLE);
		// Adding a view that already has a parent throws, so isClicked must stay in step with
		// whether these views are attached.
		mParent.addView(mCreateAlarm);
		mParent.addView(mCreateNap);
	}
	
	private void hideFabContent ()
	{
		mLightOff.setVisibility(View.INVISIBLE);
		mParent.removeView(mCreateAlarm);
		mParent.removeView(mCreateNap);
	}
	
	/**
	 * Public so outside code can close the menu. It always animates from -45 degrees back to 0 and
	 * resets isClicked, whatever the current state.
	 */
	public void hideFabContentFromNothing ()
	{
		AnimationSet animSet = new AnimationSet(true);
		animSet.setInterpolator(new DecelerateInterpolator());
		animSet.setFillAfter(true);
		animSet.setFillEnabled(true);
		animSet.addAnimation(getRotateAnimation(-45, 0));
		startAnimation(animSet);
		
		hideFabContent ();
		
		isClicked = false;
	}
	
	public void setParent (FrameLayout parent)
	{
		mParent = parent;
		
		// Inflated against the parent to get its layout params but not attached; showFabContent
		// attaches it later.
		mCreateAlarm = (FrameLayout) mInflater.inflate(R.layout.fab_create_alarm, mParent, false);
		ImageButton buttonCreateAlarm = (ImageButton) mCreateAlarm.findViewById(R.id.button_go_create_alarm);
		buttonCreateAlarm.setOnClickListener(createAlarmLST);
		
		mCreateNap = (FrameLayout) mInflater.inflate(R.layout.fab_create_nap, mParent, false);
		ImageButton buttonCreateNap = (ImageButton) mCreateNap.findViewById(R.id.button_go_create_nap);
		buttonCreateNap.setOnClickListener(createNapLST);
		
		// The light_off_fab_home view must exist inside the given parent, or the next line fails
		// on a null view.
		mLightOff = mParent.findViewById(R.id.light_off_fab_home);
		mLightOff.setOnClickListener(lightOffLST);	
	}
}
