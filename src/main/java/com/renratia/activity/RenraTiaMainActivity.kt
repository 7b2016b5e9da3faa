/*
 * Starts the app: onCreate sets orientation, layout and configuration, may migrate player prefs
 * and store test-kit extras, then hosts an AnalyticsFragment until it reports back through
 * onFragmentComplete. On AnalyticsComplete it launches RenraTiaGameActivity with this activity's
 * extras and finishes; on Error it only logs. Activity results are rebroadcast on the default
 * EventBus.
 */
package com.renratia.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.tasks.AnalyticsComplete
import com.renratia.activity.tasks.AnalyticsFragment
import com.renratia.activity.tasks.Error
import com.renratia.activity.tasks.FragmentResult
import com.renratia.activity.tasks.OnFragmentResultListener
import com.renratia.events.Events
import com.renratia.extensions.isDebugApp
import com.renratia.extensions.isInteger
import com.renratia.utils.ResourceUtil
import com.renratia.utils.ScreenOrientationManager
import org.greenrobot.eventbus.EventBus

class RenraTiaMainActivity : AppCompatActivity(), OnFragmentResultListener {
    companion object {
        val TAG: String = RenraTiaMainActivity::class.java.simpleName
    }

    /**
     * Orientation, layout, configuration and preference setup all run before super.onCreate, while
     * the fragment is added only after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        if (isDebugApp(this)) {
            Logging.enableDebugging()
        }
        ScreenOrientationManager.setScreenOrientation(this)
        setContentView(R.layout.main)

        TocaConfiguration.init(this)

        // The extra defaults to false, so an ordinary launch both migrates player prefs and
        // records test-kit extras, while a launch with the flag set to true skips both.
        val skipInit =
            intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)
        if (!skipInit) {
            initPlayerPrefs()
            initTestKit()
        }

        super.onCreate(savedInstanceState)

        // Always stay forever in this fragment. Once analytics are loaded, RenraTiaGameActivity will be started.
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.main_container, AnalyticsFragment.newInstance())
            .commitAllowingStateLoss()
    }

    /**
     * The base call runs first, then the same request code, result code and possibly null data are
     * posted as an OnActivityResultEvent for any subscriber.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode, data))
    }

    override fun onPause() {
        super.onPause()
        Logging.log(TAG, "onPause()")
    }

    override fun onResume() {
        super.onResume()
        Logging.log(TAG, "onResume()")
    }

    override fun onPostResume() {
        Logging.log(TAG, "onPostResume()")
        super.onPostResume()
    }

    /**
     * Copy player prefs from the old location if the current location's prefs are empty.
     */
    private fun initPlayerPrefs() {
        // Migration runs only while the package-named preferences file holds no keys at all, so
        // once any key is stored there this method copies nothing.
        Logging.log(TAG, "initPlayerPrefs()")
        // Get pref's location used for current app version...
        val currentPrefs = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
        // Abort, pref's are already set.
        if (currentPrefs.all.isNotEmpty()) return

        // Everything below this line will migrate player prefs.

        val oldPrefs =
            this.getSharedPreferences("RenraTiaGameActivity", Context.MODE_PRIVATE)
        val prefs = oldPrefs?.all
        val editor = currentPrefs.edit()

        val dataMap = prefs?.entries
        for ((key, value) in dataMap!!) {
            // Only Int, Float and String values are copied; entries of any other type, such as
            // Boolean or Long, are left behind.
            when (value) {
                is Int -> {
                    editor.putInt(key, value)
                }
                is Float -> {
                    editor.putFloat(key, value)
                }
                is String -> {
                    editor.putString(key, value)
                }
            }
        }

        // commit writes synchronously, so the copied values are stored before onCreate goes on.
        editor.commit()
    }

    /**
     * Reads the test kit values from the intent extras and stores them in the shared preferences.
     * Integer values are stored as ints, blank values remove the key.
     */
    private fun initTestKit() {
        Logging.log(TAG, "initTestKit")
        val sp =
            applicationContext.getSharedPreferences(ResourceUtil.getSharedPreferenceName(this), Context.MODE_PRIVATE)

        // Each pair maps a preference key to the intent extra it is read from; an absent extra
        // leaves the stored value untouched.
        for ((key, value) in mapOf(
            "RenraTiaTestArray" to "automatedtest",
            "TocaTestKitIP" to "ipaddress",
            "TocaTestKitPort" to "port",
            "TocaTestDeviceId" to "deviceid"
        )) {
            val extra = intent.getStringExtra(value)
            if (extra == null) {
                Logging.log(TAG, "No string extra for $value")
                continue
            }
            // The checks run in order integer, blank, string: an extra of "8080" that passes
            // isInteger is stored as int 8080, whitespace-only text removes the key, and other
            // text is stored unchanged, each in its own asynchronous edit.
            if (isInteger(extra)) sp.edit().putInt(key, extra.toInt()).apply()
            else if (extra.isBlank()) sp.edit().remove(key).apply()
            else sp.edit().putString(key, extra).apply()
        }
    }


    /**
     * Only AnalyticsComplete moves on to the game activity; an Error is only logged and leaves
     * this activity on the fragment.
     */
    override fun onFragmentComplete(result: FragmentResult) {
        Logging.logWarning(TAG, "onFragmentComplete: " + result.javaClass.simpleName)
        if (result is AnalyticsComplete) {
            Logging.logWarning(TAG, "Analytics initialized")

            startGameActivity()

        } else if (result is Error) {
            Logging.logError(TAG, "An exception occurred: " + result.msg)
        }
    }

    private fun replaceFragment(activity: RenraTiaMainActivity, fragment: Fragment) {
        val fragmentManager = activity.supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(R.id.main_container, fragment)
        transaction.addToBackStack(null)
        try {
            transaction.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "IllegalStateException, probably performed after saveinstancestate: " + e.message)
        }
    }

    /**
     * All extras are forwarded, including the skip-init flag when present, so the game activity
     * sees the same launch arguments before this activity finishes.
     */
    private fun startGameActivity() {
        Logging.logWarning(TAG, "startGameActivity")
        val intent = Intent(this@RenraTiaMainActivity, RenraTiaGameActivity::class.java)
        intent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_NO_ANIMATION
        )
        val extras = this.intent.extras
        if (extras != null) {
            intent.putExtras(extras)
        }
        Logging.logWarning(TAG, "starting activity")
        startActivity(intent)

        if (!isFinishing) {
            finish()
        }
    }
}
