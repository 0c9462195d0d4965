/*
 * Shows a drawable resource in Compose through an embedded view, applying the tint and scale type
 * from params once, when the view is created.
 */
package com.dorderio.app.ui.compose.components

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dorderio.core.util.setImageTint
import com.dorderio.core.view.ImageView

@Composable
fun CoreImage(
    modifier: Modifier = Modifier,
    @DrawableRes iconId: Int,
    params: TextParams = TextParams()
){
    // The factory runs only when the view is first created, so keying on iconId and params
    // rebuilds the view whenever either changes.
    key(iconId, params) {
        AndroidView(
            factory = { context ->
                ImageView(context).apply {
                    this.setImageTint(params.tint)
                    this.setScaleType(params.scaleType)
                    this.setImageResource(iconId)
                }
            },
            modifier = modifier
        )
    }
}
