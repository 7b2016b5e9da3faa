/*
 * Turns the device's ANDROID_ID into a SHA-1 digest written as lowercase hex, reading settings
 * through Unity's current activity.
 */
package com.renratia.util

import android.provider.Settings
import com.unity3d.player.UnityPlayer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AndroidDeviceIdHelper {
    @Throws(NoSuchAlgorithmException::class)
    fun obscureDeviceId(): String {
        val context = UnityPlayer.currentActivity
	      val deviceId = Settings.Secure.getString(context.application.contentResolver, Settings.Secure.ANDROID_ID)

        val md = MessageDigest.getInstance("SHA1")  
        md.reset()
        // A null ANDROID_ID fails here with a NullPointerException.
        md.update(deviceId!!.toByteArray())
        val byteData = md.digest()

        var hexString = ""
        for (i in byteData.indices) {
          // Adding 0x100 and dropping the first character pads each byte to two hex digits. For
          // example, 0x0a gives 266, which is "10a", which becomes "0a".
          hexString += Integer.toString((byteData[i].toInt() and 0xff) + 0x100, 16).substring(1)
        }

        return hexString
    }
}
