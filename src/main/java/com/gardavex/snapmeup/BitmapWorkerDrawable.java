package com.gardavex.snapmeup;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

/**
 * Subclass of Drawable that will temporarily turn each ImageView to the color white and also keep
 * a reference to the associated BitmapWorkerTask
 */
public class BitmapWorkerDrawable extends ColorDrawable {
    private WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

    public BitmapWorkerDrawable(BitmapWorkerTask bitmapWorkerTask) {
        super(Color.WHITE);
        // Held weakly so the placeholder does not keep a finished or abandoned task alive.
        bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }
}
