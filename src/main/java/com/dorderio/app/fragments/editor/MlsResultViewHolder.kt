/*
 * Shows one MlsResult in a recycler row. Its image, title and description come from the result
 * given at construction, not from the bound item, and are refilled whenever the row's position
 * changes. The row's Select button finishes the activity of the recycler's fragment.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.MlsResult
import com.dorderio.core.base.placeholderColor
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.logos.R

class MlsResultViewHolder<T>(
    recycler: Recycler<T>,
    v: View,
    val result: MlsResult
) : RecyclerViewHolder<T>(recycler, v, false) {

    /**
     * Looked up once on first access; NONE skips locking, so access must stay on one thread.
     */
    private val ivImage: ImageView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.ivImage) }
    private val tvTitle: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvTitle) }
    private val tvDescription: TextView by lazy(LazyThreadSafetyMode.NONE) { itemView.findViewById(R.id.tvDescription) }

    init {
        recycler.setupItemView(v, true)
        // If the recycler, its fragment or that fragment's activity is null, the click does
        // nothing.
        v.findViewById<View>(R.id.bSelect).setOnClickListener {
            this@MlsResultViewHolder.recycler?.getFragment()?.activity?.onSelect()
        }
    }

    /**
     * The bound item is ignored; content comes from result in onPositionChanged.
     */
    override fun bind(position: Int, item: T) {}

    override fun onPositionChanged(position: Int) {
        // Only the first image is shown; with no images, null is passed as the URL.
        loadImage(result.images.firstOrNull()?.url, ivImage, request = {
            it.fit().centerCrop()
            it.placeholder(ColorDrawable(itemView.context.placeholderColor())).error(R.drawable.image_placeholder)
        })

        tvTitle.text = result.title
        tvDescription.text = result.description
    }
}

/**
 * The listing's Select: the listing is taken as shown and the listing's screen closes.
 */
fun Activity.onSelect() = finish()
