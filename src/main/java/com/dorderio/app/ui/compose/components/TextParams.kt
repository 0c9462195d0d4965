package com.dorderio.app.ui.compose.components

import android.view.Gravity
import android.widget.ImageView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt

/**
 * How CoreImage and CoreText set up their views: the image's tint (0 for none) and scale type;
 * the text's style attribute, colour, line limit, gravity and sizes in sp (autosize between the
 * two bounds).
 */
data class TextParams(
    @ColorInt val tint: Int = 0,
    val scaleType: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER,
    @AttrRes val styleAttr: Int? = null,
    @ColorInt val textColor: Int? = null,
    val maxLines: Int? = null,
    val gravity: Int = Gravity.CENTER,
    val textSize: Int? = null,
    val autoSizeMinTextSize: Int? = null,
    val autoSizeMaxTextSize: Int? = null
)
