package com.renratia

import android.content.Context

/**
 * The store platform this build runs on: Amazon packages are Kindle builds, all others Google Play.
 */
object TocaConfiguration {
    const val REMOTE_CONFIG_ENABLED = true

    enum class Platform { GooglePlay, Kindle }

    var platform: Platform = Platform.GooglePlay
        private set

    fun init(context: Context) {
        platform = if (context.packageName.contains("amazon")) Platform.Kindle else Platform.GooglePlay
    }
}
