/*
 * Checks with the Google Play licensing library whether this app may run, and reports one yes or
 * no. A refusal or an application error is logged and reported as false.
 */
package com.renratia.life.world

import android.app.Activity
import com.renratia.Logging
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback

/**
 * Asks the Google Play licence server whether this app is licensed and answers on the UI thread.
 */
class WorldLicenseListener(private val activity: Activity) {
    fun checkLicense(onResult: (Boolean) -> Unit) {
        LicenseChecker(activity).checkAccess(object : LicenseCheckerCallback {
            override fun allow(reason: Int) = answer(true)

            override fun dontAllow(reason: Int) {
                log(TAG, "Licence refused: $reason")
                answer(false)
            }

            override fun applicationError(errorCode: Int) {
                Logging.logError(TAG, "Licence check failed: $errorCode")
                answer(false)
            }

            // All three outcomes pass through here, so the caller's lambda always runs on the
            // activity's UI thread.
            private fun answer(allowed: Boolean) = activity.runOnUiThread { onResult(allowed) }
        })
    }

    companion object {
        const val TAG = "WorldLicenseListener"
    }
}
