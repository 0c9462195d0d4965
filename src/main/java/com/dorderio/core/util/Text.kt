package com.dorderio.core.util

import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.text.HtmlCompat
import java.security.MessageDigest
import java.text.Normalizer

fun String.toHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Turns the links that texts write as [label](url) into HTML links, and the whole text into HTML.
 */
fun String.replaceHeaderLinksWithHtml(): Spanned =
    replace(Regex("\\[([^\\]]+)]\\(([^)]+)\\)"), "<a href=\"$2\">$1</a>").toHtml()

/**
 * The path part of a deep link that opens the target screen: UPGRADE gives "upgrade".
 */
fun destinationParamsToUrlPart(target: Enum<*>): String = target.name.lowercase()

/**
 * Lower case without accents: "Crème Brûlée" gives "creme brulee".
 */
fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase()

/**
 * The text, trimmed.
 */
fun TextView.textOf(): String = text?.toString()?.trim().orEmpty()

/**
 * Shows the error under the field, on its TextInputLayout when it has one.
 */
fun TextView.showError(@StringRes error: Int) {
    val layout = textInputLayout()
    if (layout != null) layout.error = context.getString(error) else setError(context.getString(error))
}

fun TextView.clearError() {
    val layout = textInputLayout()
    if (layout != null) layout.error = null else setError(null)
}

fun TextView.setTextChangedListener(onChanged: (text: CharSequence, start: Int, before: Int, count: Int) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = onChanged(s, start, before, count)
        override fun afterTextChanged(s: Editable) {}
    })
}

/**
 * Runs the action when the keyboard's done key is pressed.
 */
fun TextView.setOnDoneAction(action: () -> Unit) {
    setOnEditorActionListener { _, actionId, _ ->
        (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) action() }
    }
}

/**
 * The text as a lower-case key with underscores ("NETWORK_ERROR" and "Network error" give "network_error").
 */
fun String.toKey(): String = trim().lowercase().replace(Regex("[\\s-]+"), "_")

/**
 * The text as a bar button's label shows it: with a capital first letter ("pages" gives "Pages").
 */
val String.labelText: String get() = replaceFirstChar { it.titlecase() }

/**
 * The name with the characters a file name cannot hold replaced by underscores.
 */
val String.fileName: String get() = replace(Regex("[\\\\/:*?\"<>|\\n]"), "_").trim()

/**
 * The user's id as a one-way hash (SHA-256, hex), for stores that must not see the id; null without an id.
 */
fun obfuscate(userId: String?): String? = userId?.takeIf { it.isNotEmpty() }?.let { id ->
    MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
}

/**
 * The elements in one of the collections and not in the other.
 */
fun <T> differ(a: Collection<T>, b: Collection<T>): Set<T> = (a - b.toSet()).toSet() + (b - a.toSet())

/**
 * After each change, validate gets the text and gives the text the field should show (null: leave
 * it); a different text replaces the typed one, with the cursor at its end.
 */
fun TextView.addTextWatcher(validate: (text: String) -> String?): TextWatcher =
    addTextChangeWatcher { _, text -> validate(text) }

/**
 * As addTextWatcher, with the text as it was before the change.
 */
fun TextView.addTextChangeWatcher(validate: (oldText: String, text: String) -> String?): TextWatcher {
    val watcher = object : TextWatcher {
        private var oldText = ""

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            oldText = s.toString()
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            val text = s.toString()
            val validated = validate(oldText, text)
            if (validated != null && validated != text) {
                s.replace(0, s.length, validated)
            }
        }
    }
    addTextChangedListener(watcher)
    return watcher
}
