/*
 * Lets a Compose DisposableEffect stop location updates for this callback when the effect leaves
 * composition.
 */
package com.example.buddytracker

import androidx.compose.runtime.DisposableEffectResult

class LocationUpdatesDisposable(
    private val activity: MainActivity,
    private val locationCallback: MyLocationCallback
) : DisposableEffectResult {
    override fun dispose() {
        activity.fusedLocationClient.removeLocationUpdates(locationCallback)
    }
}
