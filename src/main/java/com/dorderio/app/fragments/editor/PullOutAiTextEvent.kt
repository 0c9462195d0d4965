package com.dorderio.app.fragments.editor

/**
 * What the AI writer's view model tells its screen to do.
 */
sealed class PullOutAiTextEvent {
    object DismissEvent : PullOutAiTextEvent()
    object OpenPickerEvent : PullOutAiTextEvent()
    object ExpandPickerEvent : PullOutAiTextEvent()
    object FocusTextEvent : PullOutAiTextEvent()

    /**
     * A failure to report to support: its reason and the server's last error.
     */
    class ErrorEvent(val reason: String, val lastError: String) : PullOutAiTextEvent()

    /**
     * The plan does not cover the request (402, 403).
     */
    object AiWriteInfoEvent : PullOutAiTextEvent()

    class TextResult(val text: String) : PullOutAiTextEvent()

    class SaveResultEvent(val result: String) : PullOutAiTextEvent()
}
