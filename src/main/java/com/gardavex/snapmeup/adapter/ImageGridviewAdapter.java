/*
 * Feeds a grid with the files in the "Snap Me Up" folder of the public Pictures directory, newest
 * first, and turns touches on each cell into opening a viewer or a delete prompt. The constructor
 * builds the file list once. FilePath and FileName are parallel arrays, indexed by the same grid
 * position that getView, the touch listener and the ShowImage intent use. Each cell gets its own
 * OnTouchImageListener, which highlights the thumbnail and decides between a tap, a long press and
 * a scroll. After a delete, the hosting MySleepySnap activity is asked to refresh the grid,
 * because this adapter never rescans the folder itself.
 */
package com.gardavex.snapmeup.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.gardavex.snapmeup.MySleepySnap;
import com.gardavex.snapmeup.R;
import com.gardavex.snapmeup.ShowImage;
import com.gardavex.snapmeup.view.SquareImageView;
import com.gardavex.snapmeup.task.BitmapWorkerTask;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The ImageGridview list view adapter.
 */
public class ImageGridviewAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private String[] FilePath;
    private String[] FileName;

    private File file;
    private File[] listFile;

    public ImageGridviewAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);

        // Get the directory for the user's public pictures directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), "Snap Me Up");
            // The result of mkdirs is not checked; the isDirectory test below covers a folder that
            // could not be created.
            file.mkdirs();
        }

        if (file != null && file.isDirectory()) {
            // listFiles can return null; then both arrays stay null and getCount reports 0, so
            // getView is never asked for a position.
            listFile = file.listFiles();

            if (listFile != null) {

                // Newest files first
                Arrays.sort(listFile, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Comparing f2 to f1 sorts by descending modification time; files changed
                        // at 1000 and 2000 ms end up ordered 2000, then 1000.
                        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                    }
                });

                // Create a String array for FilePathStrings
                FilePath = new String[listFile.length];
                FileName = new String[listFile.length];

                // Create a String array for FileNameStrings
                for (int i = 0; i < listFile.length; i++) {
                    // Get the path of the image file
                    FilePath[i] = listFile[i].getAbsolutePath();
                    FileName[i] = listFile[i].getName();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return listFile != null ? listFile.length : 0;
    }

    @Override
    public Object getItem(int position) {
        // getItem and getItemId both return the position itself rather than the file.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused as they are, and a new touch listener replaces the old one
        // below, so taps act on the current position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.gridview_image, null);
        }

        SquareImageView image = (SquareImageView) convertView.findViewById(R.id.gridview_image);

        // Images are decoded off the main thread, sampled to a grid square.
        BitmapWorkerTask.loadBitmap((Activity) mContext, image, BitmapWorkerTask.BITMAP_TYPE_SQUARED, FilePath[position]);

        image.setOnTouchListener(new OnTouchImageListener(position));

        ImageView playIcon = (ImageView) convertView.findViewById(R.id.gridview_play_icon);

        // Visibility is set in both branches because a recycled cell may still show the play icon
        // from a video.
        if (BitmapWorkerTask.isFileMp4(FilePath[position])) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        return convertView;
    }

    public class OnTouchImageListener implements View.OnTouchListener {
        private float mDownX;
        private float mDownY;
        /**
         * Movement in pixels on either axis beyond which the press counts as a scroll: a press
         * down at (10, 10) followed by a move to (14, 10) differs by 4 > 3, which cancels both the
         * tap and the long press.
         */
        private final float SCROLL_THRESHOLD = 3;
        /**
         * True from ACTION_DOWN until a scroll or the long press fires; ACTION_UP opens the viewer
         * only while it is true.
         */
        private boolean isOnClick;

        /**
         * The handler is created on the thread that runs getView, the UI thread, so the long-press
         * runnable and its dialog run there too.
         */
        private final Handler handler = new Handler();

        private int mPosition;

        private Runnable longPressedRUN = new Runnable() {
            public void run() {

                // Cleared first so that the release ending this long press does not also open the
                // viewer.
                isOnClick = false;

                /**
                 * Dialog deleting the image or video file.
                 */
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_delete_image);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // set the custom dialog components - buttons
                Button dialogButtonDelete = (Button) dialog.findViewById(R.id.button_delete);
                Button dialogButtonCancel = (Button) dialog.findViewById(R.id.button_cancel);

                // Delete Button onClick Listener
                View.OnClickListener deleteLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Delete the file from the file system.
                        File media = new File(FilePath[mPosition]);
                        if (media.exists()) {
                            media.delete();
                        }
                        //Refresh the gridview by calling the refresh method from the main activity.
                        ((MySleepySnap) mContext).refreshGrid();
                        dialog.dismiss();
                    }
                };

                // Cancel Button onClick Listener
                View.OnClickListener cancelLST = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                };

                // Assign onClick Listener to the buttons
                dialogButtonDelete.setOnClickListener(deleteLST);
                dialogButtonCancel.setOnClickListener(cancelLST);

                dialog.show();
            }
        };


        public OnTouchImageListener(int position) {
            mPosition  = position;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    ImageView view = (ImageView) v;
                    // Tinting the drawable gives press feedback, which ACTION_UP and ACTION_CANCEL
                    // clear.
                    view.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.white_transparent), PorterDuff.Mode.SRC_ATOP);
                    view.invalidate();
                    // The long-press runnable fires after the system long-press timeout unless an
                    // up, a cancel or a scroll removes it first.
                    handler.postDelayed(longPressedRUN, ViewConfiguration.getLongPressTimeout());
                    isOnClick = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    ImageView view1 = (ImageView) v;
                    view1.getDrawable().clearColorFilter();
                    view1.invalidate();
                    handler.removeCallbacks(longPressedRUN);

                    // Only a release completes a tap; a cancelled gesture opens nothing.
                    if (isOnClick && event.getAction() == MotionEvent.ACTION_UP) {
                        Intent intent = new Intent(mContext, ShowImage.class);

                        // The viewer receives only the grid index in this adapter's newest-first
                        // order.
                        intent.putExtra("position",
                                mPosition);
                        mContext.startActivity(intent);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isOnClick) {
                        if ((Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                            handler.removeCallbacks(longPressedRUN);
                            isOnClick = false;
                        }
                    }
                    break;
            }
            // Returning true claims the whole gesture, so this view keeps receiving move and up
            // events after ACTION_DOWN.
            return true;
        }
    }
}
