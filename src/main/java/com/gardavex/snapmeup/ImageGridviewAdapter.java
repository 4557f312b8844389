/*
 * Shows the images from the "Snap Me Up" folder in public Pictures as a grid, newest first. The
 * constructor lists and sorts the folder once, into parallel path and name arrays indexed by grid
 * position. getView passes each path to loadBitmap, which installs a BitmapWorkerDrawable tied to
 * a BitmapWorkerTask before starting that task.
 */
package com.gardavex.snapmeup;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.gardavex.snapmeup.view.SquareImageView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class ImageGridviewAdapter extends BaseAdapter{
	
	private static final int BITMAP_TYPE_NORMAL = 1;
	/**
	 * Type code passed to BitmapWorkerTask for grid cells.
	 */
	private static final int BITMAP_TYPE_SQUARED = 2;

	private Context mContext;
	private LayoutInflater mInflater;
	
	/**
	 * Stays null when external storage is not mounted, which leaves listFile null and the grid
	 * empty.
	 */
	private File file;
	private File[] listFile;
	
	private String[] FileName;
	private String[] FilePath;
	
	public ImageGridviewAdapter(Context c){
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		    file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Snap Me Up");
		    // Creates the folder if it is missing; the result is ignored and isDirectory is
		    // checked below.
		    file.mkdirs();
		}
		
		if(file != null && file.isDirectory())
		{
		    listFile = file.listFiles();
		    
		    // Check if it exists
		    if(listFile != null){
		    	
		    	// Sort the array, newest first
			    Arrays.sort(listFile, new Comparator<File>(){
			        public int compare(File f1, File f2)
			        {
			            // Comparing f2 against f1 reverses the natural order, so larger
			            // lastModified values come first.
			            return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
			        } 
			    });
	    	
		    	// Filled in the sorted order, so position i matches listFile[i].
		    	FilePath = new String[listFile.length];
				FileName = new String[listFile.length];
				
				// Get the path and name of each file
				for(int i = 0;i < listFile.length;i++)
				{
					FilePath[i] = listFile[i].getAbsolutePath();
					FileName[i] = listFile[i].getName();
				}
		    }
		}
	}

	@Override
	public int getCount() {
		// Returns zero when the folder was unavailable or could not be listed.
		return (listFile != null) ? listFile.length : 0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Positions follow the sorted order, so 0 is the newest file.
	 */
	public String getFilePathFromPosition(int position){
		return FilePath[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.gridview_image, null);
		}
		
		SquareImageView imageView = (SquareImageView) convertView.findViewById(R.id.gridview_image);
		loadBitmap(BITMAP_TYPE_SQUARED, imageView, FilePath[position]);
		
		return convertView;
	}
	
	//--------------------------------------------------
	// FUNCTIONS TO HANDLE ASYNC TASK OF SETTING BITMAP
	//--------------------------------------------------
	private void loadBitmap(int type, SquareImageView squareImageView, String filePath) {
	    // A task starts only when cancelPotentialWork returns true. The drawable holding the task
	    // is set on the view before execute, linking the view to its pending load.
	    if (BitmapWorkerTask.cancelPotentialWork(filePath, squareImageView)) {
	        final BitmapWorkerTask task = new BitmapWorkerTask(type, squareImageView, null);
	        final BitmapWorkerDrawable asyncDrawable = new BitmapWorkerDrawable(task);
	        squareImageView.setImageDrawable(asyncDrawable);
	        task.execute(filePath);
	    }
	}
}
