/*
 * Shows saved naps as colored cards in a list by reading them from a database cursor. newView
 * inflates an empty listview_nap row and bindView fills it in. bindView turns the cursor's current
 * row into an AlarmRecord through the DatabaseHelper made in the constructor, then copies its
 * hour, minute, name and color into the card.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NapListviewAdapter extends CursorAdapter
{
    private Context mContext;
    private LayoutInflater mInflater;
    private Cursor mCursor;
    private DatabaseHelper databaseHelper;

    public NapListviewAdapter(Context context, Cursor cr, int flags)
    {
        super(context, cr, flags);
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mCursor = cr;
        databaseHelper = new DatabaseHelper(mContext);
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor)
    {
        //fetching Nap from cursor.
        AlarmRecord myNap = databaseHelper.fillAlarmFromCursor(cursor);
        // The record gets the context stored at construction, not the context argument of
        // bindView.
        myNap.setAlarmContext(mContext);
        //init listview item.
        CardView napCardView = (CardView) v.findViewById(R.id.nap_card_view);
        RelativeLayout napBox = (RelativeLayout) v.findViewById(R.id.nap_box);
        TextView napHour = (TextView) v.findViewById(R.id.nap_hour);
        TextView napMinute = (TextView) v.findViewById(R.id.nap_minute);
        TextView napName = (TextView) v.findViewById(R.id.nap_name);
        //set TextViews.
        napHour.setText(myNap.getTextHour());
        // Only the minute view carries the colon, so a minute text of "30" shows as ":30" beside
        // the hour view.
        napMinute.setText(":" + myNap.getTextMinute() );
        napName.setText(myNap.getName());
        //set cardview.
        napCardView.setCardBackgroundColor(Color.parseColor(myNap.getColor()));
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        // attachToRoot is false because the ListView adds the row itself; passing parent still
        // lets the XML root's layout params apply.
        View v = mInflater.inflate(R.layout.listview_nap, parent, false);
        return v;
    }


}
