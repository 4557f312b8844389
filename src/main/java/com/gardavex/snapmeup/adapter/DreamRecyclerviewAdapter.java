package com.gardavex.snapmeup.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.ShowDream;
import com.gardavex.snapmeup.helper.DatabaseHelper;
import com.gardavex.snapmeup.model.DreamRecord;
import com.gardavex.snapmeup.task.BitmapWorkerTask;

/**
 * Adapter for the dream list bound from a cursor of dream rows; it also toggles the no-dream
 * layout.
 */
public class DreamRecyclerviewAdapter extends CursorRecyclerViewAdapter<DreamRecyclerviewAdapter.ViewHolder> {
	
	private Context mContext;
	private Activity mActivity;
	private DatabaseHelper databaseHelper;
	private LinearLayout layoutNoDreams;
	
	public DreamRecyclerviewAdapter(Activity activity, LinearLayout noLayout, Cursor cursor) {
		super(activity, cursor);
		
		mActivity = activity;
		mContext = activity; // Collect context to get string from resource
		layoutNoDreams = noLayout;
		databaseHelper = new DatabaseHelper(mContext); // Collect databaseHelper to handle click action
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_dream, parent, false);
		ViewHolder vh = new ViewHolder(mActivity, databaseHelper, this, itemView);
		return vh;
	}
	
	@Override
	public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
		
		// The cursor position is stored for ShowDream, which receives only this index, so it stays
		// valid only while both lists use the same row order.
		viewHolder.setHolderPosition(cursor.getPosition());
		DreamRecord dream = databaseHelper.fillDreamFromCursor(cursor);
		dream.setContext(mContext); // Set context to get String from Resources
		viewHolder.setHolderDream(dream);  // Hold dream information to handle click or delete
		// An image is loaded only when the dream has a non-empty path; otherwise holderImage goes
		// back to the layout's default image, so a recycled holder drops the previous dream's.
		if (dream.getImagePath() != null && ! dream.getImagePath().equals(""))
			BitmapWorkerTask.loadBitmap(mActivity, viewHolder.holderImage, BitmapWorkerTask.BITMAP_TYPE_NORMAL, dream.getImagePath());
		else
			viewHolder.holderImage.setImageResource(R.drawable.image_default_dream);
		
		viewHolder.holderName.setText(dream.getName());
		// getStory must not return null here, or equals throws.
		if (dream.getStory().equals(""))
			viewHolder.holderStory.setVisibility(View.GONE);
		else {
			viewHolder.holderStory.setVisibility(View.VISIBLE);
			viewHolder.holderStory.setText(dream.getStory());
		}
	}
	
	/**
	 * This function call when need to refresh layout. For example after change a dream
	 * This function is also call inside holder (in class ViewHolder)
	 */
	public void refresh() {
		
		Cursor dreamCursor = databaseHelper.getAllDreamCursor();
		changeCursor(dreamCursor);
		// A null cursor is treated like an empty one and shows the no-dream layout.
		if (dreamCursor != null && dreamCursor.getCount() > 0)
			layoutNoDreams.setVisibility(View.GONE); // Hide layout_no_dreams when have a dream
		else
			layoutNoDreams.setVisibility(View.VISIBLE);  // Show layout_no_dreams when have no dream
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		
		public DatabaseHelper holderDatabaseHelper;
		public DreamRecyclerviewAdapter holderAdapter;
		public DreamRecord holderDream;
		private int holderPosition;
		public Context holderContext;
		public Activity holderActivity;
		
		private CardView cardView;
		private TextView holderName, holderStory;
		private ImageView holderImage;
		
		public ViewHolder(Activity activity, DatabaseHelper db, DreamRecyclerviewAdapter adapter, View view) {
			super(view);
			
			holderActivity = activity;
			holderContext = activity;
			holderDatabaseHelper = db; // Collect databaseHelper to handle click action
			holderAdapter = adapter; // Collect adapter to refresh after deleting a dream
			cardView = (CardView) view.findViewById(R.id.dream_card_view);
			holderName = (TextView) view.findViewById(R.id.dream_name);
			holderStory = (TextView) view.findViewById(R.id.dream_story);
			holderImage = (ImageView) view.findViewById(R.id.dream_image);
			
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}
		
		public void setHolderDream(DreamRecord dream) {
			
			holderDream = dream;
		}
		
		public void setHolderPosition(int position) {
			
			holderPosition = position;
		}
		
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(holderContext, ShowDream.class);
			intent.putExtra("position", holderPosition);
			holderActivity.startActivity(intent);
		}
		
		@Override
		public boolean onLongClick(View v) {
			
			final Dialog dialog = new Dialog(holderContext);
			// Hide Dialog Title
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_delete_dream);
			// Make dialog Background Transparent.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
			Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);
			
			// Define Delete Dream Dialog EventListener
			View.OnClickListener deleteLST = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					// Delete dream in database here
					holderDatabaseHelper.deleteDream(holderDream.getId());
					// Refresh adapter when delete a dream
					holderAdapter.refresh();
					
					dialog.dismiss();
				}
			};
			
			View.OnClickListener cancelLST = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					dialog.dismiss();
				}
			};
			
			// Set listeners to our buttons
			dialogButtonDelete.setOnClickListener(deleteLST);
			dialogButtonCancel.setOnClickListener(cancelLST);
			
			dialog.show();
			
			return true;
		}
	}
}
