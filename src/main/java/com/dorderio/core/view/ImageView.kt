/*
 * Extends the AppCompat image view with setTint, which tints the image with one colour in every
 * state, or clears the tint when given null.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView

/**
 * The core views' image view, tinted with one colour.
 */
open class ImageView : AppCompatImageView {
    /**
     * The constructors pass straight to AppCompatImageView, so the view can be built in code or
     * inflated from layout XML.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Null clears the tint.
     */
    fun setTint(@ColorInt tint: Int?) {
        imageTintList = tint?.let { ColorStateList.valueOf(it) }
    }
}
