/*
 * Lets a placeholder asset be filled with an image. Binding a placeholder starts
 * PhotoPickerActivity, and picker and upload results come back as events to onEventMainThread. A
 * selected media item is either uploaded through EditorUploader or re-sent straight away as
 * cmdPhotoUploaded. Progress events drive the placeholder progress bar, and the upload event hands
 * the media to onPhotoUploaded.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.startActivity

abstract class PlaceholderImageAssetSetup<T : Asset>(
    enabledKeys: List<String>? = null,
    vararg keys: Pair<String, Int>
) : PlaceholderAssetSetup<T>(enabledKeys, *keys) {

    abstract val mediaPickingFlow: MediaPickingFlow

    abstract fun onPhotoUploaded(photo: Media)

    override fun ViewGroup.bindPlaceholder(key: String, currentValue: T?) {
        // The flow name and context ordinal sent here are what the upload handlers below match
        // against.
        startActivity<PhotoPickerActivity>(
            "argMediaPickingFlow" to mediaPickingFlow.name,
            "argBrandKitContext" to brandKitContext.ordinal,
            "item" to currentValue?.toJson()
        )
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitElementSelected" -> {
                val asset = event.data as? Asset ?: return
                // The brand kit element becomes the value at the currently selected position.
                setValue(asset as T, currentPosition)
            }
            "cmdPhotoUploadProgressUpdate" -> {
                // Events from any other picking flow or brand kit context are ignored.
                if (event.flow != mediaPickingFlow || event.data != brandKitContext)
                    return

                placeholderProgress?.visibility = View.VISIBLE

                // Zero or negative numbers only show the progress. At exactly 100 the bar turns
                // indeterminate 10 ms after progress is set to 100. Values 1–99 turn indeterminate
                // off, so 40 shows as 40.
                if (event.number > 0) {
                    if (event.number == 100)
                        runDelayed(10) { placeholderProgressBar?.isIndeterminate = true }
                    else if (placeholderProgressBar?.isIndeterminate == true)
                        placeholderProgressBar?.isIndeterminate = false

                    placeholderProgressBar?.progress = event.number
                }
            }
            "cmdPhotoUploaded" -> {
                if (event.flow != mediaPickingFlow || event.data != brandKitContext)
                    return

                placeholderProgress?.visibility = View.GONE

                // The media is asserted non-null. Progress is hidden before the subclass gets the
                // photo.
                onPhotoUploaded(event.media!!)
            }
            "cmdMediaSelected" -> {
                if (event.flow != mediaPickingFlow || event.data != brandKitContext) return

                placeholderProgress?.visibility = View.VISIBLE
                // The bar stays indeterminate until a progress event with a positive number turns
                // it off.
                placeholderProgressBar?.isIndeterminate = true

                val m = event.media!!

                if (m.isUploadable) {
                    // With no activity attached, nothing is uploaded and the progress stays
                    // visible.
                    EditorUploader(
                        activity ?: return, listOf(m),
                        EditorUploader.PhotoResizingLogic.Original,
                        null,
                        flowRef = event.flow!!,
                        context = brandKitContext
                    ).upload()
                } else {
                    // A URL ending in .svg in any letter case, such as "logo.SVG", has its
                    // extension confirmed as svg.
                    if (m.url?.endsWith(".svg", ignoreCase = true) == true)
                        m.confirmedExtension = "svg"

                    // Re-sent with the same flow and context, so the cmdPhotoUploaded handler
                    // accepts it.
                    Event("cmdPhotoUploaded", media = m, flow = event.flow, data = brandKitContext).send()
                }
            }
            "cmdPhotoUploadCancelled" -> {
                if (event.flow != mediaPickingFlow || event.data != brandKitContext) return

                // Cancelling only hides the progress. The placeholder value is left unchanged.
                placeholderProgress?.visibility = View.GONE
            }
        }
    }
}
