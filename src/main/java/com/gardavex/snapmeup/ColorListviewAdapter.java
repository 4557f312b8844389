/*
 * Supplies a list view with sixteen alarm colors, each row showing a localized color name beside a
 * circle tinted with that color. Names and hex codes sit in two parallel arrays that the
 * constructor fills once, so row i of the list, index i of each array and each getter's result all
 * describe the same color. Callers turn a selected position back into a name or code through the
 * two getters.
 */
package com.gardavex.snapmeup;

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

/**
 * The ColorListviewAdapter class fill the listview with the all the possible colors for alarms
 */
public class ColorListviewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Both arrays hold 16 slots and getCount reports listColor.length, so adding a color means
     * growing both arrays and filling the new slot in each.
     */
    private String[] listColor = new String[16];
    private String[] listColorCode = new String[16];

    /**
     * Constructor for the adapter
     */
    public ColorListviewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // This must run before the adapter is used, because every slot stays null until then and a
        // null code would make Color.parseColor throw in getView.
        fillColorArrays();
    }

    public String getColorAtPosition(int position) {
        return listColor[position];
    }

    public String getColorCodeAtPosition(int position) {
        return listColorCode[position];
    }

    @Override
    public int getCount() {
        return listColor.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the color, so callers read colors through
        // getColorAtPosition and getColorCodeAtPosition.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Load the information for the views
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated only when the list has no recycled view to reuse, and attachToRoot
            // is false because the ListView attaches rows itself.
            convertView = mInflater.inflate(R.layout.listview_color, parent, false);
        }
        TextView textColor = (TextView) convertView.findViewById(R.id.listview_item_color);
        textColor.setText(listColor[position]);

        ImageView imageColor = (ImageView) convertView.findViewById(R.id.listview_item_circle_color);
        Drawable roundDrawable = mContext.getResources().getDrawable(R.drawable.shape_color_circle);
        // SRC_ATOP paints the color only over the drawable's opaque pixels, so the circle keeps
        // its shape and takes the chosen color.
        roundDrawable.setColorFilter(Color.parseColor(listColorCode[position]), PorterDuff.Mode.SRC_ATOP);
        // setBackground exists only from JELLY_BEAN (API 16) onward, so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            imageColor.setBackgroundDrawable(roundDrawable);
        else
            imageColor.setBackground(roundDrawable);
        return convertView;
    }

    /**
     * Utility function to fill arrays that will be used by the adapter
     */
    private void fillColorArrays() {
        // These codes are the same strings AlarmRecord.getTextColor switches on, so a code picked
        // here maps back to the same name there; cyan, #00BCD4 at index 12, is AlarmRecord's
        // default color.
        listColor[0] = mContext.getResources().getString(R.string.light_orange);
        listColorCode[0] = "#FF6E40";
        listColor[1] = mContext.getResources().getString(R.string.deep_orange);
        listColorCode[1] = "#FF5722";
        listColor[2] = mContext.getResources().getString(R.string.light_red);
        listColorCode[2] = "#FF5252";
        listColor[3] = mContext.getResources().getString(R.string.red);
        listColorCode[3] = "#F44336";
        listColor[4] = mContext.getResources().getString(R.string.light_pink);
        listColorCode[4] = "#FF4081";
        listColor[5] = mContext.getResources().getString(R.string.pink);
        listColorCode[5] = "#E91E63";
        listColor[6] = mContext.getResources().getString(R.string.purple);
        listColorCode[6] = "#7C4DFF";
        listColor[7] = mContext.getResources().getString(R.string.deep_purple);
        listColorCode[7] = "#673AB7";
        listColor[8] = mContext.getResources().getString(R.string.light_indigo);
        listColorCode[8] = "#536DFE";
        listColor[9] = mContext.getResources().getString(R.string.indigo);
        listColorCode[9] = "#3F51B5";
        listColor[10] = mContext.getResources().getString(R.string.light_blue);
        listColorCode[10] = "#03A9F4";
        listColor[11] = mContext.getResources().getString(R.string.blue);
        listColorCode[11] = "#2196F3";
        listColor[12] = mContext.getResources().getString(R.string.cyan);
        listColorCode[12] = "#00BCD4";
        listColor[13] = mContext.getResources().getString(R.string.teal);
        listColorCode[13] = "#009688";
        listColor[14] = mContext.getResources().getString(R.string.light_green);
        listColorCode[14] = "#8BC34A";
        listColor[15] = mContext.getResources().getString(R.string.green);
        listColorCode[15] = "#4CAF50";
    }
}
