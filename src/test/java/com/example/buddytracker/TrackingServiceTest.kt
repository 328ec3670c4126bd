/*
 * Runs TrackingService under Robolectric against a MockWebServer and checks what it sends and what
 * it keeps in the database. simulateFix, which MainActivityTest also uses, pushes a GPS fix
 * through the shadow LocationManager after moving the clock 30 s. setUp clears the database and
 * fixes the Android ID and the battery level, so every sent query is known in full. awaitPending
 * polls the database because storing and deleting happen off the test thread.
 */
package com.example.buddytracker

import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.example.buddytracker.data.LocationDatabase
import com.example.buddytracker.data.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.TimeUnit

/** A GPS fix as the phone gives it, 30 s after the last so that any update interval lets it through. */
fun simulateFix(lat: Double = 55.5, lon: Double = 12.25, time: Long = 0) {
    // idleFor also runs tasks that come due within the 30 s.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).also {
            // Stamped with the clock after the advance, so each fix is 30 s newer than the last.
            it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            it.time = time; it.latitude = lat; it.longitude = lon; it.altitude = 8.5; it.speed = 1.5f; it.bearing = 270f
        })
    // Runs the listener and whatever it posts to the main looper before returning.
    shadowOf(Looper.getMainLooper()).idle()
}

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = SettingsManager(app)
    private val dao = LocationDatabase.getDatabase(app).trackingDao()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        runBlocking(Dispatchers.IO) { LocationDatabase.getDatabase(app).clearAllTables() }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "phone-7")
        // A battery capacity of 64 comes back as batt=64.0 in the query and as 64f in stored rows.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64)
        settings.isTrackingEnabled = true
    }

    @After
    fun tearDown() = server.shutdown()

    private fun startService(serverUrl: String = server.url("/").toString()) {
        settings.serverUrl = serverUrl
        // serverUrl is written before the service is built.
        Robolectric.buildService(TrackingService::class.java).create().startCommand(0, 1)
    }

    /**
     * Blocks up to 5 s for the next request and reads its timestamp; it throws if no request
     * arrives.
     */
    private fun sentTimestamp() = server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!.queryParameter("timestamp")!!.toLong()

    private fun awaitPending(vararg timestamps: Long) {
        val deadline = System.currentTimeMillis() + 5000
        // Polls every 20 ms until the stored timestamps, oldest first, equal the given list
        // exactly. After 5 s, check fails with the pending rows in its message.
        while (runBlocking { dao.getAllPending() }.map { it.timestamp } != timestamps.toList()) {
            check(System.currentTimeMillis() < deadline) { "pending: " + runBlocking { dao.getAllPending() } }
            Thread.sleep(20)
        }
    }

    @Test
    fun eachFixIsSentWithAndroidIdWhenTheDeviceIdentifierIsBlank() {
        server.enqueue(MockResponse())
        server.enqueue(MockResponse())
        startService()
        simulateFix(55.5, 12.25, 1000)
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("GET", first.method)
        // A blank identifier falls back to ANDROID_ID phone-7, and bearing 270f is printed as
        // 270.0.
        assertEquals("/api/traccar?id=phone-7&lat=55.5&lon=12.25&timestamp=1000&altitude=8.5&speed=1.5&bearing=270.0&batt=64.0", first.path)
        simulateFix(56.0, 13.0, 2000)
        assertEquals("/api/traccar?id=phone-7&lat=56.0&lon=13.0&timestamp=2000&altitude=8.5&speed=1.5&bearing=270.0&batt=64.0", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // With no arguments, this waits for an empty table: both sends succeeded.
        awaitPending()
    }

    @Test
    fun failedSendsWaitInTheDatabaseAndDrainOldestFirstUntilAFailure() {
        // The port was free a moment ago and nothing listens on it now, so the first send fails to
        // connect.
        val port = ServerSocket(0).use { it.localPort }
        startService("http://127.0.0.1:$port/")
        simulateFix(time = 3000) // nothing listens yet
        awaitPending(3000)

        server.start(port)
        listOf(500, 503).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        // The new fix is sent first. When it fails with 500, the stored 3000 is not tried, so
        // there is one request and both rows are kept.
        simulateFix(time = 1000)
        assertEquals(1000, sentTimestamp())
        awaitPending(1000, 3000)
        simulateFix(time = 2000)
        assertEquals(2000, sentTimestamp())
        awaitPending(1000, 2000, 3000)
        // Index 1 is the 2000 row in oldest-first order; every field of the fix and the battery
        // reading survives storing.
        val stored = runBlocking { dao.getAllPending() }[1]
        assertEquals(listOf("phone-7", 55.5, 12.25, 8.5, 1.5f, 270f, 64f),
            listOf(stored.deviceId, stored.lat, stored.lon, stored.altitude, stored.speed, stored.bearing, stored.battery))

        // 4000 succeeds and is never stored. Then the stored rows drain oldest first: 1000
        // succeeds and is deleted, and 2000 gets a 500 that stops the drain, leaving 2000 and
        // 3000.
        listOf(200, 200, 500).forEach { server.enqueue(MockResponse().setResponseCode(it)) }
        simulateFix(time = 4000)
        assertEquals(listOf(4000L, 1000L, 2000L), List(3) { sentTimestamp() })
        awaitPending(2000, 3000)

        repeat(3) { server.enqueue(MockResponse()) }
        // All three succeed: 5000, then 2000 and 3000, leaving nothing pending.
        simulateFix(time = 5000)
        assertEquals(listOf(5000L, 2000L, 3000L), List(3) { sentTimestamp() })
        awaitPending()
    }
}
