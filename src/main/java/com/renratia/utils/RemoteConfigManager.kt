/*
 * Wraps Firebase Remote Config and Firebase Installations for one FirebaseApp and reports
 * readiness through a RemoteConfigInitCallback. initConfig stores the app and callback, parses
 * local defaults, starts fetchAndActivate, and requests the installation token and ID. Each
 * success path calls checkRemoteConfigInitCompleted, which reports SUCCESS only once the sync
 * flag, ID and token are all set, then drops the callback. Failures report their own state and
 * keep the callback. Reads look up values by key, typed by the entry's type in the parsed
 * defaults.
 */
package com.renratia.utils

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.renratia.Logging
import com.renratia.extensions.isDebugApp

class RemoteConfigManager(val app: Application) {
    private lateinit var firebaseApp: FirebaseApp
    /**
     * Lateinit, so getRemoteConfig or getRemoteConfigs before initConfig throws
     * UninitializedPropertyAccessException.
     */
    lateinit var defaultConfig : Config
    private var remoteConfigInitCallback : RemoteConfigInitCallback? = null
    /**
     * Set when the fetch task completes, successful or not; one of the three conditions for
     * SUCCESS.
     */
    var hasSyncedWithCloud = false


    /**
     * Once set by a cancelled fetch, getRemoteConfigs returns an empty map.
     */
    var isCancelled = false
    var firebaseInstallationToken: String = ""
        private set
    var firebaseInstallationID: String = ""
        private set

