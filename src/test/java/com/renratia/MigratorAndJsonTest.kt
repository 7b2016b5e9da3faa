/*
 * Checks three things under Robolectric. The legacy scene migrator reads unlocked scenes from the
 * old preferences. The obscured device id is stable. Moshi reads and writes Dynamic and rejects
 * missing or null data.
 */
package com.renratia

import android.app.Activity
import android.content.Context
import android.provider.Settings
import com.renratia.scene.migrator.LegacySceneDataMigrator
import com.renratia.util.AndroidDeviceIdHelper
import com.renratia.utils.Dynamic
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigratorAndJsonTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The calls below take no context argument; the activity is made
        // UnityPlayer.currentActivity before them.
        UnityPlayer.currentActivity = activity
    }

    @Test
    fun migratorReadsUnlockedScenesAndEmptyFeatures() {
        activity.getSharedPreferences("lifeserver", Context.MODE_PRIVATE).edit()
            .putStringSet("com.renratia.ScenesResponse.scenes", setOf("beach")).commit()
        assertEquals("[\"beach\"]", LegacySceneDataMigrator.getUnlockedScenes())
        // No feature key was written, so the absent set comes back as an empty JSON array.
        assertEquals("[]", LegacySceneDataMigrator.getUnlockedFeatures())
    }

    @Test
    fun deviceIdIsObscuredTheSameEachTime() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // SHA-1 of "abc"
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", AndroidDeviceIdHelper.obscureDeviceId())
        // Two calls in a row must give the same value.
        assertEquals(AndroidDeviceIdHelper.obscureDeviceId(), AndroidDeviceIdHelper.obscureDeviceId())
    }

    @Test
    fun dynamicRoundTripAndMissingData() {
        val adapter = Moshi.Builder().build().adapter(Dynamic::class.java)
        val json = """{"data":{"name":"Rita","pets":["cat"],"home":{"rooms":2.0}}}"""
        val dynamic = adapter.fromJson(json)!!
        // Moshi reads JSON numbers as Double and nested objects as Maps, so the expected value is
        // 2.0 inside a Map.
        assertEquals(mapOf("rooms" to 2.0), dynamic.data["home"])
        // Writing back must give exactly the input text, key order and the 2.0 included.
        assertEquals(json, adapter.toJson(dynamic))
        // A missing or null data field is refused because data is a non-null property.
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"other":1}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"data":null}""") }
    }
}
