/*
 * Shows an alarm's list of things to remember in a ListView, with a close button that hands
 * control to the wake helper's afterDismiss. Only the four-argument constructor supplies the alarm
 * and helper that the list and the close action use.
 */
package com.gardavex.snapmeup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.adapter.MemoListviewAdapter;
import com.gardavex.snapmeup.helper.WakeHelper;
import com.gardavex.snapmeup.model.AlarmRecord;

import java.util.ArrayList;

public class CompoundThingMemo extends FrameLayout {
	private WakeHelper wakeHelper;
	private ListView listView;
	private AlarmRecord myAlarm;
	private ImageButton closeButton;
	private Context mContext;
	
	public CompoundThingMemo(Context context) {
		super(context);
		// The three inflater constructors have no alarm and no wake helper: the memo stays empty
		// and its close button does nothing.
		mContext = context;
		initialize(mContext);
	}
	
	public CompoundThingMemo(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize(mContext);
	}
	
	public CompoundThingMemo(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    mContext = context;
	    initialize(mContext);
	}
	
	/**
	 * Constructor for code that builds the memo for a ringing alarm.
	 */
	public CompoundThingMemo(Context context, WakeHelper wakeHelper, AlarmRecord myAlarm) {
		super(context);
		this.mContext = context;
		this.wakeHelper=wakeHelper;
		this.myAlarm = myAlarm;
		initialize(mContext);
	}
	
	private void initialize(Context context){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.compound_thing_memo, this);

		listView = (ListView) findViewById(R.id.listview_memo);
		// myAlarm, when given, must be set before initialize, since the adapter reads its things
		// to remember straight away.
		MemoListviewAdapter memoAdapter = new MemoListviewAdapter(mContext,
				myAlarm != null ? myAlarm.getThingRemember() : new ArrayList<String>());
		listView.setAdapter(memoAdapter);
		
		closeButton = (ImageButton) findViewById(R.id.button_close_memo);
		// closeButtonLST is set by a field initializer, which runs before any constructor body, so
		// it is already non-null here.
		closeButton.setOnClickListener(closeButtonLST);
		
		setSaveEnabled(true);
	}
	
	//LISTENER
	private OnClickListener closeButtonLST = new OnClickListener() {
		@Override
		public void onClick(View view) {
			if (wakeHelper != null)
				wakeHelper.afterDismiss();
		}
	};

	
}
