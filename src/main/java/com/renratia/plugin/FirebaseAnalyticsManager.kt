/*
 * Sends Firebase Analytics events from plain names, Bundles or JSON properties. It keeps one
 * shared FirebaseAnalytics instance, which initializeFirebaseAnalytics must set before any event
 * is sent. Every track method ends in sendEvent, which cleans the event name with
 * toFirebaseValidString and drops the event while the instance is null. JSON properties are
 * converted through toBundle with a 100-character limit.
 */
package com.renratia.plugin

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import com.renratia.Logging
import com.renratia.extensions.toBundle
import com.renratia.extensions.toFirebaseValidString
import org.json.JSONException
import org.json.JSONObject
import java.util.Objects

object FirebaseAnalyticsManager {
    const val FIREBASE_MAX_VALUE_LENGTH = 100
    const val TAG = "FirebaseAnalytics"

    /**
     * Null until initializeFirebaseAnalytics runs, and while it is null every event is dropped
     * without notice.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    private fun sendEvent(eventName: String, bundle: Bundle) {
        val analytics = firebaseAnalytics ?: return
        analytics.logEvent(eventName.toFirebaseValidString(), bundle)
    }

    fun initializeFirebaseAnalytics(context: Context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context)
            // If the hashed ID is null, the thrown exception is caught below. The instance stays
            // set, so events still go out, but no user ID is attached.
            val androidId = AndroidDeviceInfo.getHashedAndroidId(context) ?: throw IllegalStateException("Android ID is null")
            firebaseAnalytics?.setUserId(androidId)
        } catch(e: IllegalStateException) {
            Log.e("FirbAnManager", Objects.requireNonNull(e.message).toString())
        }
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Firebase Track Event - Event=$eventName")
        sendEvent(eventName, Bundle())
    }

    fun trackEventWithBundle(eventName: String, bundle: Bundle) {
        // An empty bundle is not logged, but the event is still sent with a fresh empty Bundle.
        if (!bundle.isEmpty) {
            Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$bundle")
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
      try {
            Logging.log(TAG, "properties json is $propertiesJson")
            // A blank string sends the event with no parameters. Malformed JSON goes to the catch
            // below, and then no event is sent.
            if (!propertiesJson.isBlank()) {
                val properties = JSONObject(propertiesJson)
                Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$properties")
                val bundle = properties.toBundle(FIREBASE_MAX_VALUE_LENGTH)
                sendEvent(eventName, bundle)
            } else {
                sendEvent(eventName, Bundle())
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException - Event=$eventName Properties=${propertiesJson}", e)
        }
    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
	  // An object with no keys skips logging and conversion and sends an empty Bundle.
	  if (properties.length() > 0) {
            Logging.log(TAG, "Firebase Track Event - Event=$eventName Properties=$properties")
            val bundle = properties.toBundle(FIREBASE_MAX_VALUE_LENGTH)
            sendEvent(eventName, bundle)
        } else {
            sendEvent(eventName, Bundle())
        }
    }
}
