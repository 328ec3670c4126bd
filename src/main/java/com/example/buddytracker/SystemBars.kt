/*
 * Shows or hides the status and navigation bars to match the fullscreen state; it reads the state
 * once per call, so it must be called again after the state changes.
 */
package com.example.buddytracker

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

fun applySystemBars(context: Context, isFullscreen: MutableState<Boolean>) {
    // Contexts that aren't a ComponentActivity have no window to change, so the function returns
    // without doing anything.
    val activity = context as? ComponentActivity
    val window = activity?.window ?: return

    val insetsController = WindowCompat.getInsetsController(window, window.decorView)

    if (isFullscreen.value) {
        // Fullscreen: Skjul varsellinja + navigationsbar → sveipe for at se dem
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Bars swiped into view appear only briefly and then hide again.
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    } else {
        // Non-fullscreen: Vis både varsellinja og navigationsbar permanent.
        insetsController.show(WindowInsetsCompat.Type.systemBars())
    }
}
