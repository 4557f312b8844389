/*
 * Runs a background loop that, every COOLDOWN milliseconds, moves the task named in the start
 * intent to the front while WakeHelper reports the wake activity as hidden. onStartCommand starts
 * the loop and onDestroy ends it through the shared isRunning flag.
 */
package com.gardavex.snapmeup.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.gardavex.snapmeup.helper.WakeHelper;

public class ReviveAlarmService extends Service{
	
	//	constants declaration 
	
	public static final int COOLDOWN = 150;
	
	//	variable declaration 
	private ActivityManager am;
	private Thread cycleThread;
	/**
	 * Declared volatile so the loop thread sees onDestroy setting it to false.
	 */
	private volatile boolean isRunning = false;
	private int taskId;
	
	//	service lifecycle
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.isRunning = true;
		
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// -1 marks a missing extra, and with it the loop never moves any task.
		taskId = intent.getIntExtra("taskId", -1);
		
		cycleThread = new Thread(new Runnable() {
			public void run() {				
				while(isRunning){
					try {
						Thread.sleep(COOLDOWN);
						
                        synchronized(this){
                        	//	bring the alarm task back to front while the wake screen is hidden
                        	if(!WakeHelper.isWakeActivityVisible && taskId != -1){
                        		am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                        	}
                        }
					} catch (InterruptedException e) { }
				}
			}
		});
		
		cycleThread.start();

		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		this.isRunning = false;
		
		if (cycleThread != null){
			// The interrupt wakes the thread from its sleep, so it rechecks isRunning without
			// waiting out the 150 ms; the loop swallows the resulting exception.
			cycleThread.interrupt();
			cycleThread = null;
		}
		
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
