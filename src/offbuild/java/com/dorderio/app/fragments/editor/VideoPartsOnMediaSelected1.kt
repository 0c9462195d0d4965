/*
 * Checks the HTTP status returned for a selected media item, then either reports a failure or
 * applies the media. With an OK status, the media replaces the current part or is added to the
 * project.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import okhttp3.Call
import java.net.HttpURLConnection

class VideoPartsOnMediaSelected1 (val callback: (VideoPart?, Throwable?) -> Unit, val replace: Boolean, val currentItem: VideoPart?, val uri: String, val image: Boolean, val fromGif: Boolean, val onHeavyProcessing: (Call) -> Unit) {
    suspend operator fun VideoParts.invoke(conn: HttpURLConnection?, sc: Int?): Boolean {
        val activity = activity
        if (activity != null) {
            when {
                // A null status fails the same way as any non-OK code, and conn is never read.
                sc == null || sc != HttpURLConnection.HTTP_OK -> {
                    callback(null, Exception("Ping existing for video part failed with $sc"))
                }

                // If replace is set but currentItem is null, nothing runs and the callback is
                // never called; the insert index is shifted by pageOffset unless it is negative.
                replace ->
                    currentItem?.loadMedia(activity, project(), uri, image, fromGif, onHeavyProcessing, callback)

                else ->
                    project().addMedia(activity, uri, image, fromGif, insertIndex.let { if (it < 0) it else it + pageOffset() }, onHeavyProcessing, callback)
            }
        }

        // The result is false on every path, including when activity is null.
        return false
    }
}
