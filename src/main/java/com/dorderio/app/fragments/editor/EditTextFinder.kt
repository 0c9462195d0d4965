/*
 * Looks up the id in the holder's item view on every call and returns it as an EditText, or null
 * if it is missing or another type.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

/*
* Find appropriate EditText to bind
* */
class EditTextFinder(
    private val holder: RecyclerView.ViewHolder,
    private val id: Int
) : () -> EditText? {
    override fun invoke(): EditText? {
        return holder.itemView.findViewById<View>(id) as? EditText
    }
}
