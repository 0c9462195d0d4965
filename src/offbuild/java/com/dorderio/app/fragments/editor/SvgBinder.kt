/*
 * Parses the element's SVG string into a picture, then switches to the UI thread. There it sets
 * the picture only if the fragment's view is alive and the holder still shows the same position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.utilities.toPictureOrNull
import com.dorderio.core.util.BindScope
import com.dorderio.core.util.isViewAlive
import com.dorderio.core.util.onUiThread
import com.pixplicity.sharp.Sharp
import com.pixplicity.sharp.SharpDrawable

private suspend fun BindScope<ElementPicker.ElementViewHolder>.svgBinder(
    element: EditorElement,
    position: Int
) {
    val pic = Sharp.loadString(element.svgString).toPictureOrNull()

    this@svgBinder.onUiThread { holder ->
        if (holder.recycler?.fragment?.isViewAlive() == true && position == holder.position()) {
            // Cancels any other load pending for this image view before the SVG is set.
            holder.recycler?.cancelImageLoad(holder.imageView)

            SharpDrawable.prepareView(holder.imageView)

            // When pic is null, null is set, which clears the image view.
            holder.imageView.setImageDrawable(pic?.drawable)
        }
    }
}
