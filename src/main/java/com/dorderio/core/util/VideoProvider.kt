package com.dorderio.core.util

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where the app keeps videos.
 */
object VideoProvider {
    /**
     * The app's movies folder, in its own external files, else in its internal files.
     */
    fun getOutputDirectory(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, Environment.DIRECTORY_MOVIES)
}
