// Stand-in for Firebase Remote Config (the library is not served): only the members the app
// calls. Values come from the system properties "firebase.remoteconfig.<key>", which the build
// sets (README.md); a key with no value gives "", as the real one does.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {
    /** Values are read when asked for, so no fetch interval applies. */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Tasks.forResult(null)

    /** Takes the values as they are set now and completes at once, true as after a fetch. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    fun getString(key: String): String = System.getProperty("firebase.remoteconfig.$key", "")

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
