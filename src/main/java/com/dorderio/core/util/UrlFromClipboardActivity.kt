package com.dorderio.core.util

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import androidx.annotation.StringRes

/**
 * Hands back the web address the clipboard holds, as the data of a result whose action is
 * "action_get_url_from_clipboard"; without one it shows the error text it was given and cancels.
 */
class UrlFromClipboardActivity : Activity() {
    companion object {
        const val ACTION = "action_get_url_from_clipboard"

        fun createIntent(context: Context, @StringRes errorText: Int): Intent =
            Intent(context, UrlFromClipboardActivity::class.java).putExtra("argErrorText", errorText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An activity, not a call, since Android gives the clipboard only to the app in the foreground.
        val text = (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
            ?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
        if (text != null && Patterns.WEB_URL.matcher(text).matches()) {
            setResult(RESULT_OK, Intent(ACTION, Uri.parse(if (text.contains("://")) text else "https://$text")))
        } else {
            toast(getString(intent.getIntExtra("argErrorText", 0)))
            setResult(RESULT_CANCELED, Intent(ACTION))
        }
        finish()
    }
}
