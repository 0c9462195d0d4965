/*
 * Checks whether the file exists on the background dispatcher and returns a Boolean.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.backgroundDispatcher
import java.io.File
import kotlinx.coroutines.withContext

suspend fun File.thumbExists() = withContext(backgroundDispatcher) { if (exists()) true else false }
