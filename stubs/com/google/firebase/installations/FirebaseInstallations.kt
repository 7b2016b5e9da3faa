// Stand-in for Firebase Installations (a cloud service): an id and an auth token for this install.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class InstallationTokenResult(val token: String)

class FirebaseInstallations private constructor() {
    /**
     * A fresh id for each process run; Firebase's own installation id persists across restarts.
     */
    private val installationId = UUID.randomUUID().toString()
    private var token = ""

    val id: Task<String> get() = Task.forResult(installationId)

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> {
        if (forceRefresh || token.isEmpty()) token = UUID.randomUUID().toString()
        return Task.forResult(InstallationTokenResult(token))
    }

    companion object {
        private val instances = mutableMapOf<String, FirebaseInstallations>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseInstallations =
            synchronized(instances) { instances.getOrPut(app.name) { FirebaseInstallations() } }
    }
}
