// Stand-in for androidx.appcompat's AppCompatActivity (an AAR no registry here serves):
// the platform Activity, with its FragmentManager as supportFragmentManager.
package androidx.appcompat.app

import android.app.Activity
import android.app.FragmentManager

@Suppress("DEPRECATION")
open class AppCompatActivity : Activity() {
    val supportFragmentManager: FragmentManager
        get() = fragmentManager
}
