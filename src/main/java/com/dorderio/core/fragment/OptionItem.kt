package com.dorderio.core.fragment

import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * An option of an options list: an icon and a title, each as a resource or as a value.
 */
interface OptionItem {
    val icon: Drawable? get() = null

    @get:DrawableRes
    val iconRes: Int? get() = null

    val title: CharSequence? get() = null

    @get:StringRes
    val titleRes: Int? get() = null

    val contentDescription: CharSequence? get() = null
}
