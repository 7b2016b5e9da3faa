import android.content.Intent
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.renratia.activity.RenraTiaMainActivity
import com.renratia.installAppProviders
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android's launcher does, lets the start-up flow run,
 * and prints which activity was started next and with which extras.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Android installs the manifest's content providers before the app runs; Robolectric leaves that to the host
        installAppProviders(context)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "start-app-device")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, RenraTiaMainActivity::class.java.name)
            .putExtra("ipaddress", System.getProperty("ipaddress", "127.0.0.1"))
        val launcher = Robolectric.buildActivity(RenraTiaMainActivity::class.java, launch).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val next = shadowOf(launcher).nextStartedActivity
        println("Started: ${next?.component?.className}")
        next?.extras?.keySet()?.forEach { println("  extra $it = ${next.extras?.get(it)}") }
        println("Launcher finishing: ${launcher.isFinishing}")
    }
}
