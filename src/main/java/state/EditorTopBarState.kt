package state

import com.dorderio.app.ui.compose.editor.EditorTopBarItem
import com.dorderio.app.ui.compose.editor.editorTopBarItems

/**
 * What the editor top bar shows: horizontal in portrait, vertical in landscape.
 */
data class EditorTopBarState(
    val isPortrait: Boolean = true,
    val actions: List<EditorTopBarItem> = editorTopBarItems()
)
