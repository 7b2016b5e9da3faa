/*
 * Runs the Firebase start-up flow for one activity: defaultAnalyticsFlow picks a FirebaseApp,
 * initializes analytics, and, when remote config is enabled, starts a remote config sync whose
 * callback reports back later; otherwise it reports at once. The listener it stores gets
 * onComplete after success, after a failed remote config state, after a synchronous exception, or
 * when a sync had already happened. initFirebase is a second entry point that either builds a
 * named FirebaseApp from a string array resource or uses the default app, and then runs the same
 * flow.
 */
package com.renratia.activity.tasks

import android.app.Activity
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.extensions.isDebugApp
import com.renratia.plugin.FirebaseAnalyticsManager
import com.renratia.utils.RemoteConfigInitCallback
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import com.renratia.utils.UnityMessenger
import java.io.IOException
import java.util.Objects

class AnalyticsTool(private val activity: Activity) {
    /**
     * Overwritten by every defaultAnalyticsFlow call, including with null when no listener is
     * passed, and read when the remote config callback fires, so whichever listener is stored at
     * that moment is notified.
     */
    private var analyticsResultListener: AnalyticsResultListener? = null

    /**
     * Picks which entry of the Firebase string array holds the application id: 2 when the package
     * name contains the marker that initAnalytics also checks, else 1.
     */
    private fun getMobileAppIdIndex(): Int {
        return if (activity.packageName.contains("amazon")) 2 else 1
    }

    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")

        try {
            Logging.log(TAG, "Will not init crashlytics, crashlytics has been removed from this version")
        } catch (e: IllegalStateException) {
            Logging.logError(TAG, Objects.requireNonNull(e.message).toString())
        }

