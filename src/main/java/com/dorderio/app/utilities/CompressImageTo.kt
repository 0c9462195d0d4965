/*
 * Writes a bitmap to this stream in a format chosen from the filename's extension, then flushes
 * and always closes the stream, even on failure.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.os.Build
import com.dorderio.core.util.Logs
import java.io.FileOutputStream
import java.util.concurrent.CancellationException

fun FileOutputStream.compressImageTo(filename: String, quality: Int, bitmap: Bitmap) {
    var failure: Throwable? = null
    try {
        val format = when {
            // Before Android R, WebP uses the single legacy format; from R on, quality below 100
            // picks lossy and 100 picks lossless, so 80 gives WEBP_LOSSY.
            filename.endsWith(".webp", true) -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)

                Bitmap.CompressFormat.WEBP
            else if (quality < 100)

                Bitmap.CompressFormat.WEBP_LOSSY
            else

                Bitmap.CompressFormat.WEBP_LOSSLESS

            // JPEG matches .jpg or .jpeg in any letter case; any other extension, or none, gets
            // PNG.
            filename.endsWith(".jpg", true) || filename.endsWith(".jpeg", true) -> Bitmap.CompressFormat.JPEG
            else -> Bitmap.CompressFormat.PNG
        }
        Logs.i("format: $format")
        bitmap.compress(format, quality, this)
        flush()
    } catch (t: Throwable) {
        // Kept so a later close failure can be attached to it as suppressed.
        failure = t
        throw t
    } finally {
        // A failure on closing is never thrown, it is only attached to a failure of the block above
        try {
            close()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            failure?.addSuppressed(t)
        }
    }
}
