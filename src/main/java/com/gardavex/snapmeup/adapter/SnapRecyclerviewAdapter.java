/*
 * Binds a list of media files to RecyclerView rows. Each bind records the row's index in its
 * holder, loads a squared thumbnail asynchronously when the path is a valid image path, and shows
 * a play icon for MP4 files. A tap starts ShowImage with that recorded index. A long press opens a
 * dialog whose delete button removes the file from storage and then, through the adapter, from the
 * list. The adapter and its holders read the same list object, so removals go through
 * removeItemAtPosition to keep row indices and the empty-state layout in step.
 */
package com.gardavex.snapmeup.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.ShowImage;
import com.gardavex.snapmeup.util.FileUtil;
import com.gardavex.snapmeup.task.BitmapWorkerTask;

import java.io.File;
import java.util.List;

public class SnapRecyclerviewAdapter extends RecyclerView.Adapter<SnapRecyclerviewAdapter.ViewHolder> {

	/**
	 * Held by reference, so removals made here also change the list the caller passed in.
	 */
	private List<File> itemList;
	/**
	 * Made visible when the last item is removed; this class never hides it again.
	 */
	private LinearLayout layoutNoSnaps;
	private Activity mActivity;
	private Context mContext;

	public SnapRecyclerviewAdapter(Activity activity, LinearLayout layNoSnaps, List<File> itemsList) {
		mActivity = activity;
		mContext = activity;
		layoutNoSnaps = layNoSnaps;
		itemList = itemsList;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		// inflate the item Layout
		View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recyclerview_snap, viewGroup, false);
		ViewHolder vh = new ViewHolder(mActivity, this, v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int i) { // set the data in items	
		// Recorded on every bind so that tap and delete act on the row's current index; a recycled
		// holder gets its new index here.
		viewHolder.setHolderPosition(i);
		
		if (FileUtil.isImagePathValid(itemList.get(i).getAbsolutePath())) {
			
			// use async to display the image in holder
			BitmapWorkerTask.loadBitmap(mActivity, viewHolder.holderImage, BitmapWorkerTask.BITMAP_TYPE_SQUARED, itemList.get(i).getAbsolutePath());
		}
		
		// Both branches set visibility because a recycled holder may still show the icon from an
		// earlier MP4 row.
		if(BitmapWorkerTask.isFileMp4(itemList.get(i).getAbsolutePath())) {
			viewHolder.holderPlayIcon.setVisibility(View.VISIBLE);
		} else {
			viewHolder.holderPlayIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
	View.OnLongClickListener {
		// init the item view's
		public Activity holderActivity;
		public Context holderContext;
		private int holderPosition;
		public SnapRecyclerviewAdapter holderAdapter;
		private List<File> holderList;
		public ImageView holderImage;
		public ImageView holderPlayIcon;

		public ViewHolder(final Activity activity, final SnapRecyclerviewAdapter adapter, View itemView) {
			// Provide a reference to the views for each data item
			super(itemView);

			// get the context
			holderActivity = activity;
			holderContext = activity;
			holderAdapter = adapter;
			holderList = holderAdapter.getItemList();
			holderImage = (ImageView)itemView.findViewById(R.id.snap_image);
			holderPlayIcon = (ImageView)itemView.findViewById(R.id.snap_image_play_icon);
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(holderContext, ShowImage.class);
			// The index comes from the last bind, so ShowImage gets the file's position in the
			// list, for example 2 for the third file.
			intent.putExtra("position", holderPosition);

			holderActivity.startActivity(intent);
		}

		@Override
		public boolean onLongClick(View v) {

			Button dialogButtonDelete, dialogButtonCancel;

			// custom dialog
			final Dialog dialog = new Dialog(holderContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_delete_image);
			// A transparent window background leaves only the dialog layout's own drawing visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

			dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
			dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

			// if button delete is clicked, delete the media and close the custom dialog
			View.OnClickListener dialogDeleteListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// get correct media to be deleted 
					File fileToDelete = new File(holderAdapter.getItemList().get(holderPosition).getAbsolutePath());

					// delete it
					if (fileToDelete.exists()) {	 
						fileToDelete.delete();
					}
					
					// delete it also from the adapter, but passing the current position
					holderAdapter.removeItemAtPosition(holderPosition);

					// finally dismiss the dialog
					dialog.dismiss();
				}
			};

			// if button cancel is clicked, close the custom dialog
			View.OnClickListener dialogCancelListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// finally dismiss the dialog
					dialog.dismiss();
				}
			};

			dialogButtonDelete.setOnClickListener(dialogDeleteListener);
			dialogButtonCancel.setOnClickListener(dialogCancelListener);
			dialog.show();

			// Returning true consumes the long press, so the tap handler does not also open
			// ShowImage.
			return true;
		}

		public void setHolderPosition(int position) {
			holderPosition = position;
		}
	}

	public List<File> getItemList() {
		return itemList;
	}

	/**
	 * Replaces only the reference; rows refresh only after the adapter is notified of the change.
	 */
	public void setItemList(List<File> items) {
		itemList = items;
	}
	
	public void removeItemAtPosition(int position) {
		itemList.remove(position);
		// Rebinds every row so each holder records a fresh index. For example, with three files,
		// deleting index 1 makes the old index 2 row record 1, so a later tap opens the right
		// file.
		notifyDataSetChanged();
		
		if(itemList.isEmpty()) {
			layoutNoSnaps.setVisibility(View.VISIBLE);
		}
	}
}
