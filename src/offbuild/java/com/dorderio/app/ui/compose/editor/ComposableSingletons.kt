/*
 * Keeps a stored composable lambda that draws two EditorTopBar instances in one 2000 dp box. Both
 * share the same action list and differ only in the second flag of their EditorTopBarState. The
 * lambda reads the current Context, so it can only run inside a composition that provides
 * LocalContext.
 */
package com.dorderio.app.ui.compose.editor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorderio.app.utilities.useSaveAndDoneActions
import topbar.EditorTopBarState

internal object ComposableSingletons {
    internal object EditorTopBarKt {
        /**
         * useSaveAndDoneActions picks the action set: when true, five actions (UNDO, REDO, MORE,
         * SAVE, DONE); otherwise seven, adding ANIMATION and LAYERS in front and DOWNLOAD and
         * SHARE after MORE. Both lists go through editorTopBarActions together with the current
         * resources.
         */
        internal var topBarLambda: (@Composable () -> Unit) = {
            val types =
                if (useSaveAndDoneActions())
                    editorTopBarActions(
                        LocalContext.current.resources,
                        arrayOf(
                            EditorTopBarActionType.UNDO,
                            EditorTopBarActionType.REDO,
                            EditorTopBarActionType.MORE,
                            EditorTopBarActionType.SAVE,
                            EditorTopBarActionType.DONE
                        )
                    )
                else
                    editorTopBarActions(
                        LocalContext.current.resources,
                        arrayOf(
                            EditorTopBarActionType.ANIMATION,
                            EditorTopBarActionType.LAYERS,
                            EditorTopBarActionType.UNDO,
                            EditorTopBarActionType.REDO,
                            EditorTopBarActionType.MORE,
                            EditorTopBarActionType.DOWNLOAD,
                            EditorTopBarActionType.SHARE
                        )
                    )
            Box(Modifier.size(2000.dp)) {
                // The first bar is built with both flags true.
                EditorTopBar(
                    EditorTopBarState(
                        true,
                        true,
                        types
                    )
                )
                // The second bar has the same list and first flag but its second flag is false, so
                // the two can be compared side by side in the box.
                EditorTopBar(
                    EditorTopBarState(
                        true,
                        false,
                        types
                    )
                )
            }
        }
            /**
             * Code outside EditorTopBarKt can read and invoke the lambda but cannot replace it.
             */
            private set
    }
}
