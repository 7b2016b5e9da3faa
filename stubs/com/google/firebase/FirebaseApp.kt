// Stand-in for Firebase's FirebaseApp (a cloud SDK no registry here serves): the default app,
// started from the google_* string resources, and named apps, each with its options.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val name: String, val options: FirebaseOptions, val applicationContext: Context) {
    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"
        private val apps = mutableMapOf<String, FirebaseApp>()

        @JvmStatic
        fun getInstance(): FirebaseApp = getInstance(DEFAULT_APP_NAME)

        @JvmStatic
        fun getInstance(name: String): FirebaseApp = synchronized(apps) {
            apps[name] ?: throw IllegalStateException("FirebaseApp with name $name doesn't exist.")
        }

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.values.toList() }

        /** Starts the default app from the string resources google_app_id, google_api_key and project_id. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            fun value(name: String): String? {
                val id = context.resources.getIdentifier(name, "string", context.packageName)
                return if (id == 0) null else context.getString(id)
            }
            val appId = value("google_app_id") ?: return null
            val options = FirebaseOptions.Builder().setApplicationId(appId)
                .setApiKey(value("google_api_key")).setProjectId(value("project_id")).build()
            return initializeApp(context, options, DEFAULT_APP_NAME)
        }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp =
            synchronized(apps) {
                FirebaseApp(name, options, context.applicationContext ?: context).also { apps[name] = it }
            }
    }
}
