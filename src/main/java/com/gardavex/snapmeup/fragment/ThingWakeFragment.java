/*
 * Shows the alarm's things to remember as tinted cards and lets the user tap each one away,
 * finishing the host activity once none are left. onCreateView registers the fragment as the host
 * WakeUp activity's currentFragment, takes the list from the host's myAlarm and attaches
 * ThingAdapter. The adapter reads and removes items in thingList directly, so the list and the
 * cards stay in step.
 */
package com.gardavex.snapmeup.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.WakeUp;
import com.gardavex.snapmeup.model.AlarmRecord;

import java.util.ArrayList;

public class ThingWakeFragment extends Fragment {


    private View inflatedView;
    private Context mContext;

    private RecyclerView recyclerView;
    private ThingAdapter thingAdapter;

    /**
     * Items shown, taken from AlarmRecord.getThingRemember; the adapter removes tapped items from
     * this list itself.
     */
    private ArrayList<String> thingList;;

    /**
     * Registers this fragment with the host before initialize, which also reads the host's alarm.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflatedView = inflater.inflate(R.layout.fragment_wake_thing, container, false);
        mContext = getActivity();

        ((WakeUp)getActivity()).currentFragment = this;

        initialize();

        return inflatedView;
    }


    /**
     * thingList must be set before the adapter is attached, because getItemCount reads it.
     */
    private void initialize()   {

        thingList = getAlarm().getThingRemember();

        findAndFillRecyclerView();
    }

    private void findAndFillRecyclerView()  {

        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);

        thingAdapter = new ThingAdapter();
        recyclerView.setAdapter(thingAdapter);
    }

    private AlarmRecord getAlarm()  {
        return ((WakeUp)getActivity()).myAlarm;
    }


    private class ThingAdapter extends RecyclerView.Adapter<ThingAdapter.ViewHolder>    {

        public ThingAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.recyclerview_thing,parent,false);

            ThingAdapter.ViewHolder vh = new ThingAdapter.ViewHolder(itemView);

            return vh;
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.textView.setText(thingList.get(position));
        }

        @Override
        public int getItemCount() {
            return thingList.size();
        }

        /**
         * Each card is tinted with the alarm's darker colour, and the whole item view listens for
         * taps.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public CardView cardView;
            public TextView textView;

            public ViewHolder(View view)
            {
                super(view);

                cardView = (CardView) view.findViewById(R.id.cardview);
                textView = (TextView) view.findViewById(R.id.textview);
                cardView.setCardBackgroundColor(getAlarm().getDarkerColor());

                view.setOnClickListener(this);
            }


            /**
             * Removes the tapped item and rebinds every row with notifyDataSetChanged. For
             * example, with three items a tap on the middle one leaves two, shown at positions 0
             * and 1; removing the last item finishes the activity.
             */
            @Override
            public void onClick(View v) {

                // getAdapterPosition can return NO_POSITION (-1) during layout changes, and
                // remove(-1) would throw, so such a tap is ignored.
                if(getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                thingList.remove(getAdapterPosition());
                thingAdapter.notifyDataSetChanged();

                if(thingList.isEmpty())
                    getActivity().finish();

            }

        }
    }



}
