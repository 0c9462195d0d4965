/*
 * Optionally tells the user a font upload succeeded, then always sends a brand-kit font update
 * event.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.core.base.color
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.toast
import com.dorderio.core.util.toolbarActivity
import com.dorderio.logos.R

fun showFontUploadedMessage(
    context: Context,
    font: BrandKitFont,
    variants: List<Pair<String, String>>,
    showSuccessMessage: Boolean
) {
    if (showSuccessMessage) {
        // With exactly one variant, the label is the font name plus that variant's first value
        // made readable and display-formatted; with zero or several, only the name.
        val msg = getFormattedString(
            R.string.successfully_uploaded_s, if (variants.size == 1)
                "${font.name} ${formatForDisplay(readableVariant(variants.single().first))}"
            else
                font.name
        )

        // Falls back to a toast when there is no toolbar activity or no snackbar could be shown
        val activity = context.toolbarActivity()
        if (activity != null) {
            activity.showSnackbar(msg, color = context.color(R.color.green))
                ?: context.toast(msg)
        } else {
            context.toast(msg)
        }
    }
    // This is sent whether or not a message was shown, so listeners are notified regardless of
    // showSuccessMessage.
    Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).send()
}
