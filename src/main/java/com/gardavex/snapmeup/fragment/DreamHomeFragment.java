/*
 * Shows the saved dreams as a list of cards with name, story and date, and lets the user write a
 * new dream, open one, or delete one. onCreateView builds the list with an adapter that has no
 * cursor. Each onResume fetches a fresh cursor of all dreams, swaps it in, and shows an empty
 * layout when there are no rows; onDestroy closes the adapter's cursor. The database helper,
 * purchase data and ad counter are read from fields of the host Home activity. When the ad counter
 * says an ad is due, WriteDream starts only after the ad closes; otherwise the action is counted
 * and WriteDream starts at once.
 */
package com.gardavex.snapmeup.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.Home;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.WriteDream;
import com.gardavex.snapmeup.adapter.CursorRecyclerViewAdapter;
import com.gardavex.snapmeup.helper.AdCounterHelper;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.model.PurchaseData;
import com.google.android.gms.ads.AdListener;

import java.text.DateFormat;

/**
 * Home Fragment : Dream
 */
public class DreamHomeFragment extends Fragment
{
    /**
     * The host activity, set in onCreateView; used for inflating, intents, resources and dialogs.
     */
    private Context mContext;
    private View inflatedView;
    /**
     * Built in findAndSetRecyclerView. onResume and onDestroy dereference it.
     */
    private DreamAdapter dreamAdapter;
    private RecyclerView recyclerView;
    /**
     * Visible while the cursor is null or has no rows.
     */
    private LinearLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here; the fragment manager adds the view to the container.
        inflatedView = inflater.inflate(R.layout.fragment_home_dream, container, false);

        // Required for this fragment's menu callbacks to be called.
        setHasOptionsMenu(true);
        mContext = getActivity();

        // Runs after mContext is set, because the layout manager is built with it.
        initialize();

