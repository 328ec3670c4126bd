/*
 * Decides the next step of location access: request foreground permissions first, then background
 * location on Android 10 and later, and only start the tracking service once both are held.
 */
package com.example.buddytracker

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

fun requestLocationPermissions(
    context: Context,
    locationPermissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    foregroundPermissions: Array<String>,
    backgroundPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    activity: MainActivity
) {
    val fineLocationGranted = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    // Without fine location, only the foreground set is requested here; background access is never
    // requested in the same call.
    if (!fineLocationGranted) {
        locationPermissionsLauncher.launch(foregroundPermissions)
    } else {
        // Before Android 10 (Q), background access comes with the foreground grant, so it counts
        // as granted.
        val backgroundGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else true

        if (!backgroundGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            // Reached when fine location is granted and background access is either granted or not
            // needed on this Android version.
            activity.startTrackingService(context)
        }
    }
}
