package com.dorderio.app.model

/**
 * The AI actions the editor offers on an element: writing its text and translating it.
 */
enum class ElementActionType {
    AiWrite,
    AiTranslate
}
