package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView adapter backed by a Cursor. Subclasses bind a holder from the cursor row that
 * onBindViewHolder(VH, int) has already moved to.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * May be null or closed. Both count as having no rows.
     */
    private Cursor mCursor;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mCursor = cursor;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // getItemCount reports 0 for such a cursor. Getting here means the cursor was closed or
        // dropped without a refresh of the list.
        if (!isCursorValid()) {
            throw new IllegalStateException("onBindViewHolder called without a valid cursor");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    @Override
    public int getItemCount() {
        return isCursorValid() ? mCursor.getCount() : 0;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Swaps in the new cursor (may be null), refreshes the list and closes the old cursor.
     */
    public void changeCursor(Cursor cursor) {
        // Passing the current cursor again returns early, so it is not closed while still in use.
        if (cursor == mCursor) {
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        // By now mCursor points at the new cursor, so no later bind reaches the old one after it
        // is closed.
        notifyDataSetChanged();
        if (oldCursor != null) {
            oldCursor.close();
        }
    }

    // The fragments close the last cursor in onDestroy, so a closed cursor counts as no data.
    private boolean isCursorValid() {
        return mCursor != null && !mCursor.isClosed();
    }
}
