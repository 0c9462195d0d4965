/*
 * Pairs an element's thumbnail file with whether that file exists at call time.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import java.io.File

private fun thumbFileInfo(item: EditorElement): Pair<File, Boolean> {
    val thumbFile = item.thumbFile
    return thumbFile to thumbFile.exists()
}
