package com.evrelin.mastrake.utils

import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog

/** Pads this view by the display cutout's safe insets, so that controls avoid a notch. */
@RequiresApi(Build.VERSION_CODES.P)
fun View.padWithDisplayCutout() {
    setOnApplyWindowInsetsListener { _, insets: WindowInsets ->
        insets.displayCutout?.let {
            setPadding(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
        }
        insets
    }
    requestApplyInsets()
}

/**
 * Shows the dialog without leaving full-screen mode: the window may not take focus while it
 * shows, and is full screen itself.
 */
fun AlertDialog.showImmersive() {
    window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    show()
    window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
}
