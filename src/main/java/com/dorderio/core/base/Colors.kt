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

/**
 * The theme's colours by role, as the Compose colour scheme takes them; each falls back to the
 * app's colour of that role when the theme has none.
 */
val Context.primary: Int @ColorInt get() = themeColor(R.attr.colorPrimary, color(R.color.scheme_primary))

val Context.surface: Int @ColorInt get() = themeColor(R.attr.colorSurface, color(R.color.scheme_surface))

val Context.surface2: Int @ColorInt get() = themeColor(R.attr.colorSurfaceVariant, color(R.color.scheme_surface2))

val Context.surface3: Int @ColorInt get() = themeColor(R.attr.colorSurfaceContainerHigh, color(R.color.scheme_surface3))

val Context.onSurface: Int @ColorInt get() = themeColor(R.attr.colorOnSurface, color(R.color.scheme_on_surface))

val Context.onSurfaceSecondary: Int @ColorInt get() = themeColor(R.attr.colorOnSurfaceVariant, color(R.color.scheme_on_surface_secondary))

val Context.onSurfaceThird: Int @ColorInt get() = themeColor(R.attr.colorOutline, color(R.color.scheme_on_surface_third))

val Context.onSurfaceInverse: Int @ColorInt get() = themeColor(R.attr.colorOnSurfaceInverse, color(R.color.scheme_on_surface_inverse))

/**
 * The colour an image's place shows while the image loads.
 */
@ColorInt
fun Context.placeholderColor(): Int = themeColor(android.R.attr.colorControlHighlight, 0x1F000000)
