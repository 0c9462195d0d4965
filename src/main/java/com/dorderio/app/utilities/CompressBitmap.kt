/*
 * Writes a bitmap as full-quality JPEG into this stream, which must be a FileOutputStream, and
 * always closes the stream afterwards.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap

import java.io.Closeable
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

fun Closeable.compressBitmapJpeg(bitmap: Bitmap): Boolean {
    var failure: Throwable? = null
    try {
        // Quality 100 is the maximum, and the Boolean returned is the success flag from compress.
        return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, this as FileOutputStream)
    } catch (e: Throwable) {
        // Kept so that a close error can be attached to it.
        failure = e
        throw e
    } finally {
        // An error while closing is only kept as suppressed by an earlier failure; cancellation still propagates
        val closeFailure = try {
            close()
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            e
        }
        if (closeFailure != null) failure?.addSuppressed(closeFailure)
    }
}
