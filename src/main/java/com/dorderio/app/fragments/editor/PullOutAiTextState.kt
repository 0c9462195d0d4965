package com.dorderio.app.fragments.editor

/**
 * What the AI writer shows: the prompt being typed, the text last sent (inputText) and the result,
 * whether the field has focus, the pull-out is expanded or open, a request is running, the result
 * may be reported and was, whether the result was applied to the design, and which parts of the
 * panel show.
 */
data class PullOutAiTextState(
    val prompt: String = "",
    val inputText: String = "",
    val resultText: String = "",
    val isFocused: Boolean = false,
    val isExpanded: Boolean = false,
    val isOpen: Boolean = true,
    val isSending: Boolean = false,
    val canReport: Boolean = false,
    val reported: Boolean = false,
    val isApplied: Boolean = false,
    val panel: Panel = Panel(),
) {
    /**
     * The parts of the panel: the prompt field (picker), the progress, the result with its insert
     * button, save, retry, try again (contact support) and the info line.
     */
    data class Panel(
        val showPicker: Boolean = false,
        val showLoading: Boolean = false,
        val showSave: Boolean = false,
        val showResult: Boolean = false,
        val showRetry: Boolean = false,
        val showTryAgain: Boolean = false,
        val showInfo: Boolean = false,
    )

    /**
     * The state with the suggestion as the prompt.
     */
    fun applySuggestion(suggestion: String): PullOutAiTextState = copy(prompt = suggestion)
}
