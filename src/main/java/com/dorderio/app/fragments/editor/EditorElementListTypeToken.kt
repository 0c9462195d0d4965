/*
 * Captures the generic List<EditorElement> type so Gson can deserialize element lists.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.google.gson.reflect.TypeToken

private class EditorElementListTypeToken : TypeToken<List<EditorElement>>()
