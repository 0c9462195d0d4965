/*
 * The images of digital cards: their size variants on the image server, placeholders and loading
 * into views.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Size
import com.dorderio.app.viewmodel.qrcode.QrViewField
import com.dorderio.core.util.picassoRequest

/**
 * The size variant of the field's image, null when there is no image.
 */
fun String?.variantFor(field: QrViewField): String? = this?.let { field.variant }

/**
 * The image's address in the variant (a path segment such as "/thumb/") put before the file name:
 * "https://h/c/a.png" in "/thumb/" is "https://h/c/thumb/a.png". A null variant keeps the address.
 */
fun String.withVariant(variant: String?): String =
    if (variant == null) this else substringBeforeLast('/') + variant.trimEnd('/') + "/" + substringAfterLast('/')

/**
 * A plain block of the colour at the size, shown while a cover loads.
 */
fun Context?.coverPlaceholder(size: Size, @ColorInt color: Int): Drawable = GradientDrawable().apply {
    setColor(color)
    setSize(size.width.toInt(), size.height.toInt())
}

/**
 * Loads the image at the address into the view, while the fragment is there to show it.
 */
fun ImageView.setImageUrl(url: String?, fragment: Fragment) {
    if (fragment.isAdded) picassoRequest(url).into(this)
}
