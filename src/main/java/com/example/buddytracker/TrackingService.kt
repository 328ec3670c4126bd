/*
 * Runs a foreground Android service that turns each fused location fix into an update and posts it
 * to an HTTP API built with Retrofit. onCreate sets up the database, settings, API client, device
 * id, notification and location request, in that order. An intent with action UPDATE_SETTINGS
 * reapplies the device id, request interval and notification text. Each fix is sent on an IO
 * coroutine. A failed send is stored in the database, and the stored queue is sent, under a mutex,
 * after a later fresh send succeeds.
 */
package com.example.buddytracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat

import com.example.buddytracker.api.TraccarApi
import com.example.buddytracker.data.LocationDatabase
import com.example.buddytracker.data.SettingsManager
import com.example.buddytracker.data.TrackingUpdate
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class TrackingService : Service() {

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback
    private lateinit var db: LocationDatabase
    private lateinit var api: TraccarApi
    private lateinit var settingsManager: SettingsManager
    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the others; the IO dispatcher
     * carries both network and database work, and onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queueMutex = Mutex()

    /**
     * Set by updateDeviceId before any fix can arrive and reassigned on each settings update; each
     * queued update keeps the id it was created with.
     */
    private lateinit var deviceId: String

    override fun onCreate() {
        super.onCreate()
        Log.d("TrackingService", "Service created")

        db = LocationDatabase.getDatabase(this)
        settingsManager = SettingsManager(this)
        
        // The base URL is read only here, so an UPDATE_SETTINGS intent does not rebuild the
        // client; a new server URL takes effect only when the service is created again.
        val retrofit = Retrofit.Builder()
            .baseUrl(settingsManager.serverUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        api = retrofit.create(TraccarApi::class.java)
        
        // Must run before the callback is registered, because processLocation reads the lateinit
        // deviceId.
        updateDeviceId()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest fix of a delivered batch is processed; a result without one is
                // ignored.
                locationResult.lastLocation?.let {
                    Log.d("TrackingService", "New location: ${it.latitude}, ${it.longitude}")
                    processLocation(it)
                }
            }
        }
        
        // The service goes to the foreground before location updates are requested, so the
        // location-type foreground service is in place when fixes start.
        startForegroundService()
        requestLocationUpdates()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other start, including the null intent of a sticky restart, adds nothing to what
        // onCreate already did.
        if (intent?.action == "UPDATE_SETTINGS") {
            Log.d("TrackingService", "Settings updated, re-applying...")
            updateDeviceId()
            requestLocationUpdates()
            updateNotification()
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY
    }

    private fun updateDeviceId() {
        // A blank configured identifier falls back to the device's ANDROID_ID.
        deviceId = settingsManager.deviceIdentifier.ifBlank { 
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) 
        }
        Log.d("TrackingService", "Using Device ID: $deviceId")
    }

    private fun startForegroundService() {
        val channelId = "tracking_channel"
        val channelName = "Background Tracking"
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW)
        )
        val notification = createNotification()
        // From Android Q onward the location foreground-service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
    }

    private fun updateNotification() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reusing id 1 replaces the foreground notification in place instead of adding a second
        // one.
        notificationManager.notify(1, createNotification())
    }

    private fun createNotification(): Notification {
        // The text reflects the tracking flag at the moment of building, so it is rebuilt after
        // each settings change.
        val content = if (settingsManager.isTrackingEnabled) "Sending tracking updates..." else "Tracking paused"
        return NotificationCompat.Builder(this, "tracking_channel")
            .setContentTitle("Buddy Tracker")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_launcher_foreground) 
            .setOngoing(true)
            .build()
    }

    private fun requestLocationUpdates() {
        try {
            // Removing the callback first makes every call replace the previous request instead of
            // stacking a second one; any error from this removal is ignored.
            fusedLocationClient.removeLocationUpdates(locationCallback)
        } catch (e: Exception) {}

        // When tracking is disabled, updates stay removed but the service stays in the foreground.
        if (!settingsManager.isTrackingEnabled) {
            Log.d("TrackingService", "Tracking disabled by user")
            return
        }

        val intervalSeconds = settingsManager.updateInterval
        // Apply minimum of 10 seconds
        val validatedInterval = intervalSeconds.coerceAtLeast(10)
        // For example, a setting of 5 becomes 10 and gives 10000 ms; a setting of 30 gives 30000
        // ms, with fixes no faster than 15000 ms.
        val intervalMillis = 1000L * validatedInterval

        Log.d("TrackingService", "Requesting updates every ${intervalMillis}ms")

        // A max delay equal to the interval keeps fixes from being batched for longer than one
        // interval.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
            .setMinUpdateIntervalMillis(intervalMillis / 2)
            .setMaxUpdateDelayMillis(intervalMillis)
            .build()

        try {
            // Callbacks run on the main looper, so processLocation runs on the main thread and
            // hands the network work to serviceScope.
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            Log.e("TrackingService", "Lost location permission. Could not request updates. $e")
        }
    }

    private fun getBatteryLevel(): Float {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Capacity is the charge percentage, 0 to 100, sampled when the fix is processed rather
        // than when it was taken.
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toFloat()
    }

    private fun processLocation(location: Location) {
        val update = TrackingUpdate(
            deviceId = deviceId,
            lat = location.latitude,
            lon = location.longitude,
            timestamp = location.time,
            altitude = location.altitude,
            speed = location.speed,
            bearing = location.bearing,
            battery = getBatteryLevel()
        )

        serviceScope.launch {
            try {
                Log.d("TrackingService", "Attempting to send update for ${update.timestamp} with id ${update.deviceId}")
                // isSuccessful means an HTTP status from 200 to 299; any other status, or a thrown
                // exception, sends the update to the queue.
                val response = api.sendUpdate(
                        update.deviceId,
                        update.lat,
                        update.lon,
                        update.timestamp,
                        update.altitude,
                        update.speed,
                        update.bearing,
                        update.battery
                    )
                if (response.isSuccessful) {
                    Log.d("TrackingService", "Update sent successfully")
                    // The queue is drained only after a fresh update has succeeded, so the server
                    // is known to be reachable before the backlog is sent.
                    // One drain runs at a time, so two fresh sends never send a queued entry twice.
                    queueMutex.withLock { sendQueuedUpdates() }
                } else {
                    Log.w("TrackingService", "Failed to send update, status: ${response.code()}. Queuing.")
                    db.trackingDao().insert(update)
                }
            } catch (e: Exception) {
                Log.e("TrackingService", "Network error while sending update. Queuing.", e)
                db.trackingDao().insert(update)
            }
        }
    }

    // Stops at the first failure so the remaining updates stay queued
    private suspend fun sendQueuedUpdates() {
        // The whole pending list is read once, so entries queued while this drain runs wait for
        // the next drain.
        val updates = db.trackingDao().getAllPending()
        if (updates.isEmpty()) return
        
        Log.d("TrackingService", "Sending ${updates.size} queued updates")
        try {
            for (update in updates) {
                val response = api.sendUpdate(
                    update.deviceId,
                    update.lat,
                    update.lon,
                    update.timestamp,
                    update.altitude,
                    update.speed,
                    update.bearing,
                    update.battery
                    )
                if (response.isSuccessful) {
                    // Each entry is deleted right after its own success, so a later break or
                    // exception leaves only unsent entries queued.
                    db.trackingDao().delete(update)
                } else {
                    Log.w("TrackingService", "Failed to send queued update, stopping queue processing")
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("TrackingService", "Error sending queued update, stopping queue processing", e)
        }
    }

    override fun onDestroy() {
        Log.d("TrackingService", "Service destroyed")
        // Fixes stop before the scope is cancelled, so no new send coroutines are launched into a
        // cancelled scope.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Cancelling the scope interrupts any in-flight send or drain.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
