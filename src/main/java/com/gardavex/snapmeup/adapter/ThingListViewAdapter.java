/*
 * Edits a list of short text entries in place: each row is an EditText bound to one string in the
 * caller's ArrayList, plus a button that removes that entry. The adapter keeps and mutates the
 * list passed to its constructor, so the caller sees every edit, addition and removal. editFilter
 * limits typing to letters, digits and spaces, and each change is stored back trimmed. addThing
 * appends a blank entry only when none is blank, and getThingFromAdapter strips blank entries
 * before returning that same list.
 */
package com.gardavex.snapmeup.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gardavex.snapmeup.R;

import java.util.ArrayList;

public class ThingListViewAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<String> thingRemember;
	
	public ThingListViewAdapter(Context context, ArrayList<String> thingRemember) {
		mContext = context;
		this.thingRemember = thingRemember;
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
        return position;
    }
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The holder is kept in the view's tag so recycled rows skip findViewById, and its ref
		// field records which list index the row shows now, so listeners read the current index
		// when they fire.
		final ViewHolder holder;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.listview_thing, parent, false);
			holder.editText = (EditText) convertView.findViewById(R.id.listview_item_edittext);
			holder.imageButton = (ImageButton) convertView.findViewById(R.id.listview_item_cancel);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Reference of the view
		holder.ref = position;
		
		// Create and set the filter to edit text
		InputFilter[] filters = new InputFilter[1];
		filters[0] = editFilter;
		holder.editText.setFilters(filters);
		
		// The list stores trimmed text, so spaces typed at either end are gone from the list but
		// still shown in the field until the row is bound again.
		holder.editText.setText(thingRemember.get(position));
		
		// An empty entry, such as the one addThing appends, takes focus so the user can type into
		// it at once.
		if (TextUtils.isEmpty(thingRemember.get(position)))
			 holder.editText.requestFocus();

		holder.editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
		    public void afterTextChanged(Editable s) {
				// Reads holder.ref at event time rather than the captured position, because a
				// recycled holder is rebound to another index later.
				thingRemember.set(holder.ref, s.toString().trim());
		    }
		});
		
		holder.imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove(int) deletes by index and shifts later entries down, and the rebind that
				// follows resets each holder's ref to the shifted indices.
				thingRemember.remove(holder.ref);
				notifyDataSetChanged();
			}
		});

        return convertView;
}
	
	private class ViewHolder {
		EditText  editText;
		ImageButton imageButton;
		int ref;
	}
	
	/**
	 * Returning null keeps the typed input unchanged, otherwise the returned text replaces
	 * source[start, end). Pasting "milk, eggs" inserts "milk eggs".
	 */
	private InputFilter editFilter = new InputFilter() {
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder stringBuilder = new StringBuilder(end - start);
			boolean keepOriginal = true;
				
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (isCharAllowed(c)) {
					stringBuilder.append(c);
				}
				else
					keepOriginal = false;
			}
			
			CharSequence allowedDetected = null;
			if (keepOriginal) {
				allowedDetected = null;
			}
			else {
				// When the input carries spans, a SpannableString of the kept characters is
				// returned with the source spans copied on, so the result is still Spanned.
				if (source instanceof Spanned) {
					SpannableString ret = new SpannableString(stringBuilder);
					allowedDetected = ret;
					TextUtils.copySpansFrom((Spanned) source, start, stringBuilder.length(), null, ret, 0);
				}
				else
					allowedDetected = stringBuilder;
			}
			return allowedDetected;
		}
		private boolean isCharAllowed(char c) {
			// isSpaceChar accepts Unicode space separators, so ordinary and non-breaking spaces
			// pass while tabs and newlines are dropped.
			return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
		}
	};
	
	/**
	 * Stops blank rows piling up: with ["milk", ""] nothing is added, and with ["milk"] an empty
	 * entry is appended and shown, where getView gives it focus. An empty list counts as full, so
	 * the first call adds.
	 */
	public void addThing() {
		boolean isFull = true;
		for (int i = 0; i < getCount(); i++) {
			if(TextUtils.isEmpty(thingRemember.get(i))) {
				isFull = false;
				break;
			}
		}
		if (isFull) {
			thingRemember.add("");
			notifyDataSetChanged();
		}
	}
	
	public ArrayList<String> getThingFromAdapter() {
		// Walks from the end so removing index i does not shift entries still to be checked, and
		// returns the adapter's own list without notifying the view.
		for (int i = getCount()-1; i >= 0; i--) {
			if(TextUtils.isEmpty(thingRemember.get(i))) {
				thingRemember.remove(i);
			}
		}
		return thingRemember;
	}
}
