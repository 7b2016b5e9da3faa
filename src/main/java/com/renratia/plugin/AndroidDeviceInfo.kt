package com.renratia.plugin

import android.content.Context
import android.provider.Settings
import com.renratia.life.world.obscureDeviceId

object AndroidDeviceInfo {
    /** The hashed Android id, or null when the device has none. */
    fun getHashedAndroidId(context: Context): String? {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: return null
        return obscureDeviceId(context)
    }
}
