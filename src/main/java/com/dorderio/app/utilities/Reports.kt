package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Opens a mail to the app's support with the message as its subject, for the user to send.
 */
fun Context.sendReport(message: String) {
    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${AppInfo.supportAddress}")).putExtra(Intent.EXTRA_SUBJECT, message))
}

/**
 * A code name in words: "AiTranslate" and "AI_TRANSLATE" give "Ai translate".
 */
fun String.formatName(): String =
    replace(Regex("([a-z0-9])([A-Z])"), "$1 $2").replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }

/**
 * The text as the log takes it: long texts, such as scripts carrying images, are cut to their
 * first 1,000 characters.
 */
fun logSafe(text: String): String = if (text.length <= 1000) text else "${text.take(1000)}… (${text.length} chars)"
