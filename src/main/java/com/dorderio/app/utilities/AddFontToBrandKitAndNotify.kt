/*
 * Awaits Fonts.uploadFontToBrandKit with every argument passed through unchanged, then hands its
 * result to the callback.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont

suspend fun addFontToBrandKitAndNotify(
    context: Context,
    brandKitContext: BrandKitContext,
    family: String,
    variants: List<Pair<String, String>>,
    ignoreVariant: Boolean,
    alwaysAddNew: Boolean,
    showSuccessMessage: Boolean,
    callback: (BrandKitFont?) -> Unit
): Unit
{
    val font: BrandKitFont? = Fonts.uploadFontToBrandKit(context, brandKitContext, family, variants, ignoreVariant, alwaysAddNew, showSuccessMessage)

    // The callback runs only after the upload returns, and gets null whenever the upload yields no
    // font.
    callback(font)
}
