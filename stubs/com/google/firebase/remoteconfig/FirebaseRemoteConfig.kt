// Stand-in for Firebase Remote Config (a cloud service): holds the defaults set from an XML
// resource; with no server, a fetch brings those values and activate makes them the active ones.
package com.google.firebase.remoteconfig

import android.content.res.XmlResourceParser
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43200L

        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private var settings = FirebaseRemoteConfigSettings.Builder().build()
    private val defaults = mutableMapOf<String, String>()
    private var fetched = mapOf<String, String>()
    private var active = mapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Task.forResult(null)
    }

    /** Reads the defaultsMap XML: entries of a key and a value. */
    fun setDefaultsAsync(resourceId: Int): Task<Void?> {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var key: String? = null
        var tag: String? = null
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlResourceParser.START_TAG -> tag = parser.name
                XmlResourceParser.TEXT -> if (tag == "key") key = parser.text.trim()
                    else if (tag == "value" && key != null) defaults[key] = parser.text.trim()
                XmlResourceParser.END_TAG -> tag = null
            }
        }
        parser.close()
        return Task.forResult(null)
    }

    /**
     * The interval is ignored and nothing is throttled or fetched from a server: each call copies
     * the current defaults, unlike Firebase.
     */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void?> {
        fetched = defaults.toMap()
        return Task.forResult(null)
    }

    fun activate(): Task<Boolean> {
        // The first activate after a fetch whose values differ returns true; repeating it returns
        // false, because active already equals fetched.
        val changed = active != fetched
        active = fetched
        return Task.forResult(changed)
    }

    fun fetchAndActivate(): Task<Boolean> {
        fetch(settings.minimumFetchIntervalInSeconds)
        return activate()
    }

    private fun value(key: String): String = active[key] ?: defaults[key] ?: ""

    fun getString(key: String): String = value(key)

    fun getBoolean(key: String): Boolean = value(key).lowercase() in setOf("1", "true", "t", "yes", "y", "on")

    fun getLong(key: String): Long = value(key).toDoubleOrNull()?.toLong() ?: 0L

    companion object {
        private val instances = mutableMapOf<String, FirebaseRemoteConfig>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseRemoteConfig =
            synchronized(instances) { instances.getOrPut(app.name) { FirebaseRemoteConfig(app) } }
    }
}
