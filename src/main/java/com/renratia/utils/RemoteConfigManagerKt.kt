/*
 * Holds Remote Config minimum fetch intervals in seconds and a parser that turns a
 * semicolon-separated defaults stream into a Config.
 */
@file:JvmName("RemoteConfigManagerKt")

package com.renratia.utils

import android.util.Log
import java.io.InputStream

const val FIREBASE_FETCH_INTERVAL_DEBUG: Long = 1
const val FIREBASE_FETCH_INTERVAL_RELEASE: Long = 3600

fun parseConfigFile(stream: InputStream): Config {
    val configs = mutableListOf<ConfigEntry>()
    // Each line needs exactly three ";" fields, which are trimmed. A line such as "a;b", "a;b;c;d"
    // or an empty line is logged and skipped.
    stream.bufferedReader().readLines().forEach {
        val configStrings = it.split(";")
        if (configStrings.size != 3) {
            Log.i("RemoteConfigManager", "Bad props, will ignore $it")
        } else {
            configs.add(
                ConfigEntry(
                    configStrings[0].trim(),
                    configStrings[1].trim(),
                    configStrings[2].trim()
                )
            )
        }
    }
    return Config(configs.toList())
}
