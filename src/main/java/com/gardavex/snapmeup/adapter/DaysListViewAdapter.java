/*
 * Shows the seven weekdays, Monday first, each with a checkbox, and keeps the checked states in a
 * boolean array that outlives row recycling. Outside callers exchange these states in Sunday-first
 * order, so getCheckboxState and setCheckboxState rotate the array by one place in opposite
 * directions. getView reads the array to set each checkbox and installs a click listener that
 * writes the user's choice back to the same slot.
 */
package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardavex.snapmeup.R;

public class DaysListViewAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Display order runs from Monday at index 0 to Sunday at index 6, and checkDay uses the same
	 * indices.
	 */
	private String[] listDay = new String[7];
	private boolean[] checkDay = new boolean[7];
	
	public DaysListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		listDay[0] = mContext.getResources().getString(R.string.day_monday);
		listDay[1] = mContext.getResources().getString(R.string.day_tuesday);
		listDay[2] = mContext.getResources().getString(R.string.day_wednesday);
		listDay[3] = mContext.getResources().getString(R.string.day_thursday);
		listDay[4] = mContext.getResources().getString(R.string.day_friday);
		listDay[5] = mContext.getResources().getString(R.string.day_saturday);
		listDay[6] = mContext.getResources().getString(R.string.day_sunday);
	}
	
	@Override
	public int getCount() {
		// Fixed at seven to match the two arrays rather than reading their length.
		return 7;
    }
	
	@Override
	public Object getItem(int position) {
        return position;
    }

    @Override
	public long getItemId(int position) {
        return position;
    }
    
    /**
     * Converts to Sunday-first order: the result's index 0 is Sunday (checkDay[6]) and index 1 is
     * Monday. If only Monday is checked, the returned array is true only at index 1. A fresh array
     * is returned, so writing to it does not reach the adapter.
     */
    public boolean[] getCheckboxState() {
    	boolean newCheckDay[] = new boolean[7];
    	newCheckDay[0] = checkDay[6];
		for (int i = 1; i < 7; i ++) {
			newCheckDay[i] = checkDay[i-1];
		}
		
		return newCheckDay;
	}
    
    /**
     * Inverse of getCheckboxState: the given array must be Sunday-first with at least seven
     * entries, its index 0 going to slot 6 and index k to slot k-1. Rows already on screen show
     * the new states only when rebound.
     */
    public void setCheckboxState(boolean checkDay[]) {
    	this.checkDay[6] = checkDay[0];
		for (int i = 0; i < 6; i ++) {
			this.checkDay[i] = checkDay[i+1];
		}
	}
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.listview_day, parent, false);
    	}
    	
    	final TextView textDay = (TextView) convertView.findViewById(R.id.listview_item_day);
        textDay.setText(listDay[position]);
        
        final CheckBox checkBoxDay = (CheckBox) convertView.findViewById(R.id.listview_item_checkbox);
        // Set in both branches because a recycled row view may still carry the previous row's
        // checked state.
        if (checkDay[position] == true) {
        	checkBoxDay.setChecked(true);
        }
        else
        	checkBoxDay.setChecked(false);
        
        // A click listener fires only on user clicks, so the setChecked calls above do not write
        // back, and each bind replaces the recycled view's previous listener with one for the
        // current position.
        View.OnClickListener checkBoxLST = new View.OnClickListener() {
            public void onClick(View v) {
            	CheckBox myBox = (CheckBox) v;
                if (myBox.isChecked() == true) {
                	checkDay[position] = true;
                }
                else 
                	checkDay[position] = false;
            }
		};
		checkBoxDay.setOnClickListener(checkBoxLST);
        
        return convertView;
    }
}
