package com.dorderio.core.base

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.dorderio.core.R

/**
 * The colour the theme gives the attribute, or the default when the theme has none.
 */
@ColorInt
fun Context.themeColor(@AttrRes attr: Int = androidx.appcompat.R.attr.colorAccent, @ColorInt default: Int = 0): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) {
        if (value.resourceId != 0) getColor(value.resourceId) else value.data
    } else default
}

@ColorInt
fun Fragment.themeColor(@AttrRes attr: Int = androidx.appcompat.R.attr.colorAccent, @ColorInt default: Int = 0): Int =
    context?.themeColor(attr, default) ?: default

/**
 * The theme's colours for active and inactive icons.
 */
val Context.colorIconActive: Int @ColorInt get() = themeColor(R.attr.iconActive)

val Context.colorIconInactive: Int @ColorInt get() = themeColor(R.attr.iconInactive)

@ColorInt
fun Context.color(@ColorRes res: Int): Int = ContextCompat.getColor(this, res)

@ColorInt
fun Fragment.color(@ColorRes res: Int): Int = requireContext().color(res)

/**
 * The colour as "#RRGGBB", without its alpha, as the web editor and the API read colours.
 */
fun Int.colorToHexRgb(): String = String.format("#%06X", 0xFFFFFF and this)
