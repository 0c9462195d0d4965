/*
 * Opens a URI in whatever app handles viewing it, after preparing the intent for launch.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.newTask

fun Context.viewUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.newTask()
    startActivity(intent)
}
