/*
 * Hooks the page's fullscreen button to the native Android.toggleFullscreen() call after each page
 * load; pages without that button are left unchanged.
 */
package com.example.buddytracker

import android.webkit.WebView
import android.webkit.WebViewClient

// Injects JavaScript pr. side-indlaesning og bridger fullscreen-knappen til Android.toggleFullscreen()
class FullscreenWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs on every finished load, so each newly loaded page gets its own click listener.
        view?.evaluateJavascript("""(function() {
    var btn = document.getElementById('btn-fullscreen');
    if (btn) {
        btn.addEventListener('click', function() {
            Android.toggleFullscreen();
        });
    }
})();""", null)
    }
}
