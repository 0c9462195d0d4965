/*
 * Looks up the id in the holder's item view on every call and returns it as a TextView, or null if
 * it is missing or another type.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/*
* Find appropriate text view to bind
* */
class TextViewFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> TextView? {
    override fun invoke(): TextView? {
        return holder.itemView.findViewById<View>(id) as? TextView
    }
}
