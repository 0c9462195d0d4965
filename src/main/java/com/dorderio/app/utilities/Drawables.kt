/*
 * Colours a drawable, such as a badge's background.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.graphics.drawable.DrawableCompat
import com.dorderio.core.base.color

/**
 * Tints the drawable with the colour, or with the colour resource when the colour is 0. With mutate
 * it first stops sharing its state, so that other views showing the same drawable keep theirs.
 */
fun Drawable.applyColor(@ColorInt color: Int, @ColorRes colorRes: Int, context: Context, mutate: Boolean): Drawable {
    val drawable = if (mutate) mutate() else this
    DrawableCompat.setTint(drawable, if (color != 0 || colorRes == 0) color else context.color(colorRes))
    return drawable
}
