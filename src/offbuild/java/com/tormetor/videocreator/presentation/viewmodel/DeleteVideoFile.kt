/*
 * Removes the named file from the cache directory when present; a missing file or failed delete
 * passes silently.
 */
package com.tormetor.videocreator.presentation.viewmodel

import com.dorderio.core.base.getCacheDir
import java.io.File

fun deleteVideoFile(videoName: String) {
    val videoFile = File(getCacheDir(), videoName)
    if (videoFile.exists()) {
        videoFile.delete()
    }
}
