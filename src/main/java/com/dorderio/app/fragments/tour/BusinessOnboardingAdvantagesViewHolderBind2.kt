package com.dorderio.app.fragments.tour

import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Looks up a child view of the holder's item view by id
internal class BusinessOnboardingAdvantagesViewHolderBind2(private val holder: RecyclerView.ViewHolder, private val id: Int) : () -> View {
    /**
     * The view is looked up again on every call, so nothing is cached between binds.
     */
    override fun invoke(): View = holder.itemView.findViewById(id)
}
