package state

import com.dorderio.app.ui.compose.editor.EditorBottomBarAction

/**
 * What the editor bottom bar shows: a button for each action permitted true, the selected one
 * tinted, and the page count on PAGES.
 */
data class EditorBottomBarState(
    val visible: Boolean = true,
    val isPortrait: Boolean = true,
    val selected: EditorBottomBarAction? = null,
    val permissions: Map<EditorBottomBarAction, Boolean> = emptyMap(),
    val pagesAmount: Int = 0
)
