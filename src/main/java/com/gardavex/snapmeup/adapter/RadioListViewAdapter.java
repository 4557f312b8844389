/*
 * Shows rows of text beside an image, taken from two parallel arrays handed in through setList.
 * setList must run before the list view asks for the count, since getCount reads listText's length
 * and fails while it is null. The image array needs at least as many entries as the text array,
 * because getView indexes both with the same position.
 */
package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.snapmeup.R;

public class RadioListViewAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	
	private String[] listText;
	private Drawable[] listImage;
	
	public RadioListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public int getCount() {
		return listText.length;
    }
	
	/**
	 * Returns the position rather than the text or image.
	 */
	public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.listview_radio, parent, false);
    	}
    	
    	TextView textView = (TextView) convertView.findViewById(R.id.listview_item_radio_text);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.listview_item_radio_image);
        
        textView.setText(listText[position]);
        imageView.setImageDrawable(listImage[position]);
        
        return convertView;
    }
    
    // add list to radio list view
    public void setList(String[] listText, Drawable[] listImage) {
    	// Keeps the caller's arrays as given and does not notify the list view, so a change after
    	// the adapter is attached shows only after notifyDataSetChanged.
    	this.listText = listText;
		this.listImage = listImage;
    }  
}
