/*
 * Handles a layer reload event by clearing an element's URL, thumbnail URL and thumbnail file.
 * Unless the event skips reload, it waits until the editor is ready, clears them again and posts a
 * cmdReloadLayer event from the UI thread.
 */
package com.dorderio.app.fragments.editor

import androidx.core.util.set
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.base.appContext
import com.dorderio.core.util.runOnUiThread

object SimpleEditorEventCoroutine {
    fun clearThumbnailAndReload(editor: SimpleEditor, element: EditorElement) {
        // Keyed by the id's hashCode, so ids with equal hashes share an entry.
        editor.requestedThumbnails[element.id.hashCode()] = false
        element.url = null
        element.thumbUrl = null
        element.thumbFile.delete()

        appContext.runOnUiThread { postReloadLayerCommand(element, editor) }
    }

    private fun postReloadLayerCommand(element: EditorElement, editor: SimpleEditor) {
        Event(
            "cmdReloadLayer",
            element.id,
            editor.hashCode()
        ).post()
    }

    suspend fun run(editor: SimpleEditor, event: Event) {
        // Throws if the event carries no element id.
        val eventElementId = event.elementId!!
        val element = editor.layers?.find { it.id == eventElementId }
        editor.thumbnailStates[eventElementId.hashCode()] = false
        element?.url = null
        element?.thumbUrl = null
        element?.thumbFile?.delete()

        // A null skipReload still reloads; only an explicit true or a missing element stops here.
        if (event.skipReload != true && element != null)
            editor.runWhenReady(element) { e ->
                clearThumbnailAndReload(editor, e)
            }
    }
}
