/*
 * Draws the overlay view to a bitmap at the video's resolution and passes it to transformVideo.
 * The view is hidden and resized, given 200 ms to lay out, and captured. It is then set back to
 * its measured size before the transform runs.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import androidx.core.view.drawToBitmap
import kotlinx.coroutines.delay

suspend fun MainViewModel.prepareVideoRender(
    videoResolution: Pair<Int, Int>,
    binding: View,
    context: Context,
    videoAddressInput: String,
    videoAddressOutput: String?,
) {
    val videoWidth = videoResolution.first
    val videoHeight = videoResolution.second
    val originalWidth = binding.width
    val originalHeight = binding.height

    binding.visibility = View.INVISIBLE

    val adjustedWidth: Int
    val adjustedHeight: Int

    // A 1920x1080 video against a 1080x2000 view differs in orientation, so the view is sized
    // 1080x1920 to keep its portrait shape.
    if ((videoWidth > videoHeight) != (originalWidth > originalHeight)) {
        // Aspect ratio mismatch, swap width and height
        adjustedWidth = videoHeight
        adjustedHeight = videoWidth
    } else {
        // Aspect ratio matches
        adjustedWidth = videoWidth
        adjustedHeight = videoHeight
    }

    var params = binding.layoutParams
    params.width = adjustedWidth
    params.height = adjustedHeight
    binding.layoutParams = params // Apply changes
    binding.requestLayout()
    // Allows the requested layout pass to apply the new size before drawToBitmap captures it.
    delay(200)
    val bitmap: Bitmap = binding.drawToBitmap()

    params = binding.layoutParams
    params.width = originalWidth
    params.height = originalHeight
    binding.layoutParams = params
    binding.requestLayout()


    transformVideo(
        context = context,
        overlaysBitmap = bitmap,
        videoAddressInput = videoAddressInput,
        videoAddressOutput = videoAddressOutput!!,
        overlaysView = binding,
    )
}
