/*
 * Routes each pull-out AI text event to one effect: closing the pull-out, presenting the picker,
 * tracing, focusing the editor, opening support, showing a toast, or posting editor events. The id
 * and brandKitContext fields are read only for a TextResult event.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.microTrace
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.showKeyboard
import com.dorderio.core.util.toast
import com.dorderio.core.base.present
import org.json.JSONObject

internal class PullOutAiTextEventHandler(
    private val id: String,
    private val brandKitContext: BrandKitContext,
    private val text: PullOutAiText
) {
    suspend operator fun invoke(event: PullOutAiTextEvent) {
        when (event) {
            PullOutAiTextEvent.DismissEvent -> {
                text.closePullOut()
            }
            PullOutAiTextEvent.OpenPickerEvent -> {
                present(text, text.pickerEvent)
            }
            PullOutAiTextEvent.ExpandPickerEvent -> {
                "cmdExpandPullOutPicker".microTrace()
            }
            PullOutAiTextEvent.FocusTextEvent -> {
                // The keyboard is shown only when an activity is attached, but the selection below
                // is always set.
                text.activity?.showKeyboard(text.editText)
                // Puts the cursor after the view model's prompt. This length must not exceed the
                // edit text's current content, or setSelection throws.
                text.editText.setSelection(text.viewModel.uiState.value.prompt.length)
            }
            is PullOutAiTextEvent.ErrorEvent -> {
                // The support request's JSON payload is filled by putError before it is sent.
                text.activity?.contactSupport { putError(event, it) }
            }
            PullOutAiTextEvent.AiWriteInfoEvent -> {
                text.activity?.toast("AI write from ${text.viewModel.source}")
            }
            is PullOutAiTextEvent.TextResult -> {
                // Posts an element-selected event for this editor id, carrying a BODY text element
                // that holds the result text and the brand kit context.
                Event(
                    "cmdElementSelected",
                    id,
                    editorElement = EditorElement("BODY", ElementType.text).apply { text = event.text },
                    context = brandKitContext
                ).post()
            }
            is PullOutAiTextEvent.SaveResultEvent -> {
                // The result is passed on unchanged as the event's payload.
                Event("cmdSaveAiSearchResult", event.result).post()
            }
        }
    }

    /**
     * JSONObject.put returns the same object, so both keys land in the support payload.
     */
    private fun putError(event: PullOutAiTextEvent.ErrorEvent, json: JSONObject) {
        json.put("reason", event.reason).put("error", event.lastError)
    }
}