        // initialize Analytics
        if (activity.resources.getIdentifier("google_api_key", "string", activity.packageName) != 0) {
            if (FirebaseAnalyticsManager.firebaseAnalytics != null) {
                Logging.log(TAG, "Analytics already initialized")
            } else {
                Logging.log(TAG, "will init firebase analytics")
                FirebaseAnalyticsManager.initializeFirebaseAnalytics(activity)

                // Check whether this is an Amazon build
                if (activity.packageName.contains("amazon")) {
                    // Collection is switched off right after initialization for these packages.
                    FirebaseAnalytics.getInstance(activity)
                        .setAnalyticsCollectionEnabled(false)
                    Logging.log(TAG, "Google Play Services missing, analytics collection remains disabled")
                }
            }
        } else {
            Logging.logError(
                TAG,
                "Failed to initialize FirebaseAnalyticsManager: google_api_key is not exist"
            )
        }
    }

    private fun initFirebaseManually(firebaseAttrArrayRes: Int) {
        Logging.log(TAG, "initFirebaseManually")
        // The array must hold at least six entries: index 5 is the app name, 0 the project id, 1
        // or 2 the application id, 3 the API key and 4 the storage bucket.
        val appName = activity.resources.getStringArray(firebaseAttrArrayRes)[5]
        // An app with the same name is reused instead of created, because
        // FirebaseApp.initializeApp throws when the name is already taken.
        if (FirebaseApp.getApps(activity).any { it.name == appName }) {
            Logging.log(TAG, "FirebaseApp already initialized with name $appName")
            defaultAnalyticsFlow(FirebaseApp.getInstance(appName))
            return
        }

        val options = FirebaseOptions.Builder()
            .setProjectId(activity.resources.getStringArray(firebaseAttrArrayRes)[0])
            .setApplicationId(activity.resources.getStringArray(firebaseAttrArrayRes)[getMobileAppIdIndex()])
            .setApiKey(activity.resources.getStringArray(firebaseAttrArrayRes)[3])
            .setStorageBucket(activity.resources.getStringArray(firebaseAttrArrayRes)[4])
            .build()
        val firebaseApp = FirebaseApp.initializeApp(activity, options, appName)
        Logging.log(TAG, "firebaseApp " + firebaseApp.name)
        defaultAnalyticsFlow(firebaseApp)
    }

    @Throws(IOException::class)
    private fun initRemoteConfig(firebaseApp: FirebaseApp) {
        // An earlier successful sync ends the flow at once without fetching again.
        if (RemoteConfigManager.getInstance(activity.application).hasSyncedWithCloud) {
            Logging.log(TAG, "remote config hasSyncedWithCloud")
            analyticsResultListener?.onComplete()
            return
        }

        Logging.log(TAG, "initRemoteConfig()")
        RemoteConfigManager.getInstance(activity.application).initConfig(firebaseApp,
            object : RemoteConfigInitCallback {
                override fun onRemoteConfigState(state: RemoteConfigState) {
                    // SUCCESS notifies the Unity side and completes; every other state goes to
                    // notifyRemoteConfigInitFailed, which also completes, so any state delivered
                    // here ends the flow.
                    when (state) {
                        RemoteConfigState.SUCCESS -> {
                            Logging.log(TAG, "remote config initialized successfully")
                            UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnRemoteConfigActivationSuccess", "")
                            analyticsResultListener?.onComplete()
                        }
                        else -> notifyRemoteConfigInitFailed(state)
                    }
                }
            })
    }

    /**
     * Failure never blocks start-up: after mapping the state to a message, logging it, sending it
     * to the Unity side and, in debug builds, showing it as a toast, the listener still gets
     * onComplete.
     */
    private fun notifyRemoteConfigInitFailed(status: RemoteConfigState) {
        val message = when (status) {
            RemoteConfigState.FAILED -> "Exception: trying to fetch and activate Remote config"
            RemoteConfigState.FAILED_TOKEN -> "Error: trying to get firebase token"
            RemoteConfigState.FAILED_ID -> "Error: trying to get installation id"
            RemoteConfigState.CANCELLED -> "Remote config init cancelled"
            else -> "unknown error"
        }
        Logging.log(TAG, message)
        UnityMessenger.sendMessage("TocaGrowTool", "InvokeOnRemoteConfigActivationFailed", message)

        if (isDebugApp(activity)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
        analyticsResultListener?.onComplete()
    }

    /**
     * use manualFirebaseApp if FirebaseApp is not initialized in google json, by default we use FirebaseApp.getInstance()
     */
    fun defaultAnalyticsFlow(
        manualFirebaseApp: FirebaseApp? = null,
        listener: AnalyticsResultListener? = null
    ) {
        // FirebaseApp.getInstance throws IllegalStateException when no default app exists, so
        // callers without a manual app depend on the default one being set up.
        val firebaseApp = manualFirebaseApp ?: FirebaseApp.getInstance()
        this.analyticsResultListener = listener // save listener and notify later
        Logging.log(TAG, "FirebaseApp instance: " + firebaseApp.name)

        Logging.log(TAG, "Initializing Analytics!")
        initAnalytics()

        // When remote config is disabled, the flow completes right after analytics initialization.
        if (TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            try {
                initRemoteConfig(firebaseApp)
                return // the remote config callback completes the flow
            } catch (e: Exception) {
                // A synchronous exception from initRemoteConfig falls through to the onComplete
                // below, so the flow still ends.
                Logging.log(TAG, "Missing required permission to launch RemoteConfig + $e")
            }
        }

        analyticsResultListener?.onComplete()
    }

    /**
     * Acts only when the package name contains the first marker and not the second; environment 0
     * builds the staging app by hand, and any other value uses the default app, both running
     * without a listener.
     */
    fun initFirebase(environment: Int) {
        if (!activity.packageName.contains("tocalifeworld")) {
            Logging.log(TAG, "initFirebase do nothing.")
            return
        }

        // Firebase is skipped on Amazon builds.
        if (activity.packageName.contains("amazon")) {
            Logging.log(TAG, "Non-Play device or Play Services not available — skipping Firebase.")
            return
        }

        Logging.log(TAG, "initFirebase for tocalifeworld: $environment")
        // if environment is zero, map the values from the staging resource array to the FirebaseOptions manually
        if (environment == 0) {
            initFirebaseManually(R.array.firebase_staging)
        } else {
            // otherwise use the default FirebaseApp.
            defaultAnalyticsFlow()
        }
    }

    /**
     * Called once the listener has been notified, so later callbacks from this tool no longer
     * reach it.
     */
    fun removeAnalyticsResultListener() {
        analyticsResultListener = null
    }

    companion object {
        val TAG: String = AnalyticsTool::class.java.simpleName

        fun newInstance(activity: Activity): AnalyticsTool {
            return AnalyticsTool(activity)
        }
    }
}
