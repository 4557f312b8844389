/*
 * Stores a one-shot boolean in private shared preferences: setDreamFlag raises it, and
 * checkDreamFlag reports it and then removes it.
 */
package com.gardavex.snapmeup.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedResultUtil {
	public static final String DREAM_PREFERENCES = "dreamPreferences";
	public static final String DREAM_FLAG = "dreamFlag";
	
	public static void setDreamFlag(Context context){
		SharedPreferences sp = context.getSharedPreferences(DREAM_PREFERENCES, Context.MODE_PRIVATE);
		sp.edit().putBoolean(DREAM_FLAG, true).commit();
	}
	
	public static boolean checkDreamFlag(Context context){
		boolean isDreamFlagged = false;
		SharedPreferences sp = context.getSharedPreferences(DREAM_PREFERENCES, Context.MODE_PRIVATE);
		if(sp.getBoolean(DREAM_FLAG, false)){
			isDreamFlagged = true;
			// Removing the key means a second check returns false until setDreamFlag is called
			// again.
			sp.edit().remove(DREAM_FLAG).commit();
		}
		return isDreamFlagged;
	}
}
