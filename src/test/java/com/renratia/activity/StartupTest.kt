/*
 * Drives RenraTiaMainActivity through Robolectric as a launcher would and checks what start-up
 * leaves behind. Old game preferences move into the package-named file, test-kit extras are stored
 * there, and the game activity starts with the extras passed on while the launcher finishes. It
 * also checks that the skip-init extra leaves preferences alone and that an Error result starts
 * nothing. A result from a redeem launched by WorldNativeBridge must reach the bridge, which then
 * leaves the EventBus.
 */
package com.renratia.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.renratia.activity.tasks.Error
import com.renratia.installAppProviders
import com.renratia.life.world.WorldNativeBridge
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = installAppProviders(context)

    private fun launch(extras: Map<String, Any>): RenraTiaMainActivity {
        val intent = Intent(Intent.ACTION_MAIN).setClassName(context, RenraTiaMainActivity::class.java.name)
        // Only Boolean and String extras are handled; any other value type fails the String cast.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val launcher = Robolectric.buildActivity(RenraTiaMainActivity::class.java, intent).setup().get()
        // Runs the queued main-thread work so the start-up flow gets as far as starting the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle()
        return launcher
    }

    @Test
    fun launchMigratesPrefsStoresTestKitAndStartsGame() {
        // Old values sit in the file named after the game activity; score and name must be copied,
        // but the TocaTestKitPort entry must not.
        context.getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE).edit()
            .putInt("score", 3).putString("name", "Rita").putInt("TocaTestKitPort", 8080).commit()
        // The port extra is blank, and afterwards no TocaTestKitPort entry is left; the
        // automatedtest string "12" is stored as the int 12 under RenraTiaTestArray.
        val launcher = launch(mapOf("automatedtest" to "12", "port" to " ", "deviceid" to "dev-1", "ipaddress" to "localhost"))

        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        assertEquals(3, prefs.getInt("score", 0))
        assertEquals("Rita", prefs.getString("name", null))
        assertEquals(12, prefs.getInt("RenraTiaTestArray", 0))
        assertFalse(prefs.contains("TocaTestKitPort"))
        assertEquals("dev-1", prefs.getString("TocaTestDeviceId", null))
        assertEquals("localhost", prefs.getString("TocaTestKitIP", null))

        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(RenraTiaGameActivity::class.java.name, next.component?.className)
        assertEquals("12", next.getStringExtra("automatedtest"))
        // Once the game activity is started, the launcher finishes itself.
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun skipInitLeavesPrefsAndStartsGame_errorDoesNotStartGame() {
        context.getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE).edit().putInt("score", 3).commit()
        val launcher = launch(mapOf(RenraTiaGameActivity.ARGS_SKIP_INIT to true, "deviceid" to "dev-1"))
        // With skip init the package-named file stays empty, even though a deviceid extra was
        // given.
        assertTrue(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(RenraTiaGameActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)

        // Only created and then cleared, so any started activity after this can come only from the
        // Error result.
        val other = Robolectric.buildActivity(RenraTiaMainActivity::class.java).create().get()
        shadowOf(other).clearNextStartedActivities()
        other.onFragmentComplete(Error("no network"))
        assertNull(shadowOf(other).nextStartedActivity)
    }

    @Test
    fun activityResultReachesBridgeWhichUnregisters() {
        // A made-up installed app with a StandaloneRedeemActivity, so the redeem launch can
        // resolve its target.
        val redeem = ActivityInfo().apply { name = "com.other.app.StandaloneRedeemActivity"; packageName = "com.other.app" }
        val info = PackageInfo().apply { packageName = "com.other.app"; activities = arrayOf(redeem) }
        redeem.applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.other.app" }
        info.applicationInfo = redeem.applicationInfo
        shadowOf(context.packageManager).installPackage(info)

        val game = Robolectric.buildActivity(RenraTiaGameActivity::class.java).setup().get()
        // The bridge starts the redeem for a result from the game activity and registers on the
        // EventBus to wait for it.
        WorldNativeBridge.launchRedeem("com.other.app")
        val started = shadowOf(game).nextStartedActivityForResult
        assertEquals(ComponentName("com.other.app", "com.other.app.StandaloneRedeemActivity"), started.intent.component)
        assertTrue(EventBus.getDefault().isRegistered(WorldNativeBridge))

        // The result passes through RenraTiaGameActivity.onActivityResult, whose posted event
        // makes the bridge unregister.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertFalse(EventBus.getDefault().isRegistered(WorldNativeBridge))
    }
}
