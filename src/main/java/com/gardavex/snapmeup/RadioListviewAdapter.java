/*
 * Feeds a list of radio rows, each pairing a text with an image, from two parallel arrays supplied
 * through setList. getView reuses a recycled row when one is given, otherwise inflates
 * listview_radio, then fills both views from the same index.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class RadioListviewAdapter extends BaseAdapter
{

    private String[] listText;
    private Drawable[] listImage;

    private LayoutInflater mInflater;
    private Context mContext;

    public RadioListviewAdapter (Context context)
    {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // setList must run before the list asks for its count, or listText is null and this throws
        // NullPointerException.
        return listText.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the text at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        if (v == null)
        {
            v = mInflater.inflate(R.layout.listview_radio, parent, false);
        }

        TextView listItemText = (TextView) v.findViewById(R.id.listview_item_radio_text);
        ImageView listItemImage = (ImageView) v.findViewById(R.id.listview_item_radio_image);
        listItemText.setText(listText[position]);
        // The same position indexes the image array, so it must be at least as long as the text
        // array.
        listItemImage.setImageDrawable(listImage[position]);

        return v;
    }

    public void setList(String[] text, Drawable[] image)
    {
        // setList does not call notifyDataSetChanged, so a list already on screen is not redrawn
        // by this call alone.
        listText = text;
        listImage = image;
    }
}
