package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo

/** The game runs in landscape, either way up. */
object ScreenOrientationManager {
    fun setScreenOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    }
}
