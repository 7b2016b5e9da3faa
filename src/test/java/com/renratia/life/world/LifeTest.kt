package com.renratia.life.world

import android.app.Activity
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import android.widget.TextView
import com.renratia.plugins.jarfilereader.R
import com.unity3d.player.UnityPlayer
import life.LifeContentProvider
import life.LifeServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.net.BindException

@RunWith(RobolectricTestRunner::class)
class LifeTest {
    companion object {
        init {
            // The life-server stand-in on port 80 of this machine, unless one already runs there
            try { LifeServer.start(80) } catch (e: BindException) { }
        }
    }

    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UnityPlayer.currentActivity = activity
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "life-device")
    }

    private fun prefs() = getLifePrefs(activity)

    @Test
    fun tokenRegistrationSkipAndRetryOn401() {
        WorldNativeBridge.register()
        // Registration runs in the background; this polls up to 100 times at 100 ms, about ten
        // seconds, for the flag.
        for (i in 1..100) if (!prefs().getBoolean(LIFE_SERVER_HAS_REGISTERED, false)) Thread.sleep(100)
        assertTrue(prefs().getBoolean(LIFE_SERVER_HAS_REGISTERED, false))
        assertTrue(prefs().getString(LIFE_SERVER_TOKEN_KEY, "")!!.isNotEmpty())
        // The id is derived from the fixed Android id set in setUp, so it is the same on every
        // run.
        assertEquals("64e6e0cc8ab248b7bc9b20c3852959cb8d0dac7f", WorldNativeBridge.getDeviceId())

        prefs().edit().remove(LIFE_SERVER_TOKEN_KEY).commit()
        WorldNativeBridge.register()
        // The registered flag is still set, so a second register must not fetch a token: the
        // removed token stays empty after a second's wait.
        Thread.sleep(1000)
        assertEquals("", prefs().getString(LIFE_SERVER_TOKEN_KEY, ""))

        prefs().edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        // With a stale token stored, passing true makes the call succeed and replace the token;
        // passing false makes it answer false.
        assertTrue(registerInCloud(activity, activity.packageName, true))
        assertNotEquals("stale", prefs().getString(LIFE_SERVER_TOKEN_KEY, ""))
        prefs().edit().putString(LIFE_SERVER_TOKEN_KEY, "stale").commit()
        assertFalse(registerInCloud(activity, activity.packageName, false))
    }

    @Test
    fun licenceIsRefused() {
        var allowed: Boolean? = null
        WorldLicenseListener(activity).checkLicense { allowed = it }
        // The answer is posted with runOnUiThread, so each 100 ms wait also idles the main looper,
        // for up to 50 rounds.
        for (i in 1..50) if (allowed == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        // The check runs without a Play licence here, so a refusal is expected.
        assertEquals(false, allowed)
    }

    @Test
    fun installedAppsRedeemAndShareTokenWithSameSignerOnly() {
        val signer = arrayOf(Signature("0a0b"))
        // Gives this app a signature that installed apps are compared against.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signatures = signer
        // Installs a package whose LifeContentProvider answers under the package name plus
        // ".LifeContentProvider".
        fun install(packageName: String, signatures: Array<Signature>): LifeContentProvider {
            val app = ApplicationInfo().apply { this.packageName = packageName }
            val provider = ProviderInfo().apply { authority = "$packageName.LifeContentProvider"; name = LifeContentProvider::class.java.name; this.packageName = packageName; applicationInfo = app }
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = app; providers = arrayOf(provider); this.signatures = signatures })
            return Robolectric.setupContentProvider(LifeContentProvider::class.java, provider.authority)
        }
        install("com.other.app", signer)
        val foreign = install("com.foreign.app", arrayOf(Signature("0c0d")))
        val foreignToken = Uri.parse("content://com.foreign.app.LifeContentProvider/token")
        foreign.update(foreignToken, ContentValues().apply { put("token", "foreign-token") }, null, null)
        // The foreign app has another signer, so its token is not picked up and the token stays
        // empty.
        assertEquals("", WorldNativeBridge.getToken())

        val apps = """["com.other.app","com.missing.app"]"""
        // The missing app is left out of the status map; the same-signer app reads simple before
        // its redeem and registered after it.
        assertEquals("""{"com.other.app":"simple"}""", WorldNativeBridge.appStatus(apps))
        assertFalse(WorldNativeBridge.simpleRedeem("com.missing.app"))
        assertTrue(WorldNativeBridge.simpleRedeem("com.other.app"))
        assertEquals("""{"com.other.app":"registered"}""", WorldNativeBridge.appStatus(apps))

        // The shared token goes to the same-signer app, so getToken still finds it after the local
        // copy is removed, while the foreign provider keeps its own token.
        WorldNativeBridge.setTokenWithContext("shared-token", activity)
        prefs().edit().remove(LIFE_SERVER_TOKEN_KEY).commit()
        assertEquals("shared-token", WorldNativeBridge.getToken())
        foreign.query(foreignToken, null, null, null, null)!!.use { it.moveToFirst(); assertEquals("foreign-token", it.getString(0)) }
    }

    /** Runs a standalone redeem to its end; answers whether it registered. */
    private fun redeem(packageName: String? = null): Boolean {
        // Built without creating, so the package name can be swapped for create() alone.
        val controller = Robolectric.buildActivity(StandaloneRedeemActivity::class.java)
        // A Kindle build's package name holds "amazon": it is read while the activity is created. The lock is
        // the one the background work's first preference access takes, so that work sees the name restored.
        val loadedApk = ReflectionHelpers.getField<Any>(activity.baseContext, "mPackageInfo")
        val ownName = ReflectionHelpers.getField<String>(loadedApk, "mPackageName")
        synchronized(Class.forName("android.app.ContextImpl")) {
            ReflectionHelpers.setField(loadedApk, "mPackageName", packageName ?: ownName)
            // finally puts the own name back even when create() throws.
            try { controller.create() } finally { ReflectionHelpers.setField(loadedApk, "mPackageName", ownName) }
        }
        val redeem = controller.start().resume().visible().get()
        // The redeem text uses a typeface other than a plain TextView's default, and the loading
        // animation runs while work goes on.
        assertTrue(redeem.findViewById<TextView>(R.id.redeem_text).typeface != TextView(redeem).typeface)
        assertTrue((redeem.findViewById<ImageView>(R.id.redeem_loading_indicator).background as AnimationDrawable).isRunning)
        // Waits up to about ten seconds for the activity to finish itself, idling the main looper
        // each round.
        for (i in 1..100) if (!redeem.isFinishing) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(redeem.isFinishing)
        // Both runs end with result code 200, so only the registered flag tells them apart.
        assertEquals(200, shadowOf(redeem).resultCode)
        return prefs().getBoolean(LIFE_SERVER_HAS_REGISTERED, false)
    }

    @Test
    fun standaloneRedeemRefusedOnGooglePlayAndRegisteredOnKindle() {
        // With the own package name the build counts as Google Play and the redeem does not
        // register; a name holding "amazon" makes it a Kindle build, and the redeem registers.
        assertFalse(redeem())
        assertTrue(redeem("com.renratia.amazon.world"))
    }
}
