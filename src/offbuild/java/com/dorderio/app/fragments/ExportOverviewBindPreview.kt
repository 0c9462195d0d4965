/*
 * Binds a page thumbnail into an overview row: PDF projects render the page at this position
 * locally at TINY size in the fragment's lifecycle scope, while others load the page image URL
 * through the holder with styling and failure callbacks.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.renderPdfPage
import kotlin.jvm.internal.Lambda

internal class ExportOverviewBindPreview(
    val overview: ExportOverview,
    val position: Int,
    val holder: ExportOverview.ViewHolder,
    val item: ProjectPage
) : Lambda<Unit>(1), Function1<ImageView, Unit> {
    override fun invoke(p1: ImageView) = p1.run {
        if (overview.project.isPdf)
            // With no activity attached, the safe call skips rendering entirely.
            overview.activity?.renderPdfPage(
                overview.project,
                position,
                this,
                overrideSize = RenderSize.TINY,
                coroutineScope = overview.lifecycleScope,
                onRendered = ExportOverviewBindRendered(position, holder),
                styleImage = ExportOverviewBindStyleImage.instance
            )
        else {
            holder.loadImage(item.imageUrl("/344/"), imageView = this, target = holder,
                loadImage = ExportOverviewBindLoadImage(overview, item, this),
                onPageLoadFailed = ExportOverviewOnPageLoadFailed(item, overview, position)
            )
        }

        // The PDF branch yields a nullable result, so Unit is returned explicitly.
        Unit
    }
}
