package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.logos.R

/**
 * The editor bottom bar's tools, in the order the bar draws them.
 */
enum class EditorBottomBarAction {
    TEXT, MEDIA, ELEMENTS, BACKGROUND, PAGES;

    @DrawableRes
    fun iconRes(): Int = when (this) {
        TEXT -> R.drawable.editor_text
        MEDIA -> R.drawable.editor_media
        ELEMENTS -> R.drawable.editor_elements
        BACKGROUND -> R.drawable.editor_background
        PAGES -> R.drawable.editor_pages
    }

    @StringRes
    fun labelRes(): Int = when (this) {
        TEXT -> R.string.editor_text
        MEDIA -> R.string.editor_media
        ELEMENTS -> R.string.editor_elements
        BACKGROUND -> R.string.editor_background
        PAGES -> R.string.editor_pages
    }

    /**
     * The label for a bar too narrow for the long one; null where there is no shorter label.
     */
    @StringRes
    fun shortLabelRes(): Int? = when (this) {
        ELEMENTS -> R.string.editor_elements_short
        else -> null
    }
}
