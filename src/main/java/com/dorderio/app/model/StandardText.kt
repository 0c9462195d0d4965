package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.logos.R

/**
 * The plain texts the text picker offers first, each with its label and its size (sp) in the list.
 */
enum class StandardText(@StringRes val textId: Int, val textSize: Float) {
    HEADING(R.string.add_a_heading, 28f),
    SUBHEADING(R.string.add_a_subheading, 20f),
    BODY(R.string.add_body_text, 14f)
}
