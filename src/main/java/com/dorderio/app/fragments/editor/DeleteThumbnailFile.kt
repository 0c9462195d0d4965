/*
 * Deletes the thumbnail file that EditorElement.thumbFileFor resolves for an element id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement

suspend fun deleteThumbnailFile(id: String) = EditorElement.thumbFileFor(id).delete()
