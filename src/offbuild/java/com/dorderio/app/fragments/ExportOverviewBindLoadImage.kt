/*
 * Configures one overview page's image request: cache bypass when the project asks, fit and
 * center-crop, and a sized placeholder while the page is loading.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.utilities.placeholderDrawable
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda
import com.dorderio.app.model.Size

internal class ExportOverviewBindLoadImage(
    val overview: ExportOverview,
    val item: ProjectPage,
    val view: ImageView
) : Lambda<Unit>(2), Function2<Recycler<ProjectPage>, RequestCreator, Unit> {
    override fun invoke(p1: Recycler<ProjectPage>, p2: RequestCreator) = p2.run {
        // NO_STORE keeps the fetched image out of both the disk and the memory cache.
        if (overview.project.skipsImageCache())
            networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

        fit().centerCrop()

        if (item.key() in overview.loadingPages) {
            // Layout params can hold the negative MATCH_PARENT or WRAP_CONTENT constants instead
            // of pixel sizes.
            val dim = view.layoutParams.let { lp -> Size(lp.width, lp.height) }
            placeholder(placeholderDrawable(overview.activity, dim))
        }

        Unit
    }
}
