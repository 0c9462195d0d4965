/*
 * The script sheet's AI and editing state: the generated text (the "..." placeholder while a
 * script is generated), the edited text, the title and the brief, and the mode.
 */
package com.tormetor.videocreator.presentation.viewmodel

data class AiState(
    val generatedText: String = "",
    val editedText: String = "",
    val title: String = "",
    val prompt: String = "",
    val isLoading: Boolean = false,
    val hasError: Boolean = false,
    val isAiMode: Boolean = false,
)
