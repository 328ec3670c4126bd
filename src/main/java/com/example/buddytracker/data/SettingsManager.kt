/*
 * Keeps the app's settings in a private SharedPreferences file. Each setting is a property that
 * reads the file on every get and writes on every set.
 */
package com.example.buddytracker.data

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("buddy_tracker_prefs", Context.MODE_PRIVATE)

    var deviceIdentifier: String
        get() = prefs.getString("device_identifier", "") ?: ""
        set(value) = prefs.edit().putString("device_identifier", value).apply()

    /**
     * Defaults to 30 when unset. apply() updates memory at once and writes to disk in the
     * background, so a read right after a set already sees the new value.
     */
    var updateInterval: Int
        get() = prefs.getInt("update_interval", 30)
        set(value) = prefs.edit().putInt("update_interval", value).apply()

    var isTrackingEnabled: Boolean
        get() = prefs.getBoolean("is_tracking_enabled", false)
        set(value) = prefs.edit().putBoolean("is_tracking_enabled", value).apply()

    /**
     * The tracking server's address, for the API and the map page. Ends with a slash.
     */
    var serverUrl: String
        get() = prefs.getString("server_url", "https://tracking.example/") ?: "https://tracking.example/"
        set(value) = prefs.edit().putString("server_url", value).apply()
}
