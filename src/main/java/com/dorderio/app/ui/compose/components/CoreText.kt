/*
 * Hosts a platform TextView inside Compose through AndroidView, filling it from either a string
 * resource id or a plain string and then applying the TextParams style attribute, color, line
 * limit, gravity, fixed size and autosize bounds. All settings are applied only in the factory, so
 * the surrounding key block is what makes changed inputs reach the screen, by discarding the old
 * view and building a new one.
 */
package com.dorderio.app.ui.compose.components

import android.util.TypedValue
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.widget.TextViewCompat
import com.dorderio.core.view.TextView

@Composable
fun CoreText(
    modifier: Modifier = Modifier,
    @StringRes textId: Int? = null,
    text: String? = null,
    params: TextParams
) {
    // The view is only built once per content, so recreate it whenever the content or params change
    key(textId, text, params) {
        // Only a factory is passed and no update block, so this lambda runs once per key; the
        // textId branch below wins over text when both are given.
        AndroidView(factory = { context ->
            val textView = params.styleAttr?.let { attrResId ->
                TextView(context, null, attrResId)
            } ?: TextView(context)

            if (textId != null)
                textView.setText(textId)
            else
                textView.text = text

            params.textColor?.let {
                textView.setTextColor(it)
            }
            params.maxLines?.let { maxLines ->
                textView.setMaxLines(maxLines)

                // A limit of exactly one line also fixes the line count at one, so the view keeps
                // a single-line height even when the text is empty.
                if (maxLines == 1)
                    textView.setLines(1)
            }
            textView.gravity = params.gravity
            params.textSize?.let {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.toFloat())
            }

            // Missing autosize bounds fall back to the fixed text size
            if ((params.autoSizeMinTextSize != null && params.autoSizeMaxTextSize != null) || (params.textSize != null && (params.autoSizeMinTextSize != null || params.autoSizeMaxTextSize != null))) {
                // Autosize is on when both bounds are set, or when textSize and one bound are set;
                // e.g. textSize 14 and max 20 with no min gives a 14 to 20 sp range in 1 sp steps.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    textView,
                    params.autoSizeMinTextSize ?: params.textSize!!,
                    params.autoSizeMaxTextSize ?: params.textSize!!,
                    1,
                    TypedValue.COMPLEX_UNIT_SP,
                )
            }

            textView
        }, modifier = modifier)
    }
}
