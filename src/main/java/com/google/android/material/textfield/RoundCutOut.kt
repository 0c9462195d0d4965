package com.google.android.material.textfield

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

/**
 * The field's background with the rounded corners of the layout's box, so that it does not cover
 * them; other drawables than a plain colour are kept as they are.
 */
fun TextInputLayout.roundCutOut(background: Drawable?): Drawable? {
    if (background !is ColorDrawable) return background
    val shape = ShapeAppearanceModel.builder()
        .setTopLeftCornerSize(boxCornerRadiusTopStart)
        .setTopRightCornerSize(boxCornerRadiusTopEnd)
        .setBottomLeftCornerSize(boxCornerRadiusBottomStart)
        .setBottomRightCornerSize(boxCornerRadiusBottomEnd)
        .build()
    return MaterialShapeDrawable(shape).apply { fillColor = ColorStateList.valueOf(background.color) }
}
