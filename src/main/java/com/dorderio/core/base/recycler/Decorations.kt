/*
 * Two item decorations draw on a Recycler's list. The first reserves thickness px under every row
 * and paints a line there. The second reserves a band of heightDp above the rows the Recycler
 * marks and writes their header text in it. Each works in two steps: getItemOffsets makes room by
 * widening the row's rect, then onDraw paints into that room for the children on screen. Adapter
 * positions go through toItemPosition, so header rows come out negative.
 */
package com.dorderio.core.base.recycler

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.themeColor

/**
 * A line under each row of the list, from marginStart (px) to the end, thickness px high.
 */
class DividerDecoration(private val recycler: Recycler<*>, private val marginStart: Float, private val thickness: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { color = recycler.recyclerView.context.themeColor(android.R.attr.colorControlHighlight, 0x1F000000) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // This space is what onDraw paints into; without it the line would overlap the next row.
        outRect.bottom = thickness
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Each line fills exactly the band reserved under its row, from the row's bottom to bottom
        // plus thickness.
        parent.children.forEach { c.drawRect(parent.paddingLeft + marginStart, it.bottom.toFloat(), (parent.width - parent.paddingRight).toFloat(), (it.bottom + thickness).toFloat(), paint) }
    }
}

/**
 * A header of heightDp above the rows the Recycler gives one, showing its header text.
 */
class HeaderDecoration(private val recycler: Recycler<*>, heightDp: Int) : RecyclerView.ItemDecoration() {
    private val height = heightDp.dpToPx()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = recycler.recyclerView.context.themeColor(android.R.attr.textColorSecondary, 0x8A000000.toInt())
        textSize = 14f * recycler.recyclerView.resources.displayMetrics.scaledDensity
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A row being removed reports -1, and toItemPosition only lowers it further, so the check
        // skips it.
        val position = recycler.toItemPosition(parent.getChildAdapterPosition(view))
        if (position >= 0 && recycler.hasHeader(position)) outRect.top = height
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        parent.children.forEach {
            val position = recycler.toItemPosition(parent.getChildAdapterPosition(it))
            if (position >= 0 && recycler.hasHeader(position))
                // The baseline sits (height - textSize) / 2 above the row's top: with height 48
                // and textSize 28 that is 10px, leaving about 10px above the text as well.
                c.drawText(recycler.getHeaderText(position), parent.paddingLeft + 16.dpToPx().toFloat(), it.top - (height - paint.textSize) / 2f, paint)
        }
    }
}
