/*
 * Drives an AI text-writing panel: user actions enter through handle, screen state lives in a
 * StateFlow, and one-shot events such as focus, expand, insert, save and error details go out
 * through a SharedFlow. sendAiRequest checks the feature, upgrade and sign-in gates, moves the
 * prompt into inputText, then runs a single request job that may first translate the prompt before
 * asking the repository for text. Failures pass through handleErrorResponse, which chooses the
 * message and buttons and records lastResponse for OpenPickerAction. Actions that carry an
 * activity have it set to null once they are handled, so the ViewModel does not hold on to it.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.fragments.editor.PullOutAiTextState.Panel
import com.dorderio.app.network.ConfigRepository
import com.dorderio.app.network.Repository
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.network.model.ApiResponse
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.hasActiveCompanyFeature
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.shouldShowFluerLogo
import com.dorderio.app.utilities.showCompanyFeatureDialog
import com.dorderio.app.utilities.openSignIn
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.formatName
import com.dorderio.app.utilities.stripMarkup
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.launchCatching
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.IOException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * StartAction or SetupAction should come before a request, because they set source and context,
 * and sendAiRequest reads both.
 */
@HiltViewModel
class PullOutAiTextViewModel @Inject constructor(
    private val savedStateHandle: SavedStateHandle,
    private val repository: Repository,
    private val configRepository: ConfigRepository,
) : ViewModel() {
    /**
     * Only this class and its module write state; screens observe the read-only uiState.
     */
    internal val state = MutableStateFlow(PullOutAiTextState())
    val uiState: StateFlow<PullOutAiTextState> = state.asStateFlow()

    /**
     * Built with no replay and no buffer, so an event emitted while nothing is collecting is
     * dropped rather than kept.
     */
    private val effects = MutableSharedFlow<PullOutAiTextEvent>()
    val effectFlow: SharedFlow<PullOutAiTextEvent> = effects.asSharedFlow()

    /**
     * Besides naming the caller in analytics and upgrade labels, this value picks behaviour:
     * "replace" keeps the panel open after insert, and the formatted "MakeTextEtc" value turns on
     * translation mode.
     */
    var source: String = "text tab"
        private set

    /**
     * Appended after the prompt in translation mode.
     */
    private var context: String? = null
    /**
     * Set only by handleErrorResponse when it finishes; until then OpenPickerAction does nothing.
     */
    private var lastResponse: ApiResponse? = null
    /**
     * Holds the latest generation coroutine, so CancelAction or a new request can cancel it.
     */
    private var requestJob: Job? = null

    fun handle(event: PullOutAiTextAction) {
        when (event) {
            is PullOutAiTextAction.ActivityAction -> {
                // Reporting is possible only after a request or a resumed result has set
                // canReport.
                if (!state.value.canReport) {
                    event.activity = null
                } else if (state.value.reported) {
                    toast(event.activity, R.string.thanks_for_reporting_the_issue)
                    event.activity = null
                } else {
                    // Both texts are captured now, so the report covers what was on screen when
                    // the user tapped, even if state changes before the request runs.
                    val promptValue = state.value.inputText
                    val resultValue = state.value.resultText

                    val job = viewModelScope.launchCatching(
                        { reportIssue(event, promptValue, resultValue) },
                        onCatch = { event.activity = null }
                    )
                    // If the job is already inactive right after launch, the activity is released
                    // here, because reportIssue will not get the chance to do it.
                    if (!job.isActive) event.activity = null
                }
            }
            is PullOutAiTextAction.SendRequestAction -> {
                val activity = event.activity ?: return
                // The retry flag only changes the "retry" analytics property.
                sendAiRequest(activity, false)
                event.activity = null
            }
            is PullOutAiTextAction.RetryAction -> {
                val activity = event.activity ?: return
                sendAiRequest(activity, true)
                event.activity = null
            }
            PullOutAiTextAction.FocusAction -> {
                // A fresh state is built rather than a copy, so text, result and flags return to
                // their defaults. Only focus and the picker are derived from the old isExpanded.
                state.update {
                    PullOutAiTextState(
                        isFocused = it.isExpanded,
                        panel = Panel(showPicker = !it.isExpanded),
                    )
                }
                launchSafely(viewModelScope) { effects.emit(PullOutAiTextEvent.FocusTextEvent) }
            }
            PullOutAiTextAction.ExpandPickerAction -> {
                // Focus and expansion are cleared, and the picker stays visible only while the
                // panel is open.
                state.update { it.copy(
                    isFocused = false,
                    isExpanded  = false,
                    panel = it.panel.copy(showPicker = it.isOpen)
                ) }
            }
            // Marks the panel expanded and hides the picker; focus stays only if the panel is
            // open.
            PullOutAiTextAction.DismissAction -> {
                state.update { it.copy(
                    isFocused = it.isOpen,
                    isExpanded = true,
                    panel = it.panel.copy(showPicker = false)
                ) }
            }
            PullOutAiTextAction.RefocusAction -> handle(PullOutAiTextAction.FocusAction)
            PullOutAiTextAction.OpenPickerAction -> {
                // Only has data after an error response. For example, code 422 yields the key
                // "ai_write_422" with the message stripped of markup, or an empty string.
                val lastResponse = lastResponse ?: return
                launchSafely(viewModelScope) {
                    effects.emit(
                        PullOutAiTextEvent.ErrorEvent(
                            "ai_write_${lastResponse.code}",
                            lastResponse.message?.stripMarkup().orEmpty(),
                        ),
                    )
                }
            }
            PullOutAiTextAction.CancelAction -> {
                // Cancelled before the state update, so the reset below is not overwritten by the
                // request's own result.
                requestJob?.cancel()
                // The sent text moves back into prompt so the user can edit it, and inputText is
                // cleared.
                state.update {
                    it.copy(
                        isSending = false,
                        inputText = "",
                        prompt = uiState.value.inputText,
                        canReport = false,
                        isFocused = it.isExpanded,
                        isOpen = true,
                        panel = Panel(showPicker = !it.isExpanded),
                    )
                }
                launchSafely(viewModelScope) { effects.emit(PullOutAiTextEvent.FocusTextEvent) }
            }
            PullOutAiTextAction.InsertAction -> {
                Analytics.track(
                    "AI text inserted",
                    mapOf("from" to source),
                )
                launchSafely(viewModelScope) {
                    effects.emit(PullOutAiTextEvent.TextResult(uiState.value.resultText))
                    // TextResult is emitted before DismissEvent. With source "replace" the panel
                    // is not dismissed.
                    if (source != "replace") effects.emit(PullOutAiTextEvent.DismissEvent)
                }
            }
            PullOutAiTextAction.SaveAction -> {
                launchSafely(viewModelScope) { effects.emit(PullOutAiTextEvent.SaveResultEvent(uiState.value.resultText)) }
            }
            is PullOutAiTextAction.SuggestionAction -> state.update { it.applySuggestion(event.suggestion) }
            is PullOutAiTextAction.StartAction -> {
                source = event.source
                context = event.context
                // Translation mode is on only when source equals the formatted "MakeTextEtc"
                // value.
                val translationMode = source == "MakeTextEtc".formatName()
                val resumeResult = if (!translationMode) {
                    // A saved earlier result is picked up only outside translation mode; when it
                    // is blank after trimming, the focus path below runs instead.
                    savedStateHandle.get<String>("argLastAiWriteResponse")?.trim().orEmpty()
                } else ""
                // Shows the saved result as if a request had just finished: closed, unfocused,
                // reportable, with the save and result panels visible.
                if (resumeResult.isNotEmpty()) {
                    launchSafely(viewModelScope) {
                        effects.emit(PullOutAiTextEvent.ExpandPickerEvent)
                        state.update {
                            it.copy(
                                prompt = if (translationMode) "${getStringResource(R.string.make_it)} " else it.prompt,
                                resultText = resumeResult,
                                isOpen = false,
                                isFocused = false,
                                canReport = true,
                                panel = Panel(showSave = true, showResult = true),
                            )
                        }
                    }
                } else {
                    // The prompt is prefilled in order: the current inputText, else the existing
                    // prompt, else the "make it" string followed by a space.
                    if (translationMode) {
                        state.update {
                            it.copy(
                                prompt = it.inputText.ifEmpty {
                                    it.prompt.ifEmpty { "${getStringResource(R.string.make_it)} " }
                                },
                            )
                        }
                    }
                    launchSafely(viewModelScope) { effects.emit(PullOutAiTextEvent.FocusTextEvent) }
                }
            }
            is PullOutAiTextAction.SetupAction -> {
                // Works like StartAction without the resume path, and resets the whole state. The
                // prompt is prefilled only in translation mode and is empty otherwise.
                source = event.source
                context = event.context
                state.update {
                    PullOutAiTextState(
                        prompt = if (source == "MakeTextEtc".formatName()) {
                            it.inputText.ifEmpty {
                                it.prompt.ifEmpty { "${getStringResource(R.string.make_it)} " }
                            }
                        } else "",
                        isFocused = it.isExpanded,
                        panel = Panel(showPicker = !it.isExpanded),
                    )
                }
            }
        }
    }

    /**
     * Maps a failed response to a message and buttons. For example, code 422 gives the "could not
     * process" message with neither retry nor try-again. 402 and 403 leave early without setting
     * lastResponse. Any other code not flagged as a network error shows the support message with
     * try-again.
     */
    fun handleErrorResponse(response: ApiResponse) {
        val (message, showRetry, showTryAgain) = when {
            response.code.isNetworkError() -> Triple(getStringResource(R.string.please_check_your_connection), true, false)
            response.code == 422 -> Triple(getStringResource(R.string.we_could_not_process_your_request_at_this_time), false, false)
            // For these codes no error is shown. The state is reset with the sent text back in
            // prompt, and an info event is emitted instead.
            response.code == 402 || response.code == 403 -> {
                state.update {
                    PullOutAiTextState(
                        prompt = it.inputText,
                        isFocused = it.isExpanded,
                        panel = Panel(showPicker = !it.isExpanded),
                    )
                }
                viewModelScope.launch { effects.emit(PullOutAiTextEvent.AiWriteInfoEvent) }
                return
            }
            else -> Triple(
                getFormattedString(
                    R.string.please_try_again_later_or_contact_support_at_s,
                    AppInfo.supportAddress,
                ),
                false,
                true,
            )
        }

        state.update {
            it.copy(
                resultText = message,
                panel = Panel(showRetry = showRetry, showTryAgain = showTryAgain, showInfo = false)
            )
        }
        // Recorded after the panel update so OpenPickerAction can later emit this code and
        // message.
        lastResponse = response
    }

    fun sendAiRequest(activity: ToolbarActivity, retry: Boolean) {
        // Returns when the trimmed prompt is empty and there is no earlier inputText. A retry with
        // an empty prompt resends the previous inputText.
        if (uiState.value.prompt.trim().isEmpty() && uiState.value.inputText.isEmpty()) return

        // The gates are checked in order, and each one returns without touching state.
        when {
            hasActiveCompanyFeature() -> {
                activity.showCompanyFeatureDialog("AI write from $source")
                return
            }
            !shouldShowFluerLogo() -> {
                activity.startUpgradeFlow("AI write from $source")
                return
            }
            !isSignedIn() -> {
                openSignIn(activity, null)
                return
            }
        }

        // For example, a prompt of "  a poem " becomes inputText "a poem" and the prompt is
        // cleared. If the prompt is blank, the old inputText is kept for a retry.
        state.update {
            it.copy(
                isSending = true,
                inputText = uiState.value.prompt.trim().ifEmpty { uiState.value.inputText },
                prompt = "",
                isOpen = false,
                isFocused = false,
                canReport = true,
                reported = false,
                panel = Panel(showLoading = true),
            )
        }

        // Only one request runs at a time, so an older request cannot write its result over a
        // newer one.
        requestJob?.cancel()
        requestJob = launchSafely(viewModelScope) {
            effects.emit(PullOutAiTextEvent.OpenPickerEvent)
            effects.emit(PullOutAiTextEvent.ExpandPickerEvent)
            // Reads the inputText set by the update above, so that update must stay before the
            // launch.
            var requestPrompt = uiState.value.inputText
            // A flagged prompt is handled locally as a 422 response, and no generation request is
            // made.
            if (configRepository.isFlagged(requestPrompt, "text")) {
                handleErrorResponse(ApiResponse(null, false, 422))
                return@launchSafely
            }

            Analytics.track(
                "AI text generated",
                mapOf(
                    "from" to source,
                    "flavor" to "acmeApp",
                    "retry" to retry.toString(),
                )
            )

            // Only IOException is caught here; other exceptions leave this block.
            try {
                val response = if (source == "MakeTextEtc".formatName()) {
                    // Prompts that don't start with "make it" get translated to English first
                    if (!requestPrompt.trim().startsWith("make it", ignoreCase = true)) {
                        // If the translation fails, its own response goes through
                        // handleErrorResponse and the generation step is skipped.
                        val translateResponse = repository.generateText(
                            "Translate the following text to English \n$requestPrompt",
                        )
                        if (!translateResponse.success) {
                            handleErrorResponse(translateResponse)
                            return@launchSafely
                        }
                        // A null translation leaves an empty prompt.
                        requestPrompt = translateResponse.message.orEmpty()
                    }
                    // For example, "make it shorter" with context "Hi" becomes "For the following
                    // message, make it shorter \nHi".
                    requestPrompt = "For the following message, $requestPrompt \n$context"
                    repository.generateText(requestPrompt)
                } else {
                    repository.generateText(requestPrompt)
                }

                if (!response.success) {
                    handleErrorResponse(response)
                    return@launchSafely
                }

                // On success the result is shown with the save and result panels.
                state.update {
                    it.copy(
                        resultText = response.message.orEmpty(),
                        panel = Panel(showSave = true, showResult = true),
                    )
                }
            } catch (_: IOException) {
                // A connection-level failure shows a fixed two-line message with retry only, and
                // does not update lastResponse.
                state.update {
                    it.copy(
                        resultText = "${getStringResource(R.string.terrible_failure)}\n${getStringResource(R.string.please_try_again_soon)}",
                        panel = Panel(showRetry = true),
                    )
                }
            }
        }
    }

    /**
     * Reports the result as bad for the prompt it was written for; the activity is let go once
     * the report is sent, and the user is thanked.
     */
    private suspend fun reportIssue(event: PullOutAiTextAction.ActivityAction, prompt: String, result: String) {
        val response = repository.reportAiText(prompt, result, source)
        // On success, reported is set to true, so later report taps only thank the user.
        if (response.success) {
            state.update { it.copy(reported = true) }
            event.activity?.let { toast(it, R.string.thanks_for_reporting_the_issue) }
        } else
            event.activity?.let { toast(it, R.string.please_check_your_connection) }
        // The activity is released on both branches.
        event.activity = null
    }
}
