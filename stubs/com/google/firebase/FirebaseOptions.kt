// Stand-in for Firebase's FirebaseOptions: the project an app talks to.
package com.google.firebase

class FirebaseOptions private constructor(
    val applicationId: String?,
    val apiKey: String?,
    val projectId: String?,
    val storageBucket: String?
) {
    class Builder {
        private var applicationId: String? = null
        private var apiKey: String? = null
        private var projectId: String? = null
        private var storageBucket: String? = null

        fun setApplicationId(value: String?) = apply { applicationId = value }
        fun setApiKey(value: String?) = apply { apiKey = value }
        fun setProjectId(value: String?) = apply { projectId = value }
        fun setStorageBucket(value: String?) = apply { storageBucket = value }
        /**
         * An application id is never demanded here, although Firebase's own options refuse an
         * empty one.
         */
        fun build() = FirebaseOptions(applicationId, apiKey, projectId, storageBucket)
    }
}
