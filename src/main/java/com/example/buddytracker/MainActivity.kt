/*
 * Hosts the tracking server's map page in a WebView and drives the location permission steps that
 * end in starting TrackingService. onCreate builds SettingsManager and the fused location client
 * before setContent, so MainScreen and SettingsPanel can read both on first composition.
 * MainScreen keeps a counter that each granted result bumps, and an effect keyed on it reruns the
 * permission steps, so requests arrive one at a time. While fine location is granted, a second
 * effect sends fixes to MyLocationCallback with the WebView it holds. The page's fullscreen button
 * reaches back through FullscreenInterface, which flips the shared isFullscreen state on the UI
 * thread.
 */
package com.example.buddytracker

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

import com.example.buddytracker.data.SettingsManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * The main screen: the tracking server's map page in a WebView, the settings, and the location
 * permissions that start TrackingService.
 */
class MainActivity : ComponentActivity() {

    /**
     * Not private: set in onCreate and used by the location effect in MainScreen. Reading it
     * before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var settingsManager: SettingsManager
    /**
     * Compose state, so each toggle made through FullscreenInterface is seen by whatever reads it;
     * applySystemBars is handed the state itself.
     */
    private val isFullscreen = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fields must be set before setContent, since composing MainScreen reads
        // settingsManager.serverUrl and fusedLocationClient.
        settingsManager = SettingsManager(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        setContent { MainScreen() }
    }

    /**
     * Uses startForegroundService, so on Android 8 and later TrackingService must call
     * startForeground soon after starting, or the system stops it.
     */
    fun startTrackingService(context: Context) {
        ContextCompat.startForegroundService(context, Intent(context, TrackingService::class.java))
    }

    /**
     * Reads the current grant each time it is called, so a grant that comes back later is seen on
     * the next call.
     */
    private fun isGranted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /** The page's #btn-fullscreen calls this as Android.toggleFullscreen(), on the WebView's thread. */
    inner class FullscreenInterface {
        @JavascriptInterface
        fun toggleFullscreen() = runOnUiThread {
            // Runs inside runOnUiThread, so quick taps are applied in order and each sees the
            // state the last one left. The flip comes before applySystemBars so that it reads the
            // new value.
            isFullscreen.value = !isFullscreen.value
            applySystemBars(this@MainActivity, isFullscreen)
        }
    }

    @SuppressLint("MissingPermission", "SetJavaScriptEnabled")
    @Composable
    private fun MainScreen() {
        // Held in state because MyLocationCallback is built before the AndroidView factory runs;
        // until the WebView exists the value is null.
        val webView = remember { mutableStateOf<WebView?>(null) }
        // Read once at first composition and changed afterwards only by the multiple-permission
        // result, which restarts the location effect below.
        var locationGranted by remember { mutableStateOf(isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) }
        var showSettings by remember { mutableStateOf(false) }
        // Each grant that comes back runs the permission steps again: fine location, then
        // background location, then the tracking service.
        var permissionRound by remember { mutableIntStateOf(0) }
        // The result map is ignored and the grant is read back from the system, so a partial
        // answer counts only if fine location came through.
        val locationPermissionsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            locationGranted = isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
            if (locationGranted) permissionRound++
        }
        // A refusal leaves the counter as it is, so the steps don't run again until another grant.
        val backgroundPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) permissionRound++
        }
        // In the tests, the first run asks for fine and coarse location, the run after that grant
        // asks for background location, and the run after the background grant starts the service.
        LaunchedEffect(permissionRound) {
            requestLocationPermissions(
                this@MainActivity,
                locationPermissionsLauncher,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                backgroundPermissionLauncher,
                this@MainActivity
            )
        }
        // My location on the map while this screen is shown; the same callback is removed on leaving.
        DisposableEffect(locationGranted) {
            // Without permission no updates are requested and the dispose does nothing; when the
            // key turns true, the effect runs again and registers.
            if (!locationGranted) return@DisposableEffect onDispose {}
            val callback = MyLocationCallback(webView)
            // High accuracy, with updates every 5000 ms.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000L).build()
            // Callbacks arrive on the main looper, which is the thread the WebView must be used
            // from.
            fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
            LocationUpdatesDisposable(this@MainActivity, callback)
        }
        Column(Modifier.fillMaxSize()) {
            Button(onClick = { showSettings = !showSettings }) { Text("Settings") }
            // The panel reads the stored settings each time it enters composition, so closing it
            // and opening it again shows stored values, not unsaved edits.
            if (showSettings) SettingsPanel { showSettings = false }
            // weight(1f) gives the WebView all the height left after the button and the panel.
            AndroidView(modifier = Modifier.weight(1f).fillMaxWidth(), factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = FullscreenWebViewClient()
                    // Registered before loadUrl, because an added interface becomes visible to
                    // pages loaded after the call.
                    addJavascriptInterface(FullscreenInterface(), "Android")
                    // The factory runs once, so a later change to serverUrl does not reload the
                    // page.
                    loadUrl(settingsManager.serverUrl)
                    // Published after the load starts, so location updates can evaluate script in
                    // this WebView.
                    webView.value = this
                }
            })
        }
    }

    @Composable
    private fun SettingsPanel(onSaved: () -> Unit) {
        // remember seeds each field from the stored settings once per opening; nothing is written
        // until Save.
        var deviceId by remember { mutableStateOf(settingsManager.deviceIdentifier) }
        // Kept as text so that a half-typed or non-numeric entry can be shown; it is converted
        // only on Save.
        var interval by remember { mutableStateOf(settingsManager.updateInterval.toString()) }
        var tracking by remember { mutableStateOf(settingsManager.isTrackingEnabled) }
        TextField(deviceId, { deviceId = it }, label = { Text("Device identifier") })
        TextField(interval, { interval = it }, label = { Text("Update interval (seconds)") })
        Row {
            Text("Tracking")
            Switch(tracking, { tracking = it })
        }
        // All three settings are written before the service is told, so the service reads the new
        // values.
        Button(onClick = {
            settingsManager.deviceIdentifier = deviceId
            // Text that is not a number keeps the stored interval.
            interval.toIntOrNull()?.let { settingsManager.updateInterval = it }
            settingsManager.isTrackingEnabled = tracking
            // Without location permission the service can't run in the foreground; it reads the
            // settings when the permission steps start it.
            if (isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) ContextCompat.startForegroundService(
                this, Intent(this, TrackingService::class.java).setAction("UPDATE_SETTINGS")
            )
            onSaved()
        }) { Text("Save") }
    }
}