    private fun checkRemoteConfigInitCompleted() {
        // Each async result calls this, so the three can arrive in any order and the last one to
        // arrive triggers SUCCESS.
        if (hasSyncedWithCloud && firebaseInstallationID.isNotBlank() && firebaseInstallationToken.isNotBlank())
        {
            Logging.logWarning(TAG, "checkRemoteConfigInitCompleted SUCCESS")
            remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.SUCCESS)
            // Clearing the callback means later calls send nothing, so the callback from
            // initConfig gets SUCCESS at most once.
            remoteConfigInitCallback = null
        }
    }

    private fun initRemoteConfig() {
        val isDebug = app.isDebugApp()
        val currentRemoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        // Debug builds allow a fetch every 1 second and release builds every 3600 seconds.
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(
                if (isDebug) FIREBASE_FETCH_INTERVAL_DEBUG else FIREBASE_FETCH_INTERVAL_RELEASE
            )
            .build()


        currentRemoteConfig.setConfigSettingsAsync(settings)
        var defaultsId: Int
        try {
            // If this lookup throws, the method returns before defaults and fetch, so
            // hasSyncedWithCloud stays false, SUCCESS is never sent and the callback receives no
            // state.
            defaultsId = ResourceUtil.getResourceIdentifier(
                app, "remote_config_defaults", ResourceUtil.DefType.xml
            )
        } catch (e: Exception) {
            Logging.log(TAG, "Failed to initialize Remote Config. Defaults was not found")
            return
        }
        currentRemoteConfig.setDefaultsAsync(defaultsId)

        try {
            // Async failures also reach the complete listener; the catch below only sees
            // exceptions thrown while starting the task.
            currentRemoteConfig.fetchAndActivate()
                .addOnCompleteListener {
                    hasSyncedWithCloud = true
                    checkRemoteConfigInitCompleted()
                    Logging.logWarning(TAG, "Remote config synced and activated.")
                }
                .addOnCanceledListener {
                    isCancelled = true
                    Logging.logWarning(TAG, "Remote config cancelled.")
                    remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.CANCELLED)
                }
        } catch (e: Exception) {
            Logging.logWarning(TAG, "Exception while fetching and activating config variables.")
            remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED)
        }
    }

    private fun initializeFirebaseInstallationId() {
        FirebaseInstallations.getInstance(firebaseApp).id.addOnSuccessListener { id ->
            Logging.logWarning(TAG, "Firebase Installation Id: $id")
            firebaseInstallationID = id
            checkRemoteConfigInitCompleted()
        }.addOnFailureListener {
            Logging.logWarning(TAG, "Failed to get firebase instance id: $it")
            remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_ID)
        }
    }

    private fun initializeFirebaseInstanceIdToken() {
        // Passing true forces a fresh token rather than a cached one.
        FirebaseInstallations.getInstance(firebaseApp).getToken(true)
            .addOnSuccessListener { result ->
                Logging.logWarning(TAG, "Firebase token received")
                firebaseInstallationToken = result.token
                checkRemoteConfigInitCompleted()

            }.addOnFailureListener {
                Logging.logWarning(TAG, "Failed to get firebase instance id: $it")
                remoteConfigInitCallback?.onRemoteConfigState(RemoteConfigState.FAILED_TOKEN)
            }
    }

    private fun parseRemoteConfigDefaults(context: Context) {
        val res = context.resources
        // Reads the raw resource of the same name, which is separate from the xml resource that
        // initRemoteConfig passes to Remote Config.
        val defaultsRawId = ResourceUtil.getResourceIdentifier(context, "remote_config_defaults", ResourceUtil.DefType.raw)

        val input = res.openRawResource(defaultsRawId)
        defaultConfig = parseConfigFile(input)
        Logging.log(TAG, "parseRemoteConfigDefaults: defaultConfig initialized")
    }

    fun getFirebaseProjectName(): String {
        // projectId can be null, so a fixed fallback string is returned.
        return firebaseApp.options.projectId ?: "project-id-unidentified"
    }

    fun getRemoteConfig(key: String): Any {
        // Keys not listed in the defaults return "" without querying Remote Config.
        if (defaultConfig.configs.none { c -> c.name == key }) {
            return ""
        }
        var remoteConfig: Any = ""
        defaultConfig.configs.first { c -> c.name == key }.let {
            // The entry's type text is compared with ConfigDataType.X.toString() to pick
            // getString, getBoolean or getLong.
            when (it.type) {
                ConfigDataType.String.toString() -> remoteConfig =
                    FirebaseRemoteConfig.getInstance(firebaseApp).getString(key)

                ConfigDataType.Boolean.toString() -> remoteConfig =
                    FirebaseRemoteConfig.getInstance(firebaseApp).getBoolean(key)

                ConfigDataType.Number.toString() -> remoteConfig =
                    FirebaseRemoteConfig.getInstance(firebaseApp).getLong(key)

                else -> Logging.logWarning(TAG , "Unknown value type for Remote Config: " + key)
            }
        }
        // Still "" when the type matched no branch.
        return remoteConfig
    }


    fun getRemoteConfigs(): Map<String, Any> {
        if (isCancelled) {
            return emptyMap()
        }

        // When debugging is enabled, this call requests a fresh token and overwrites
        // firebaseInstallationToken. The result does not affect the returned map.
        if (Logging.isDebuggingEnabled()) {
            Logging.log(TAG , "Will log remoteconfig id and token....")
            FirebaseInstallations.getInstance(firebaseApp).getToken(true)
                .addOnSuccessListener { result ->
                    Logging.log(TAG, "RemoteConfig token: ${result.token}")
                    firebaseInstallationToken = result.token
                }.addOnFailureListener {
                    Logging.log(TAG, "Remote Config id fetch cancelled.")
                }
        }

        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        // LinkedHashMap keeps the defaults file order. A duplicate name keeps its first position
        // but takes the later value.
        val configValues = LinkedHashMap<String, Any>()
        defaultConfig.configs.forEach {
            var configValue: Any = ""

            when (it.type) {
                ConfigDataType.String.toString() -> configValue =
                    firebaseRemoteConfig.getString(it.name)

                ConfigDataType.Boolean.toString() -> configValue =
                    firebaseRemoteConfig.getBoolean(it.name)

                ConfigDataType.Number.toString() -> configValue =
                    firebaseRemoteConfig.getLong(it.name)

                else -> Logging.logWarning(TAG, "Unknown value type for Remote Config: " + it.type)
            }
            configValues[it.name] = configValue
        }
        return configValues
    }

    /**
     * firebaseApp and the callback are set first because every later step and listener reads them.
     * The token and ID requests run concurrently with the fetch.
     */
    fun initConfig(firebaseApp: FirebaseApp, callback: RemoteConfigInitCallback){
        this.firebaseApp = firebaseApp
        this.remoteConfigInitCallback = callback
        parseRemoteConfigDefaults(this.app)
        initRemoteConfig()
        initializeFirebaseInstanceIdToken()
        initializeFirebaseInstallationId()
    }

    /**
     * fetch(1) accepts values no older than 1 second, overriding the configured interval. The
     * result is activated once fetching completes, even on failure, and no callback is notified.
     */
    fun qaToolFetchAndActivateRemoteConfig(){
        val currentRemoteConfig = FirebaseRemoteConfig.getInstance(firebaseApp)
        try {
            currentRemoteConfig.fetch(1).addOnCompleteListener {
                hasSyncedWithCloud = true
                currentRemoteConfig.activate()
            }.addOnCanceledListener {
                isCancelled = true
                Logging.log(TAG, "Remote config fetch cancelled.")
            }
        } catch (e: Exception) {
            Logging.log(TAG, "Exception while fetching and activating config variables.")
        }
    }

    companion object {
        val TAG: String = RemoteConfigManager::class.java.simpleName

        @Volatile
        private var INSTANCE: RemoteConfigManager? = null

        /** Returns the shared manager, creating it if needed  */
        @JvmStatic
        fun getInstance(app: Application): RemoteConfigManager {
            // Double-checked locking on the volatile INSTANCE; after the first creation the app
            // argument is ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RemoteConfigManager(app).also { INSTANCE = it }
            }
        }
    }
}
