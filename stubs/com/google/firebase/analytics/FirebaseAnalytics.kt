// Stand-in for Firebase Analytics (a cloud service): each event and its parameters go to Logcat.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = true
    private var userId: String? = null

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun setUserId(id: String?) {
        userId = id
    }

    fun logEvent(name: String, params: Bundle?) {
        if (!collectionEnabled) return
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" }
        Log.i(TAG, "Logging event: name=$name, user=$userId, params={${values ?: ""}}")
    }

    companion object {
        const val TAG = "FA"
        private val instance = FirebaseAnalytics()

        /**
         * The context is ignored here, whereas the real getInstance uses it to start the
         * singleton.
         */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
