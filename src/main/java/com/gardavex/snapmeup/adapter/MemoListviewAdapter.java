/*
 * Supplies a ListView with one text row per string in the given list, inflating a memo row only
 * when the list has no old row to reuse and then setting that row's text to the string at its
 * position.
 */
package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardavex.snapmeup.R;

import java.util.ArrayList;

public class MemoListviewAdapter extends BaseAdapter {

    private Context mContext; // Context of application
    private ArrayList<String> thingRemember;  // Things to remember shown in the list

    private LayoutInflater mInflater; // Inflater to load listview_memo.xml

    public MemoListviewAdapter(Context context, ArrayList<String> things) {
        mContext = context;
        thingRemember = things;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return thingRemember.size();
    }

    @Override
    public Object getItem(int position) {
        return thingRemember.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes if items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycle view
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.listview_memo, parent, false);

        TextView textMemo = (TextView) convertView.findViewById(R.id.listview_item_memo);
        textMemo.setText(thingRemember.get(position));

        return convertView;
    }
}
