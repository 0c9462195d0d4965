package com.dorderio.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.AiWriteState
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.network.Repository
import com.dorderio.app.utilities.appLocale
import com.dorderio.core.util.Logs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

/**
 * The editor's translations: each text is translated into the app's language through the API, and
 * the outcome goes out as an AI-write event for the element, its new text or the failure.
 */
class TranslateViewModel(private val repository: Repository = Dorderio.repository) : ViewModel() {
    val events = MutableSharedFlow<AiWriteState.Event>(extraBufferCapacity = 64)

    /**
     * Translates text for the element with this id (the editor's numeric id); input is the text as
     * the user typed it.
     */
    fun translate(text: String, elementId: String, input: String) {
        Logs.i("Translate <$input> for element $elementId")
        viewModelScope.launch {
            val response = repository.translate(text, appLocale().language)
            val translation = response.result?.optString("text")
            events.emit(
                if (translation != null) AiWriteState.Event.ElementTextChanged(elementId.toInt(), translation)
                else AiWriteState.Event.AiWriteFailed(response.status, ElementActionType.AiTranslate)
            )
        }
    }
}
