// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig),
// whose values come from a remote service. This one has no server: a fetch brings nothing new, so
// the active values are the defaults the app sets.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task

class FirebaseRemoteConfig private constructor() {
    private val defaults = mutableMapOf<String, String>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        // Every value goes through toString, so a byte[] default becomes its array text, while
        // Remote Config decodes byte arrays as strings.
        defaults.forEach { (key, value) -> this.defaults[key] = value.toString() }
        return Task.forResult(null)
    }

    @Synchronized
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Task.forResult(null)
    }

    /** Nothing was fetched, so there are no new values to activate: the result is false. */
    fun activate(): Task<Boolean> = Task.forResult(false)

    fun fetch(): Task<Void> {
        println("FirebaseRemoteConfig stand-in: fetch (minimum interval ${settings.minimumFetchIntervalInSeconds} s), no server values")
        return Task.forResult(null)
    }

    @Synchronized
    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
