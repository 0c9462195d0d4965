package com.dorderio.core.util

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Where the app keeps videos.
 */
object VideoProvider {
    /**
     * The app's movies folder (its own external files, else its internal files).
     */
    fun getOutputDirectory(context: Context): File =
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
}
