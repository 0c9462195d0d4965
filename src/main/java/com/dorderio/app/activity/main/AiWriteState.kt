package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType

/**
 * What AI writing does in the editor.
 */
object AiWriteState {
    sealed class Event {
        /**
         * The text of the element whose views have this id changed to text.
         */
        class ElementTextChanged(val elementId: Int, val text: String) : Event()

        /**
         * The element with this id was selected, or deselected.
         */
        class ElementSelectionChanged(val elementId: Int, val selected: Boolean) : Event()

        /**
         * The action failed with this HTTP status (0: the server was not reached).
         */
        class AiWriteFailed(val status: Int, val action: ElementActionType) : Event()
    }
}
