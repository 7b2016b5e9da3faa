package com.renratia.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup

object ViewUtil {
    /** Hides the system bars until the user swipes them in. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun enableImmersive(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /** The container that native views are shown in over the game. */
    @JvmStatic
    fun getRootContainer(activity: Activity): ViewGroup =
        com.renratia.nativewebview.views.getRootContainer(activity)
}
