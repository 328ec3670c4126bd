/*
 * Drives MainActivity under Robolectric the way a user would: it finds Compose nodes by the text
 * they show, fires their click and set-text actions, and answers permission dialogs through the
 * shadow activity. Each helper ends by idling the main looper, so recomposition, effects and
 * posted work finish before the next assertion. The tests check the page URL and the one-at-a-time
 * permission order, the fullscreen bridge, that my-location script reaches the WebView only while
 * the activity lives, and that saved settings reach a running TrackingService. Fixes come from
 * simulateFix in TrackingServiceTest, through LocationManager.
 */
package com.example.buddytracker

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.example.buddytracker.data.LocationDatabase
import com.example.buddytracker.data.SettingsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in order, or null for a leaf.
     */
    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    private fun findWebView(view: View) = find(view, WebView::class.java)

    /** The Compose node that shows [text] (null: the switch), as a person finds a control on the screen. */
    private fun node(activity: Activity, text: String?) =
        find(activity.window.decorView, ViewRootForTest::class.java)!!.semanticsOwner.getAllSemanticsNodes(true).first { node ->
            if (text == null) SemanticsProperties.ToggleableState in node.config
            else node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }

    private fun click(activity: Activity, text: String?) {
        // config[...] throws if the matched node has no click action, and action!! throws if the
        // action is null.
        node(activity, text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    private fun type(activity: Activity, label: String, text: String) {
        // Finding a field by its label works because nodes are read in merged form, where the
        // label's text belongs to the field. SetText replaces the whole text.
        node(activity, label).config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Fills in the open settings panel, flips tracking and saves; returns what it sent to the service. */
    private fun save(activity: Activity, deviceId: String, interval: String): Intent {
        // The text is typed as given, so a non-numeric interval reaches Save unchanged.
        type(activity, "Device identifier", deviceId)
        type(activity, "Update interval (seconds)", interval)
        // null picks the first node with a toggle state, the Tracking switch, so each call flips
        // tracking from whatever value was stored.
        click(activity, null)
        click(activity, "Save")
        // nextStartedService removes and returns the oldest started-service intent not yet taken,
        // or null if there is none.
        return shadowOf(app).nextStartedService
    }

    /**
     * Runs every main-looper task that is due now, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the permission dialog that the activity opened as a phone would, granting all it asked. */
    private fun grantRequested(activity: Activity): List<String> {
        // The permission request goes out as an activity for result, and the requested names are
        // read from that request's extra.
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Granted in the shadow app before the result returns, because the activity reads grants
        // back from the system rather than from the result extras.
        shadowOf(app).grantPermissions(*names)
        // The result carries the names and results arrays that the permission contracts read, all
        // set to granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        idle()
        return names.toList()
    }

    @Test
    fun startLoadsServerPageAndAsksForPermissionsInTurn() {
        // Set before the activity is built, since the WebView reads the URL only in its factory.
        SettingsManager(app).serverUrl = "http://127.0.0.1:8099/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals("http://127.0.0.1:8099/", shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)

        // No service is started at launch, nor after fine and coarse are granted.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), grantRequested(activity))
        assertNull(shadowOf(app).nextStartedService)
        // Background location comes only as a separate request, after the first grant bumps the
        // counter.
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), grantRequested(activity))
        // The service is started only after the background grant.
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun fullscreenButtonTogglesTheSystemBars() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = findWebView(activity.window.decorView)!!
        // Page-load client callbacks run only when the test fires them. The test then expects
        // script that looks up the fullscreen button.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(webView.url!!)
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("getElementById('btn-fullscreen')"))

        // The object registered as "Android" is the inner class, so calling it here does what the
        // page's script would do.
        val page = shadowOf(webView).getJavascriptInterface("Android") as MainActivity.FullscreenInterface
        val controller = activity.window.insetsController!!
        // Reads visibility from the decor view's insets, which change only after the UI-thread
        // work has run.
        fun statusBarShown() = activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars())
        assertTrue(statusBarShown())
        // Called from a new thread, joined, then idled, to copy a call from the WebView's thread
        // that is posted to the UI thread.
        Thread { page.toggleFullscreen() }.apply { start() }.join()
        idle()
        assertFalse(statusBarShown())
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
        Thread { page.toggleFullscreen() }.apply { start() }.join()
        idle()
        // The second call flips the state back and the bars return.
        assertTrue(statusBarShown())
    }

    @Test
    fun myLocationCentresTheMapWhileTheScreenIsShown() {
        // Granted before setup, so the location effect registers on first composition.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = findWebView(screen.get().window.decorView)!!
        // Each of the two fixes must centre the map and remove the marker left before it.
        for ((lat, lon) in listOf(55.6761 to 12.5683, 48.8566 to 2.3522)) {
            simulateFix(lat, lon)
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.contains("map.setView([$lat, $lon], 16)") && script.contains("L.circleMarker([$lat, $lon]"))
            assertTrue(script.contains("map.removeLayer(window.myLocationMarker)"))
        }
        // Destroying the activity disposes the effect and its callback, so a later fix must
        // evaluate no new script.
        screen.pause().stop().destroy()
        simulateFix(1.5, 2.5)
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("1.5"))
    }

    @Test
    fun savedSettingsChangeWhatTheRunningServiceDoes() {
        val server = MockWebServer()
        // Run on Dispatchers.IO because Room's clearAllTables refuses to run on the main thread.
        runBlocking(Dispatchers.IO) { LocationDatabase.getDatabase(app).clearAllTables() }
        SettingsManager(app).serverUrl = server.url("/").toString()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        click(activity, "Settings")
        // Before any save, the interval field shows 30.
        assertEquals("30", node(activity, "Update interval (seconds)").config[SemanticsProperties.EditableText].text)
        // Flipping the switch turns tracking on here; the second save turns it off.
        val update = save(activity, "buddy-1", "3")
        assertEquals("UPDATE_SETTINGS", update.action)
        // The service is built with the same intent Save sent, so it handles UPDATE_SETTINGS as it
        // would on a phone.
        val service = Robolectric.buildService(TrackingService::class.java, update).create().startCommand(0, 1)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notificationText() = notifications.getNotification(1).extras.getString(Notification.EXTRA_TEXT)
        assertEquals("Sending tracking updates...", notificationText())
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // After an interval of 3 s is saved, the test expects a GPS request with a 10000 ms
        // interval.
        assertTrue(10_000L in locations.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis })
        server.enqueue(MockResponse())
        // The fix must produce a request whose id is the saved identifier.
        simulateFix()
        assertEquals("buddy-1", server.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!.queryParameter("id"))

        click(activity, "Settings")
        assertEquals("buddy-1", node(activity, "Device identifier").config[SemanticsProperties.EditableText].text)
        // This save stores buddy-2, keeps interval 3 because "soon" is not a number, and turns
        // tracking off; the running service gets the intent as start 2.
        service.withIntent(save(activity, "buddy-2", "soon")).startCommand(0, 2)
        assertEquals("Tracking paused", notificationText())
        assertEquals(listOf("buddy-2", 3, false), SettingsManager(app).run { listOf(deviceIdentifier, updateInterval, isTrackingEnabled) })
        simulateFix()
        // With tracking off, the fix sends nothing within a second.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        server.shutdown()
    }
}
