/*
 * Completes a reverse request for a video part. Metadata that differs from the part's source path
 * or size first resets the part's output; then the part either toggles its reversed state or asks
 * the project to start reversing it.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.withContext
import java.io.File

class VideoPartsOnReverse2(private val metadata: VideoProvider.Companion.Metadata?, private val part: VideoPart, private val parts: VideoParts) {
    suspend operator fun invoke() {
        metadata?.let { md ->
            if (!part.hasSource(md.path) || md.width != part.width() || md.height != part.height()) {
                val oldPath = part.path()
                // A reversed part keeps its path and size, yet its old file is still deleted
                // below.
                if (!part.isReversed()) {
                    part.setPath(md.path)
                    part.setWidth(md.width)
                    part.setHeight(md.height)
                }

                withContext(backgroundDispatcher) {
                    // The file the part held before, not the new source, is deleted.
                    oldPath?.let { File(it).delete() }
                }

                // Clearing the task before updateOutput drops any stale job tied to the previous
                // source.
                part.task = null
                part.updateOutput(parts.project(), !part.isReversed())
            }
        }

        // Example: an unreversed part with a path and metadata is flipped to reversed, while an
        // unreversed part without metadata starts a reverse job.
        if (part.isReversed() || part.path() != null && metadata != null) {
            part.setReversed(!part.isReversed())
            parts.refreshItem(part)
            part.updateOutput(parts.project(), true)
        } else
            parts.activity?.let { parts.project().startReverse(it, part) }
    }
}
