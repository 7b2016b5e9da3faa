/*
 * Runs the Firebase start-up under Robolectric. A world-app activity gets the named staging
 * Firebase app and tells Unity that remote config was activated. The default analytics flow calls
 * its listener only after that message. Remote config values come back typed from the defaults,
 * and analytics event names and parameters are cleaned and cut. Each test starts with installed
 * providers, no RemoteConfigManager instance and an empty log, and checks results through the logs
 * Robolectric captures.
 */
package com.renratia.plugin

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.renratia.activity.tasks.AnalyticsResultListener
import com.renratia.activity.tasks.AnalyticsTool
import com.renratia.installAppProviders
import com.renratia.utils.RemoteConfigInitCallback
import com.renratia.utils.RemoteConfigManager
import com.renratia.utils.RemoteConfigState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An activity of the world app, whose package the Firebase start-up checks for. */
class WorldActivity : Activity() {
    override fun getPackageName() = "com.renratia.tocalifeworld"
}

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        installAppProviders(app)
        // Clears the singleton by reflection, so each test builds its own manager and none is
        // reused from an earlier test.
        RemoteConfigManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        ShadowLog.clear()
    }

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun stagingStartUpInitsNamedAppAndTellsUnity() {
        val activity = Robolectric.buildActivity(WorldActivity::class.java).setup().get()
        AnalyticsTool.newInstance(activity).initFirebase(0)
        shadowOf(Looper.getMainLooper()).idle()
        val staging = FirebaseApp.getInstance("staging")
        assertEquals("renratia-staging", staging.options.projectId)
        assertEquals("staging-googleplay-app-id", staging.options.applicationId)
        // Messages sent to Unity appear in the log under the Unity tag, so the check reads the
        // log.
        assertTrue(logs("Unity").contains("UnitySendMessage TocaGrowTool.InvokeOnRemoteConfigActivationSuccess()"))
    }

    @Test
    fun defaultFlowCompletesListenerOnceRemoteConfigIsActive() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val configActiveOnCompletion = mutableListOf<Boolean>()
        AnalyticsTool.newInstance(activity).defaultAnalyticsFlow(listener = object : AnalyticsResultListener {
            override fun onComplete() {
                // Records, at the moment the listener runs, whether the activation message was
                // already sent; one true entry means a single call, made after activation.
                configActiveOnCompletion += logs("Unity").contains("UnitySendMessage TocaGrowTool.InvokeOnRemoteConfigActivationSuccess()")
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), configActiveOnCompletion)
        // The default flow also leaves the analytics instance set.
        assertNotNull(FirebaseAnalyticsManager.firebaseAnalytics)
    }

    @Test
    fun remoteConfigTypedValuesFromDefaults() {
        val manager = RemoteConfigManager(app)
        var received: RemoteConfigState? = null
        manager.initConfig(FirebaseApp.getInstance(), object : RemoteConfigInitCallback {
            override fun onRemoteConfigState(state: RemoteConfigState) { received = state }
        })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(RemoteConfigState.SUCCESS, received)
        // Each default comes back in its declared type: a number as Long, a boolean as Boolean, a
        // string as String.
        assertEquals(12L, manager.getRemoteConfig("max_characters"))
        assertEquals(true, manager.getRemoteConfig("show_store"))
        assertEquals("Welcome", manager.getRemoteConfig("welcome_text"))
        // A name missing from the defaults gives an empty string.
        assertEquals("", manager.getRemoteConfig("not_in_defaults"))
        // Keys come in this fixed order, not sorted.
        assertEquals(listOf("welcome_text", "show_store", "max_characters"), manager.getRemoteConfigs().keys.toList())
        assertEquals("renratia-local", manager.getFirebaseProjectName())
    }

    @Test
    fun eventsAreCleanedAndCut() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        FirebaseAnalyticsManager.initializeFirebaseAnalytics(app)
        val long = "x".repeat(150)
        // Invalid characters become underscores and leading non-letters are dropped, so "1
        // level-up!" gives "1_level_up_" and then "level_up_". "pet name" becomes "pet_name", and
        // the 150-character value is cut to 100.
        FirebaseAnalyticsManager.trackEventWithProperties("1 level-up!", """{"score":3,"pet name":"$long"}""")
        val event = logs("FA").single()
        // Only one event line was logged under the FA tag.
        assertTrue(event, event.startsWith("Logging event: name=level_up_, user="))
        assertTrue(event, event.contains("pet_name=${"x".repeat(100)}, score=3}"))
        // The raw Android id must not appear in the logged event.
        assertTrue(!event.contains("device-1"))

        // Malformed JSON logs no event, so the count stays at one.
        FirebaseAnalyticsManager.trackEventWithProperties("broken", "{not json")
        assertEquals(1, logs("FA").size)
    }
}
