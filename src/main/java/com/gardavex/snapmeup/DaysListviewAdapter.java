/*
 * Shows seven day rows with checkboxes, Monday first, while callers exchange arrays ordered Sunday
 * first, the day indexing AlarmRecord uses. getCheckboxState and setCheckboxState rotate between
 * the two orders. Checkbox clicks write into checkDay, and getView re-applies it to each row, so
 * ticks survive view recycling.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class DaysListviewAdapter extends BaseAdapter{

	private Context mContext;
	private LayoutInflater mInflater;
	
	/**
	 * Display order: index 0 is Monday and index 6 is Sunday.
	 */
	private String[] listDay = new String[7];
	private boolean[] checkDay = new boolean[7];
	
	public DaysListviewAdapter(Context c){
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		
		listDay[0] = mContext.getResources().getString(R.string.monday);
		listDay[1] = mContext.getResources().getString(R.string.tuesday);
		listDay[2] = mContext.getResources().getString(R.string.wednesday);
		listDay[3] = mContext.getResources().getString(R.string.thursday);
		listDay[4] = mContext.getResources().getString(R.string.friday);
		listDay[5] = mContext.getResources().getString(R.string.saturday);
		listDay[6] = mContext.getResources().getString(R.string.sunday);
		
	}

	@Override
	public int getCount() {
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
	 * Returns a new Sunday-first copy: display slot 6 becomes 0 and slot i-1 becomes i. For
	 * example, only Monday ticked, at display 0, comes back as index 1.
	 */
	public boolean[] getCheckboxState(){
		
		boolean[] newCheckDay = new boolean[7];

		newCheckDay[0] = checkDay[6];
		
		for(int i = 1 ; i < 7 ; i++){
			newCheckDay[i] = checkDay[i-1];
		}
		
		return newCheckDay;
	}
	
	/**
	 * The inverse of getCheckboxState; the array needs at least seven entries, and array[0]
	 * (Sunday) lands in display slot 6.
	 */
	public void setCheckboxState(boolean[] array){
		checkDay[6] = array[0];
		for(int i = 0 ; i < 6 ; i++){
			checkDay[i] = array[i+1];
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView textDay;
	
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.listview_day, parent, false);
		}
		
		textDay = (TextView) convertView.findViewById(R.id.listview_item_day);
		textDay.setText(listDay[position]);
		
		CheckBox checkBoxDay = (CheckBox) convertView.findViewById(R.id.listview_item_checkbox);
		
		// The row may be recycled from another position, so the checkbox is always reset from
		// checkDay.
		if(checkDay[position])checkBoxDay.setChecked(true);
		else checkBoxDay.setChecked(false);
		
		final int position_ = position;
		
		// A new listener with this row's position replaces the old one on recycled views, so
		// clicks write the right slot.
		View.OnClickListener checkBoxLST = new View.OnClickListener() {
			public void onClick(View v) {

				CheckBox myBox = ((CheckBox)v);
				
				if(myBox.isChecked()){
					checkDay[position_] = true;
				}
				else{
					checkDay[position_] = false;
				}
			}
		};
		
		checkBoxDay.setOnClickListener(checkBoxLST);
		
		return convertView;
	}

}
