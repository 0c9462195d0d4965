/*
 * Applies an AI text response through the event's activity. It marks the view model state as
 * applied only when that call succeeds and the state still holds this exact request and response.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.utilities.applyTextResponse
import kotlinx.coroutines.flow.update

internal class AiResponseHandler(
    private val event: PullOutAiTextAction.ActivityAction,
    private val request: String,
    private val response: String,
    private val viewModel: PullOutAiTextViewModel
) {
    suspend operator fun invoke() {
        // With no activity attached, nothing is applied and the state stays unchanged.
        val activity = event.activity ?: return

        // If the state's input or result text no longer equals this pair, isApplied is left
        // untouched even though the text was applied.
        if (activity.applyTextResponse(request, response, "text") &&
            viewModel.state.value.inputText == request &&
            viewModel.state.value.resultText == response
        ) {
            viewModel.state.update { it.copy(isApplied = true) }
        }
    }
}
