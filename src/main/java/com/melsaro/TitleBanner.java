package com.melsaro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a short text to the user. Called on the GL thread, so the toast is posted to the main
 * thread.
 */
class TitleBanner {
    static void show(String text, Context context) {
        // Toasts need a Looper thread, and the GL thread has none.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
    }
}
