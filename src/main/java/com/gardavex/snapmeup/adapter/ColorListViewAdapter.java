/*
 * Supplies a list view with twelve colour rows, each showing a localized name beside a circle
 * tinted with the matching hex code, and offers static lookups that other code can use without an
 * adapter instance. The two parallel static arrays form one table: index i of colorNameId and
 * index i of colorCode describe the same colour, so both must keep the same length and order.
 * getView draws a row through the static helpers, and getColorNameFromCode searches the same table
 * from code back to name.
 */
package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardavex.snapmeup.R;

public class ColorListViewAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	
	
	/**
	 * Parallel to colorCode, and getCount uses this array's length, so a name added here without a
	 * matching code would make getColorCodeAtPosition throw for the extra row.
	 */
	public static final int[] colorNameId = new int[] { R.string.color_banana, R.string.color_orange, R.string.color_red, R.string.color_pink,
		R.string.color_light_purple, R.string.color_purple, R.string.color_indigo, R.string.color_blue,
		R.string.color_cyan, R.string.color_teal, R.string.color_green, R.string.color_gray };
	/**
	 * getColorNameFromCode compares these with String.equals, so a lookup must use exactly this
	 * spelling: "#FF5252" matches red, while "#ff5252" falls through to the default name.
	 */
	public static final String[] colorCode = new String[] { "#F3BE22", "#FF6E40", "#FF5252", "#F33273",
		"#7C4DFF", "#673AB7", "#3F51B5", "#536DFE",
		"#00BCD4", "#009688", "#8BC34A", "#607D8B" };
	
	public ColorListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}
	
	public int getCount() {
		return colorNameId.length;
    }
	
	/**
	 * Returns the position itself rather than a colour, and callers map it back through the static
	 * helpers.
	 */
	public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	if(convertView == null) {
    		convertView = mInflater.inflate(R.layout.listview_color, parent, false);
    	}
    	
    	// display color name
        TextView textColor = (TextView) convertView.findViewById(R.id.listview_item_color);
        textColor.setText(getColorNameAtPosition(mContext, position));
        
        // display color code by a colored circle
        ImageView imageColor = (ImageView) convertView.findViewById(R.id.listview_item_circle_color);
        Drawable roundDrawable = mContext.getResources().getDrawable(R.drawable.shape_color_circle);
        // SRC_ATOP paints the colour only over the shape's existing pixels, so the circle keeps
        // its outline and stays transparent around it.
        roundDrawable.setColorFilter(Color.parseColor(getColorCodeAtPosition(position)), PorterDuff.Mode.SRC_ATOP);
        // setBackground only exists from API 16, so older versions need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        	imageColor.setBackgroundDrawable(roundDrawable);
        else
        	imageColor.setBackground(roundDrawable);
        
        return convertView;
    }
    
    /**
     * A position outside 0..11 throws ArrayIndexOutOfBoundsException.
     */
    public static String getColorNameAtPosition(Context context, int position) {
    	return context.getResources().getString(colorNameId[position]);
    }
    
    public static String getColorCodeAtPosition(int position) {
    	return colorCode[position];
    }

    /**
     * Linear scan where the first matching code wins, and an unmatched or null code yields the
     * color_default string. For "#009688" the loop stops at i = 9 and returns the teal name.
     */
    public static String getColorNameFromCode(Context context, String code) {
    	String colorName = context.getResources().getString(R.string.color_default);
    	
    	for (int i = 0; i < colorNameId.length; i++) {
    		if (colorCode[i].equals(code) ) {
    			colorName = getColorNameAtPosition(context, i);
    			break;
    		}
    	}
    	
    	return colorName;
    }
}
