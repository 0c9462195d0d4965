/*
 * Shows a font error as an indefinite, error-coloured snackbar with an OK action, or as a toast
 * when no toolbar activity is found.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.base.color
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.logos.R
import com.google.android.material.snackbar.Snackbar

fun ShowFontErrorMessage(context: Context, msg: String) {
    // The toast is also used when showSnackbar returns null.
    context.toolbarActivity()
        ?.showSnackbar(msg, Snackbar.LENGTH_INDEFINITE, context.color(R.color.error), getStringResource(android.R.string.ok))
        ?: context.toast(msg)
}
