/*
 * Configures the Batch SDK once when the app process starts, setting the push sender id and then
 * the API key in onCreate.
 */
package com.gardavex.snapmeup.general;

import android.support.multidex.MultiDexApplication;

import com.batch.android.Batch;
import com.batch.android.Config;

public class CoolApplication extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        Batch.Push.setGCMSenderId("YOUR_GCM_SENDER_ID");
        Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
    }
}
