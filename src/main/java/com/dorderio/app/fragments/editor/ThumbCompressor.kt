package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import com.dorderio.app.model.EditorElement
import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

private fun Closeable.compressThumbnail(bitmap: Bitmap, item: EditorElement) {
    var error: Throwable? = null
    try {
        // The receiver must be a FileOutputStream. PNG ignores the quality value, and a false
        // result leaves thumbUrl unchanged.
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, this as FileOutputStream))
            item.thumbUrl = "<data>"
    } catch (e: Throwable) {
        error = e
        throw e
    } finally {
        // Failures on close are only kept as suppressed errors of a failure in the block
        try {
            close()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error?.addSuppressed(e)
        }
    }
}
