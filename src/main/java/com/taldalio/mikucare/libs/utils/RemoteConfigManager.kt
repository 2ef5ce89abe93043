package com.taldalio.mikucare.libs.utils

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Process-wide singleton; obtain it through instance.
 */
class RemoteConfigManager {

    companion object {
        val TAG = RemoteConfigManager::class.simpleName

        @Volatile
        private var cached: RemoteConfigManager? = null

        val instance: RemoteConfigManager
            get() = synchronized(this) {
                if (cached == null) {
                    cached = RemoteConfigManager()
                }
                cached!!
            }
    }

    fun setup(useDebugFetchInterval: Boolean) {
        /**
         * To set up Firebase RemoteConfig and fetch values from the Firebase server
         */
        val remoteConfig = Firebase.remoteConfig

        // Zero interval in debug makes every fetch reach the server.
        val configSettings = remoteConfigSettings {
            // Default fetch interval is 12 hours in production. When debugging, we change it to 0 seconds for real time test
            minimumFetchIntervalInSeconds = if (useDebugFetchInterval) 0L else TimeUnit.HOURS.toSeconds(12L)
        }

        // Defaults apply until fetched values are activated, and back the getters when nothing was
        // fetched.
        remoteConfig.setDefaultsAsync(
            mapOf(
                // for network speed test
                "network_test_url" to "http://speedtest.example/speed",

                // "user" is the default
                "app_theme_override" to "user",
            )
        )

        remoteConfig.setConfigSettingsAsync(configSettings)

        // Activates values from an earlier fetch; this run's fetch is only used after a later
        // activate.
        remoteConfig.activate().addOnCompleteListener {
            // set to the latest config value
            Timber.d("$TAG activate result isSuccessful: ${it.isSuccessful}, isCanceled: ${it.isCanceled}, isComplete: ${it.isComplete}, exception: ${it.exception}")
        }

        // Result is only logged; failures leave the active values unchanged.
        remoteConfig.fetch().addOnCompleteListener {
            // fetch new config value from server
            Timber.d("$TAG fetch result isSuccessful: ${it.isSuccessful}, isCanceled: ${it.isCanceled}, isComplete: ${it.isComplete}, exception: ${it.exception}")
        }
    }

    /**
     * Falls back to the same URL when the stored value is empty.
     */
    fun networkTestUrl(): String {
        // default is http://speedtest.example/speed
        return getString("network_test_url") ?: "http://speedtest.example/speed"
    }

    /**
     * Any value other than "dark_only", including empty, means false.
     */
    fun isDarkThemeOnly(): Boolean {
        // default is "user"
        return getString("app_theme_override") == "dark_only"
    }

    /**
     * Empty strings become null so callers can use their own fallback.
     */
    private fun getString(key: String): String? {
        // if can't connect to the server, get string value from client cache
        // if it is not available, get from local static value
        return Firebase.remoteConfig.getString(key)
            .apply {
                Timber.d("$TAG get $key value: $this")
            }
            .ifEmpty { null }
    }
}
