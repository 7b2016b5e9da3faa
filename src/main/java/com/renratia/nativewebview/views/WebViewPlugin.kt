/*
 * Refers to at most one AndroidWebView, creating and showing it on the activity's UI thread and
 * destroying it on close. The activity is held only weakly, so closing after it is gone falls back
 * to destroying from the calling thread.
 */
package com.renratia.nativewebview.views

import android.app.Activity
import android.util.Log
import java.lang.ref.WeakReference

class WebViewPlugin {
    private var androidWebView: AndroidWebView? = null
    private var activityRef: WeakReference<Activity>? = null

    fun closeWebView() {
        val activity = activityRef?.get()

        if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
            activity.runOnUiThread {
                androidWebView?.destroy()
                androidWebView = null
            }
        } else {
            // Fallback: destroy directly if activity is not valid
            Log.w("WebViewPlugin", "Cannot close WebView: Activity is not valid")
            androidWebView?.destroy()
            androidWebView = null
        }

        // Cleared so a later close with no open finds no activity.
        activityRef = null
    }

    fun openWebView(context: Activity, props: WebViewProperties) {
        activityRef = WeakReference(context)

        context.runOnUiThread {
            androidWebView = AndroidWebView()
            androidWebView?.show(context, props)
        }
    }
}
