package com.renratia.extensions

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import org.json.JSONObject

private const val FIREBASE_MAX_NAME_LENGTH = 40

/** True when the app is built debuggable. */
fun isDebugApp(context: Context): Boolean =
    (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

@JvmName("isDebugAppOf")
fun Context.isDebugApp(): Boolean = isDebugApp(this)

fun isInteger(value: String): Boolean = value.toIntOrNull() != null

/**
 * Turns a name into one that Firebase takes: letters, digits and underscores only,
 * starting with a letter, at most 40 characters.
 */
fun String.toFirebaseValidString(): String =
    replace(Regex("[^A-Za-z0-9_]"), "_").trimStart { !it.isLetter() }.take(FIREBASE_MAX_NAME_LENGTH)

/**
 * Puts the JSON values into a Bundle for Firebase: numbers stay numbers, anything else
 * becomes a string cut to maxLength; names are made valid for Firebase.
 */
fun JSONObject.toBundle(maxLength: Int): Bundle {
    val bundle = Bundle()
    for (key in keys()) {
        val name = key.toFirebaseValidString()
        when (val value = get(key)) {
            is Int, is Long -> bundle.putLong(name, (value as Number).toLong())
            is Number -> bundle.putDouble(name, value.toDouble())
            else -> bundle.putString(name, value.toString().take(maxLength))
        }
    }
    return bundle
}
