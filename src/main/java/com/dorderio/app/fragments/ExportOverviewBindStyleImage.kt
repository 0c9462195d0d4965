/*
 * Styles an image request to fit its target and center-crop, ignoring the Boolean, through one
 * shared instance.
 */
package com.dorderio.app.fragments

import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda

internal class ExportOverviewBindStyleImage : Lambda<Unit>(2), Function2<RequestCreator, Boolean, Unit> {
    companion object {
        val instance = ExportOverviewBindStyleImage()
    }

    override fun invoke(p1: RequestCreator, p2: Boolean) { p1.fit().centerCrop() }
}
