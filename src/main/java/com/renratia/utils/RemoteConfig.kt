package com.renratia.utils

/** The remote config values that the app knows, as read from raw/remote_config_defaults. */
data class Config(val configs: List<ConfigEntry>)

/** One "name;type;value" line of raw/remote_config_defaults. */
data class ConfigEntry(val name: String, val type: String, val value: String)

enum class ConfigDataType { String, Boolean, Number }

enum class RemoteConfigState { SUCCESS, FAILED, FAILED_TOKEN, FAILED_ID, CANCELLED }

interface RemoteConfigInitCallback {
    fun onRemoteConfigState(state: RemoteConfigState)
}
