/*
 * Shows Toast messages through one shared instance, logging each request at debug level first.
 */
package com.renratia.view;

import android.app.Activity;
import android.widget.Toast;

import com.renratia.Logging;

/**
 * Shows short messages to the player as a Toast.
 */
public class TocaToast {
    private static final String TAG = TocaToast.class.getSimpleName();
    private static final TocaToast INSTANCE = new TocaToast();

    public enum ToastIcon { FAIL, NONE }

    public static TocaToast getInstance() {
        return INSTANCE;
    }

    public void toastMessage(final Activity activity, final String message, ToastIcon icon, final int duration) {
        Logging.log(TAG, "toastMessage(" + message + ", " + icon + ")");
        // Posted to the UI thread so callers on any thread may use it; the icon only appears in
        // the log.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, duration).show();
            }
        });
    }
}
