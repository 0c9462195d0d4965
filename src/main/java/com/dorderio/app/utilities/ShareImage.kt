/*
 * Shares an image with one specific app through a send intent, then copies any accompanying text
 * to the clipboard, since only the image stream is attached.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dorderio.core.util.copyToClipboard
import com.dorderio.core.util.newTask
import com.dorderio.logos.R

fun shareImage(context: Context, uri: Uri, text: String, app: App) {
    val intent = Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .setType("image/*")
        .setPackage(app.packageName())
    intent.newTask()
    context.startActivity(intent)

    // Empty text skips the clipboard.
    if (text.isNotEmpty())
        context.copyToClipboard(text, R.string.prewritten_text_copied_to_clipboard, R.string.error)
}
