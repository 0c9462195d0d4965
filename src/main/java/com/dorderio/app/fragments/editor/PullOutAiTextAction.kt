package com.dorderio.app.fragments.editor

import com.dorderio.core.activity.ToolbarActivity

/**
 * What the AI writer's screen asks of its view model. The actions that need the activity hold it
 * until the view model has used it.
 */
sealed class PullOutAiTextAction {
    /**
     * Reports the shown result as bad.
     */
    class ActivityAction(var activity: ToolbarActivity?) : PullOutAiTextAction()

    class SendRequestAction(var activity: ToolbarActivity?) : PullOutAiTextAction()

    class RetryAction(var activity: ToolbarActivity?) : PullOutAiTextAction()

    /**
     * Opens the writer for the source (where it was opened from) and the text to rewrite, if any.
     */
    class StartAction(val source: String, val context: String?) : PullOutAiTextAction()

    class SetupAction(val source: String, val context: String?) : PullOutAiTextAction()

    class SuggestionAction(val suggestion: String) : PullOutAiTextAction()

    object FocusAction : PullOutAiTextAction()
    object ExpandPickerAction : PullOutAiTextAction()
    object DismissAction : PullOutAiTextAction()
    object RefocusAction : PullOutAiTextAction()

    /**
     * Contacts support about the last failure.
     */
    object OpenPickerAction : PullOutAiTextAction()
    object CancelAction : PullOutAiTextAction()
    object InsertAction : PullOutAiTextAction()
    object SaveAction : PullOutAiTextAction()
}
