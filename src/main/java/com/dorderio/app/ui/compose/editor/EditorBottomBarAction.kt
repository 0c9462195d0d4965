package com.dorderio.app.ui.compose.editor

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dorderio.logos.R

/**
 * The editor bottom bar's tools, in the order the bar draws them.
 */
enum class EditorBottomBarAction(
    @DrawableRes private val icon: Int,
    @StringRes private val label: Int,
    @StringRes private val shortLabel: Int? = null
) {
    TEXT(R.drawable.editor_text, R.string.editor_text),
    MEDIA(R.drawable.editor_media, R.string.editor_media),
    ELEMENTS(R.drawable.editor_elements, R.string.editor_elements, R.string.editor_elements_short),
    BACKGROUND(R.drawable.editor_background, R.string.editor_background),
    PAGES(R.drawable.editor_pages, R.string.editor_pages);

    @DrawableRes
    fun iconRes(): Int = icon

    @StringRes
    fun labelRes(): Int = label

    /**
     * The label for a bar too narrow for the long one; null where there is no shorter label.
     */
    @StringRes
    fun shortLabelRes(): Int? = shortLabel
}
