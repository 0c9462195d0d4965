/*
 * Applies a selected media item once the generating check has answered. A false answer reports an
 * error through the callback, and otherwise the media replaces the current part or is added to the
 * project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import okhttp3.Call

class VideoPartsOnMediaSelected3 (val callback: (VideoPart?, Throwable?) -> Unit, val replace: Boolean, val currentItem: VideoPart?, val uri: String, val image: Boolean, val fromGif: Boolean, val onHeavyProcessing: (Call) -> Unit) {
    suspend operator fun VideoParts.invoke(generating: Boolean) {
        val activity = activity
        if (activity != null) {
            when {
                // With no activity, none of these branches runs, so the callback is not called.
                !generating ->
                    callback(null, Exception("Ping generating for video part failed"))

                // A null currentItem skips loading, leaving the callback uncalled.
                replace ->
                    currentItem?.loadMedia(activity, project(), uri, image, fromGif, onHeavyProcessing, callback)

                else ->
                    project().addMedia(activity, uri, image, fromGif, insertIndex.let { if (it < 0) it else it + pageOffset() }, onHeavyProcessing, callback)
            }
        }
    }
}
