package com.dorderio.core.util

import android.app.Activity
import androidx.annotation.ColorInt
import com.google.android.material.snackbar.Snackbar

/**
 * Shows the message at the bottom of the activity, on the colour when one is given (0 keeps the
 * theme's); the action, when given, dismisses it.
 */
fun Activity.makeSnackbar(message: CharSequence, duration: Int, @ColorInt color: Int, action: CharSequence?): Snackbar =
    Snackbar.make(findViewById(android.R.id.content), message, duration).apply {
        if (color != 0) setBackgroundTint(color)
        if (action != null) setAction(action) { dismiss() }
        show()
    }
