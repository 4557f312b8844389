package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.helper.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The ChronologyListviewAdapter class fills the listview from the results of an SQL query.
 */
public class ChronologyListviewAdapter extends CursorAdapter {

    private DatabaseHelper databaseHelper;
    private Context mContext;
    private LayoutInflater mInflater;
    private Cursor mCursor;

    /**
     * Constructor for the adapter
     */
    public ChronologyListviewAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mCursor = cursor;
        databaseHelper = new DatabaseHelper(mContext);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // Get the information from the cursor
        long time = cursor.getLong(cursor.getColumnIndex("time"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);

        // Set a date format for the textual value
        SimpleDateFormat formatDate = new SimpleDateFormat("dd MMMM yyyy");

        // Initialize the different fields of the listview
        TextView textHour = (TextView) view.findViewById(R.id.chronology_hour);
        TextView textMinute = (TextView) view.findViewById(R.id.chronology_minute);
        TextView textName = (TextView) view.findViewById(R.id.chronology_name);
        TextView textDate = (TextView) view.findViewById(R.id.chronology_date);

        // Fill the values of the listview
        textHour.setText(String.valueOf(c.get(Calendar.HOUR_OF_DAY)));
        textMinute.setText(":" + addFirstZero(c.get(Calendar.MINUTE)));
        textName.setText(name);
        // Formats the raw millisecond value directly, which gives the same date as the Calendar
        // above.
        textDate.setText(formatDate.format(time));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Views are not attached to the parent here; the list attaches them.
        return mInflater.inflate(R.layout.listview_chronology, parent, false);
    }

    /**
     * Utility function to add a first zero to a given integer
     *
     * @return The integer as a string with a first zero if needed
     */
    private String addFirstZero(int value) {
        String correctedValue;
        if (value >= 0 && value < 10)
            correctedValue = "0" + String.valueOf(value);
        else
            correctedValue = String.valueOf(value);
        return correctedValue;
    }
}
