// Stand-in for androidx.fragment's Fragment (an AAR no registry here serves): the platform Fragment.
package androidx.fragment.app

import android.app.Activity

@Suppress("DEPRECATION")
open class Fragment : android.app.Fragment() {
    fun requireActivity(): Activity =
        activity ?: throw IllegalStateException("Fragment $this not attached to an activity.")
}
