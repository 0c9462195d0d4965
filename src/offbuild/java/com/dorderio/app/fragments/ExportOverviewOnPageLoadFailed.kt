/*
 * Handles a failed page image load by reporting the page URL. It then asks the project to refresh
 * that page's image, but only when the Boolean is false and the page is not already in the
 * requested set.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ProjectPage
import kotlin.jvm.internal.Lambda

internal class ExportOverviewOnPageLoadFailed(
    val item: ProjectPage,
    val overview: ExportOverview,
    val position: Int
) : Lambda<Unit>(2), Function2<ExportOverview.ViewHolder, Boolean, Unit> {
    override fun invoke(p1: ExportOverview.ViewHolder, p2: Boolean) = p1.run {
        com.dorderio.core.util.report("onPageLoadFailed: ${item.imageUrl("/877/") }")

        // Only refresh while the holder still shows the same page
        if (!p2 && item.key() !in overview.requestedPages && currentPosition() == position) {
            val recyclerOverview = recycler() as? ExportOverview
            if (recyclerOverview != null) {
                val project = recyclerOverview.project
                // A missing host activity ends the callback without refreshing.
                val activity = recyclerOverview.hostActivity() ?: return@run
                // The refresh receives position + 1, so position 0 is passed as 1.
                project.refreshPageImage(activity, position + 1, item, "/344/")
            }
        }

        Unit
    }
}
