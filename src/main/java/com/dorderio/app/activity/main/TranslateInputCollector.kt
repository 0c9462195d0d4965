/*
 * Collects translate input strings, stores each on the activity and, if the stored text is not
 * blank, requests a translation for every editor element. Blank text shows a toast.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import kotlinx.coroutines.flow.FlowCollector

class TranslateInputCollector(
    private val activity: EditorActivity
) : FlowCollector<String> {
    suspend fun handleTranslateInput(input: String) {
        activity.updateInputText(input)
        // The check reads the stored inputText after updating it. Translation runs only when
        // AiTranslate is an available action.
        activity.inputText?.takeIf { it.trim().isNotEmpty() }?.let { text ->
            if (activity.isActionAvailable(ElementActionType.AiTranslate)) {
                activity.editorElements.forEach {
                    activity.translateViewModel.translate(text, it.id, input)
                }
            }
        } ?: run {
            activity.toast(R.string.must_not_be_empty)
        }
    }

    override suspend fun emit(value: String) {
        handleTranslateInput(value)
    }
}
