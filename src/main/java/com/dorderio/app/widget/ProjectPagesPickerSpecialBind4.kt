/*
 * Finds a view on each invoke by calling findViewById on the holder's itemView.
 */
package com.dorderio.app.widget

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ProjectPagesPickerSpecialBind4(private val thisBind: RecyclerView.ViewHolder, private val id: Int) : Function0<View> {
  override fun invoke(): View = thisBind.itemView.findViewById(id)
}
