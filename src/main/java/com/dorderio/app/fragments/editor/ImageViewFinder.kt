/*
 * Looks up the id in the holder's item view on every call and returns it as an ImageView, or null
 * if it is missing or another type.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/*
* Find appropriate image view to bind
* */
class ImageViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> ImageView? {
    override fun invoke(): ImageView? {
        return holder.itemView.findViewById<View>(id) as? ImageView
    }
}
