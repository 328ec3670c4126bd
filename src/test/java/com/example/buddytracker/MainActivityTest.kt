package com.example.buddytracker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.example.buddytracker.data.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Answers the permission dialog that the activity opened as a phone would, granting all it asked. */
    private fun grantRequested(activity: Activity): List<String> {
        val request = shadowOf(activity).nextStartedActivityForResult
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        shadowOf(app).grantPermissions(*names)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { PackageManager.PERMISSION_GRANTED }))
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }

    @Test
    fun startLoadsServerPageAndAsksForPermissionsInTurn() {
        SettingsManager(app).serverUrl = "http://127.0.0.1:8099/"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://127.0.0.1:8099/", shadowOf(findWebView(activity.window.decorView)).lastLoadedUrl)

        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), grantRequested(activity))
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), grantRequested(activity))
        assertEquals(TrackingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
