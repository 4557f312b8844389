/*
 * Decides on each construction whether to ask the user to rate the app, keeping its state in the
 * "Rate" shared preferences. The constructor calls initialize and then appLaunched. initialize
 * loads the stored values, or seeds defaults on the first run. appLaunched shows the dialog only
 * when the user has not opted out, the dialog count is below MAX_DIALOG_DISPLAY, and
 * DAYS_AFTER_REMIND days have passed since the stored date. The Rate button opens the store page
 * and sets the opt-out flag for good. The Later button resets the date to now and raises the
 * count, which restarts the wait.
 */
package com.gardavex.snapmeup.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.gardavex.snapmeup.R;

public class RateHelper {

	private static final int DAYS_AFTER_REMIND = 3;
	private static final int MAX_DIALOG_DISPLAY = 5;
	
	private static final String RATE = "Rate";
	private static final String INITIALIZED = "Initialized";
	private static final String DATE_FIRST_LAUNCH = "DateFirstLaunch";
	private static final String NUMBER_DIALOG_DISPLAY = "NumberDialogDisplay";
	private static final String DONT_SHOW_AGAIN = "DontShowAgain";
	
	private Context mContext;

	private SharedPreferences sharedPreferences;
	private String initialized;
	private long dateFirstLaunch;
	private int numberDialogDisplay;
	private boolean dontShowAgain;

	public RateHelper(Context context) {
		mContext = context;

        initialize();
        appLaunched();
	}

	private void initialize() {
		sharedPreferences = mContext.getSharedPreferences(RATE, Context.MODE_PRIVATE);
		
		initialized = sharedPreferences.getString(INITIALIZED, null);
		
		// Any non-null "Initialized" value means the defaults were written before; the value
		// itself is never checked.
		if(initialized != null) {
			// load all the variables
			dateFirstLaunch = sharedPreferences.getLong(DATE_FIRST_LAUNCH, -1);
			numberDialogDisplay = sharedPreferences.getInt(NUMBER_DIALOG_DISPLAY, -1);
			dontShowAgain = sharedPreferences.getBoolean(DONT_SHOW_AGAIN, false);
		} else {
			// first time user
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(INITIALIZED, "yap");
			editor.putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis());
			editor.putInt(NUMBER_DIALOG_DISPLAY, 0);
			editor.putBoolean(DONT_SHOW_AGAIN, false);
			editor.apply(); // committing change
			
			// set all the variables
			dateFirstLaunch = System.currentTimeMillis();
			numberDialogDisplay = 0;
			dontShowAgain = false;
		}
	}

	private void appLaunched() {
		if (!dontShowAgain) {
			if(numberDialogDisplay < MAX_DIALOG_DISPLAY) {
				// 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which still fits in an int, so the sum
				// is computed without overflow.
				if(System.currentTimeMillis() >= dateFirstLaunch + (DAYS_AFTER_REMIND * 24 * 60 * 60 * 1000)) {
					showRateDialog();
				}
			}
		}
	}

	private void showRateDialog() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_rate);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		Button dialogButtonRate = (Button) dialog.findViewById(R.id.button_rate);
		Button dialogButtonLater = (Button) dialog.findViewById(R.id.button_later);
		
		View.OnClickListener rateLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                String url = "https://play.google.com/store/apps/details?id=com.gardavex.snapmeup";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                mContext.startActivity(i);
                
                SharedPreferences.Editor editor = sharedPreferences.edit();
				// After the user rates, appLaunched never shows the dialog again.
				editor.putBoolean(DONT_SHOW_AGAIN, true);
				editor.apply(); // committing change
                
                dialog.dismiss();
            }
        };

        View.OnClickListener laterLST = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	SharedPreferences.Editor editor = sharedPreferences.edit();
				// Moving the date forward means the next prompt comes three days after this tap.
				// After five Later taps, the count reaches MAX_DIALOG_DISPLAY and the prompts
				// stop. Closing the dialog without either button stores nothing, so the dialog
				// shows again on the next construction.
				editor.putLong(DATE_FIRST_LAUNCH, System.currentTimeMillis());
				editor.putInt(NUMBER_DIALOG_DISPLAY, numberDialogDisplay + 1);
				editor.apply(); // committing change
            	
            	dialog.dismiss();
            }
        };
        
        dialogButtonRate.setOnClickListener(rateLST);
        dialogButtonLater.setOnClickListener(laterLST);
        
		dialog.show();
	}
}
