/*
 * Loads one image into a picker row and keeps that row in the picker's loading set until the load
 * callback finishes. On success, the drawable's intrinsic size is written into the element at that
 * position. The row is then refreshed if it is current. On failure, the row is refreshed only if
 * it is selected.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Size

private class ImageOptionLoadAction(
    private val picker: RestrictedPicker,
    private val position: Int,
    private val holder: RestrictedPicker.ImageOptionViewHolder,
    private val item: String
) : () -> Unit {

    override fun invoke() {
        // The position is added before the load starts, and it is removed at the end of the
        // callback in both outcomes.
        picker.loadingPositions.add(position)

        holder.loadImage(item, holder.imageView, fallback = {}) { ok ->
            if (ok) {
                // getOrNull skips the update when the elements list no longer has this position.
                val item = picker.elements.getOrNull(position)
                if (item != null) {
                    val drawable = holder.imageView.drawable
                    val width = drawable.intrinsicWidth
                    // An existing Size is updated in place; a new Size is created only when the
                    // element has none.
                    item.size?.let {
                        it.width = width.toFloat()
                        val height = drawable.intrinsicHeight
                        it.height = height.toFloat()
                    } ?: kotlin.run {
                        item.size = Size(
                            drawable.intrinsicWidth,
                            drawable.intrinsicHeight
                        )
                    }
                    val currentPosition = picker.currentPosition
                    if (position == currentPosition)
                        picker.updateElement(position, item)
                }
            } else {
                if (position == picker.selectedPosition)
                    picker.updateElement(position)
            }

            picker.loadingPositions.remove(position)
        }
    }
}
