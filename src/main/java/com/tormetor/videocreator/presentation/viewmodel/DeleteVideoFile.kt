/*
 * Removes the named file from the cache directory when present; a missing file or failed delete
 * passes silently.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.dorderio.core.base.appContext
import java.io.File

fun deleteVideoFile(videoName: String) {
    val videoFile = File(appContext.cacheDir, videoName)
    if (videoFile.exists()) {
        videoFile.delete()
    }
}
