/*
 * Sends each location fix into the WebView's map page as JavaScript. The fused location client
 * delivers results here. The newest fix is turned into a script that centers the map and redraws
 * one marker. That script runs in whatever WebView the shared MutableState holds at that moment.
 */
package com.example.buddytracker

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class MyLocationCallback(
    private val webView: MutableState<WebView?>
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        // Results without a last location are ignored.
        locationResult.lastLocation?.let { location ->
            val lat = location.latitude
            val lng = location.longitude
            // The script does nothing unless the page defines map. The old marker stored on window
            // is removed first, so only one marker shows. For example, a fix at 55.68, 12.57
            // centers the map there at zoom 16.
            val script = """
                            (function() {
                                if (typeof map !== 'undefined') {
                                    if (map.setView) {
                                        map.setView([$lat, $lng], 16);
                                    }
                                    if (typeof L !== 'undefined' && map) {
                                        if (window.myLocationMarker) {
                                            map.removeLayer(window.myLocationMarker);
                                        }
                                        window.myLocationMarker = L.circleMarker([$lat, $lng], {
                                            radius: 8,
                                            fillColor: "#3388ff",
                                            color: "#ffffff",
                                            weight: 2,
                                            opacity: 1,
                                            fillOpacity: 0.8
                                        }).addTo(map);
                                    }
                                }
                            })();
                            """.trimIndent()
            // Fixes that arrive before a WebView is set (null) are dropped.
            webView.value?.evaluateJavascript(script, null)
        }
    }
}
