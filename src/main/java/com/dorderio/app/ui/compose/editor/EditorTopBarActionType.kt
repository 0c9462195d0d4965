package com.dorderio.app.ui.compose.editor

/**
 * The editor top bar's actions. The bar draws them in three groups: start (next to the back
 * button), center and end.
 */
enum class EditorTopBarActionType {
    ANIMATION, LAYERS, UNDO, REDO, MORE, PRINT, DOWNLOAD, SHARE, SAVE, DONE;

    /**
     * Drawn in the theme's accent colour instead of the icon colour.
     */
    val isHighlighted: Boolean get() = this == DONE

    companion object {
        fun startTypes() = setOf(ANIMATION, LAYERS)

        fun centerTypes() = setOf(UNDO, REDO)

        fun endTypes() = setOf(MORE, PRINT, DOWNLOAD, SHARE, SAVE, DONE)
    }
}

/**
 * One icon of the editor top bar; a disabled one takes no taps.
 */
data class EditorTopBarItem(
    val type: EditorTopBarActionType,
    val iconRes: Int,
    val contentDescription: String,
    val enabled: Boolean
)