        return inflatedView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Drops any items already in the menu before this fragment's items are inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_home_dream, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            case R.id.menu_write_dream:
                // With no ad helper the writer opens at once; otherwise shouldShowAd, given the
                // premium flag, decides whether an ad comes first.
                if(getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium()))
                {
                    AdListener adListener = new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd(); // Preload next ad

                            // Started only from the close callback, so the writer appears after
                            // the ad is dismissed.
                            Intent mIntent = new Intent(mContext, WriteDream.class);
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else
                {
                    // No ad this time: the action is recorded so it counts toward the next ad.
                    if(getAdCounterHelper() != null)
                        getAdCounterHelper().addAction();

                    Intent mIntent = new Intent(mContext, WriteDream.class);
                    startActivity(mIntent);
                }

                // Handled on both paths, even when the writer is still waiting on the ad.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on every resume, so dreams saved or changed in WriteDream appear on return.
        dreamAdapter.refresh();
    }

    @Override
    public void onDestroy()
    {
        // Null until the first refresh, hence the check before closing.
        if(dreamAdapter.getCursor() != null)
            dreamAdapter.getCursor().close();

        super.onDestroy();
    }

    /*** RecyclerView Adapter for dream Object ***/
    private class DreamAdapter extends CursorRecyclerViewAdapter<DreamAdapter.ViewHolder>
    {
        @Override
        public DreamAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated against the parent for layout params and not attached; RecyclerView
            // attaches it.
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_dream, parent, false);
            DreamAdapter.ViewHolder vh = new DreamAdapter.ViewHolder(itemView);

            return vh;
        }

        @Override
        public void onBindViewHolder(DreamAdapter.ViewHolder viewHolder, Cursor cursor)
        {
            // Builds a record from the row the cursor is currently on, then stores it in the
            // holder for the click handlers.
            DreamRecord myDream = getDatabaseHelper().fillDreamFromCursor(cursor);
            myDream.setContext(mContext);
            viewHolder.setDream(myDream);

            // Style card
            viewHolder.cardView.setCardBackgroundColor(Color.parseColor(myDream.getColor()));

            // Texts
            viewHolder.textName.setText(myDream.getName());
            viewHolder.textStory.setText(myDream.getStory());

            // A date-only formatter in the default locale's default style, so no time of day is
            // shown. format accepts a Date or a Number of epoch milliseconds.
            DateFormat df = DateFormat.getDateInstance();
            viewHolder.textDate.setText(df.format(myDream.getTime()));
        }

        public void refresh()
        {
            // Queries all dreams again and swaps the new cursor into the adapter.
            Cursor dreamCursor = getDatabaseHelper().getAllDreamCursor();
            changeCursor(dreamCursor);

            // Runs after changeCursor, so it checks the new cursor.
            handleEmptyLayout();
        }

        /**
         * Keeps one card's views and the dream bound to it. Tap opens the dream in WriteDream;
         * long press offers deletion.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
        {
            public TextView textName, textStory, textDate;
            public CardView cardView;
            /**
             * Replaced on every bind; the click handlers read it when the event fires.
             */
            public DreamRecord dream;

            public ViewHolder(View view)
            {
                super(view);
                cardView = (CardView) view.findViewById(R.id.cardview);
                textName = (TextView) view.findViewById(R.id.dream_name);
                textStory = (TextView) view.findViewById(R.id.dream_story);
                textDate = (TextView) view.findViewById(R.id.dream_date);

                // The whole card receives tap and long-press events.
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // Same ad gating as the menu item, but WriteDream is opened for this dream.
                if(getAdCounterHelper() != null && getAdCounterHelper().shouldShowAd(getPurchase().getPremium()))
                {
                    // The id is taken at the tap, as the holder may be rebound to another row
                    // before the ad closes.
                    final int dreamId = dream.getId();
                    AdListener adListener = new AdListener()
                    {
                        @Override
                        public void onAdClosed()
                        {
                            super.onAdClosed();
                            getAdCounterHelper().reloadAd(); // Preload next ad

                            Intent mIntent = new Intent(mContext, WriteDream.class);
                            // The "id" extra tells WriteDream which dream to open. The menu path
                            // sends no id.
                            mIntent.putExtra("id", dreamId);

                            // Start intent
                            startActivity(mIntent);
                        }
                    };
                    getAdCounterHelper().showAd(adListener);
                }
                else
                {
                    if(getAdCounterHelper() != null)
                        getAdCounterHelper().addAction();

                    Intent mIntent = new Intent(mContext, WriteDream.class);
                    // Read at tap time, since the intent is built immediately.
                    mIntent.putExtra("id", dream.getId());

                    // Start intent
                    startActivity(mIntent);
                }
            }

            @Override
            public boolean onLongClick(View view)
            {
                // Create Dialog
                final Dialog dialog = new Dialog(mContext);
                // Window features must be requested before setContentView, or Android throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView textView = (TextView) dialog.findViewById(R.id.textview_dialog_delete);
                // dialog_delete is a shared layout, so the message is set for the dream case here.
                textView.setText(mContext.getResources().getString(R.string.dialog_delete_dream));

                Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                // A dream has nothing scheduled, so deleting the row and reloading the list is all
                // that is needed.
                View.OnClickListener deleteLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Delete dream from database
                        getDatabaseHelper().deleteDream(dream.getId());

                        // Refresh adapter
                        refresh();

                        // Dismiss dialog
                        dialog.dismiss();
                    }
                };
                // Cancel only closes the dialog.
                View.OnClickListener cancelLST = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Dismiss dialog
                        dialog.dismiss();
                    }
                };
                dialogButtonDelete.setOnClickListener(deleteLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();

                // Consumes the long press, so the tap handler does not also open WriteDream.
                return true;
            }

            /**
             * Called from onBindViewHolder on every bind.
             */
            public void setDream(DreamRecord myDream)
            {
                dream = myDream;
            }
        }

        /**
         * A null cursor and an empty cursor both show the empty layout.
         */
        public void handleEmptyLayout()
        {
            if(getCursor() != null && getCursor().getCount() > 0)
                emptyLayout.setVisibility(View.GONE);
            else
                emptyLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Created with a null cursor; rows arrive on the first refresh.
         */
        public DreamAdapter(Activity activity, Cursor c)
        {
            super(activity, c);
        }
    }

    /***
     * ------ initialize needed stuffs ------
     */

    private void initialize()
    {
        // emptyLayout must be found before refresh calls handleEmptyLayout.
        emptyLayout = (LinearLayout) inflatedView.findViewById(R.id.layout_empty);

        findAndSetRecyclerView();
    }

    private void findAndSetRecyclerView() {
        // The list is laid out vertically by a LinearLayoutManager.
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recyclerview_dream);

        // Setting RecyclerView
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        // If you know the size of RecyclerView won't change , set the Arg as True
        recyclerView.setHasFixedSize(true);

        // A rebuilt view replaces the adapter, so the old adapter's cursor is closed first.
        if(dreamAdapter != null && dreamAdapter.getCursor() != null)
            dreamAdapter.getCursor().close();
        // The new adapter starts with no cursor and stays empty until onResume calls refresh.
        dreamAdapter = new DreamAdapter(getActivity(), null);
        recyclerView.setAdapter(dreamAdapter);
    }

    /**
     * Casts the host to Home. This fails with ClassCastException under another activity, or with
     * NullPointerException while detached.
     */
    private DatabaseHelper getDatabaseHelper() {
        return ((Home) getActivity()).databaseHelper;
    }

    /**
     * Its premium flag is passed to shouldShowAd.
     */
    private PurchaseData getPurchase() {
        return ((Home) getActivity()).mPurchase;
    }

    /**
     * May be null. Callers check it before deciding on an ad, except the close callbacks, which
     * run only after an ad was shown.
     */
    private AdCounterHelper getAdCounterHelper() {
        return ((Home) getActivity()).adCounterHelper;
    }

}
