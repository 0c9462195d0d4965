/*
 * Opens a URI, or a file of the app, in whatever app handles viewing it, after preparing the intent
 * for launch.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.dorderio.core.util.newTask
import java.io.File

fun Context.viewUri(uri: Uri) {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    intent.newTask()
    startActivity(intent)
}

/**
 * Opens the file in an app that views its type, which gets read access to it through the app's
 * FileProvider (a file under the app's own folders).
 */
fun openFile(activity: Activity, file: File) {
    val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
}
