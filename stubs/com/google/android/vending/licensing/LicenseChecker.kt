// Stand-in for the Google Play licence server's client: this machine has no licence server,
// so every check is refused.
package com.google.android.vending.licensing

import android.content.Context

interface LicenseCheckerCallback {
    fun allow(reason: Int)
    fun dontAllow(reason: Int)
    fun applicationError(errorCode: Int)
}

class LicenseChecker(private val context: Context) {
    fun checkAccess(callback: LicenseCheckerCallback) {
        callback.dontAllow(NOT_LICENSED)
    }

    companion object {
        const val NOT_LICENSED = 0x0231
    }
}
