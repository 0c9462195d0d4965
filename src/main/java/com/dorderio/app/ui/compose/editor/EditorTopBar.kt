/*
 * Draws the editor's action bar and builds the default list of items it shows. EditorTopBar sizes
 * a Box along the top in portrait or along the side in landscape, then passes the state's actions
 * to Content. Content splits the actions by type into start, center and end groups, and each group
 * is a Row or Column that Elements fills. Each enabled item becomes a clickable icon that reports
 * its root-relative bounds through onPositioned, while a disabled center item keeps its slot as
 * empty space. editorTopBarItems pairs each type with an icon and label, and starts undo and redo
 * disabled.
 */
package com.dorderio.app.ui.compose.editor

import android.content.res.Resources
import android.graphics.Rect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.dorderio.app.ui.compose.components.CoreImage
import com.dorderio.app.ui.compose.components.TextParams
import com.dorderio.app.ui.compose.utils.borderlessClickable
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.themeColor
import com.dorderio.logos.R
import com.dorderio.multiplatform.feature.core.theme.DorderioTheme

import state.EditorTopBarState

import kotlin.math.roundToInt

/**
 * Places the three groups inside one Box, each aligned to its own anchor. The start and end groups
 * drop disabled items, but the center group keeps them so that Elements can draw a blank slot in
 * their place.
 */
@Composable
private fun BoxScope.Content(
    isPortrait: Boolean,
    actions: List<EditorTopBarItem>,
    onLongClick: (EditorTopBarItem) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    // The editor_margin_to_back_button inset pads the start edge in portrait and the top edge in
    // landscape, where the bar runs vertically.
    val margin = dimensionResource(R.dimen.editor_margin_to_back_button)

    ContentGroup(
        Modifier
            .wrapContentSize()
            .align(if (isPortrait) Alignment.CenterStart else Alignment.TopCenter)
            .padding(start = if (isPortrait) margin else 0.dp, top = if (isPortrait) 0.dp else margin),
        isPortrait,
        actions.filter { it.enabled && it.type in EditorTopBarActionType.startTypes() },
        onLongClick,
        onClick,
        onPositioned
    )

    // This group filters only by type, so disabled center items still reach Elements and each
    // takes a fixed-size blank slot. As a result, the centered icons do not shift when an item's
    // enabled state toggles.
    ContentGroup(
        Modifier
            .wrapContentSize()
            .align(Alignment.Center),
        isPortrait,
        actions.filter { it.type in EditorTopBarActionType.centerTypes() },
        onLongClick,
        onClick,
        onPositioned
    )

    // The end group sits at the trailing edge in portrait and at the bottom in landscape, with a 4
    // dp inset on that edge only.
    ContentGroup(
        Modifier
            .wrapContentSize()
            .align(if (isPortrait) Alignment.CenterEnd else Alignment.BottomCenter)
            .padding(end = if (isPortrait) 4.dp else 0.dp, bottom = if (isPortrait) 0.dp else 4.dp),
        isPortrait,
        actions.filter { it.enabled && it.type in EditorTopBarActionType.endTypes() },
        onLongClick,
        onClick,
        onPositioned
    )
}

/**
 * Lays out one group along the bar's axis: a vertically centered Row in portrait and a
 * horizontally centered Column in landscape. The modifier from Content carries the group's
 * alignment and padding.
 */
@Composable
private fun ContentGroup(
    modifier: Modifier,
    isPortrait: Boolean,
    elements: List<EditorTopBarItem>,
    onLongClick: (EditorTopBarItem) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    if (isPortrait) {
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            Elements(
                isPortrait = true,
                elements = elements,
                onLongClick = onLongClick,
                onClick = onClick,
                onPositioned = onPositioned
            )
        }
    } else {
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            Elements(
                isPortrait = false,
                elements = elements,
                onLongClick = onLongClick,
                onClick = onClick,
                onPositioned = onPositioned
            )
        }
    }
}

/**
 * The callbacks default to no-ops, so the bar can be shown without handlers, as the preview does.
 * The bar's thickness comes from editor_bar_size, and the bar spans the full width in portrait or
 * the full height in landscape.
 */
@Composable
fun EditorTopBar(
    state: EditorTopBarState,
    onLongClick: (EditorTopBarItem) -> Unit = {},
    onClick: (EditorTopBarActionType) -> Unit = {},
    onPositioned: (EditorTopBarActionType, Rect) -> Unit = { _, _ -> }
) {
    Box(
        if (state.isPortrait) {
            Modifier
                .fillMaxWidth()
                .height(dimensionResource(R.dimen.editor_bar_size))
        } else {
            Modifier
                .fillMaxHeight()
                .width(dimensionResource(R.dimen.editor_bar_size))
        }
    ) {
        Content(
            isPortrait = state.isPortrait,
            actions = state.actions,
            onLongClick = onLongClick,
            onClick = onClick,
            onPositioned = onPositioned
        )
    }
}

/**
 * Draws one slot per element. Each slot is 48 dp tall and 44 dp wide in portrait, or 48 dp wide in
 * landscape. Highlighted types are tinted with the theme color and all others with
 * colorIconActive.
 */
@Composable
private fun Elements(
    isPortrait: Boolean,
    elements: List<EditorTopBarItem>,
    onLongClick: (EditorTopBarItem) -> Unit,
    onClick: (EditorTopBarActionType) -> Unit,
    onPositioned: (EditorTopBarActionType, Rect) -> Unit
) {
    val defaultColor = LocalContext.current.colorIconActive

    elements.forEach { element ->
        val modifier = Modifier
            .width(if (isPortrait) 44.dp else 48.dp)
            .height(48.dp)

        // A disabled element gets a Spacer of the same size, so the group's length does not depend
        // on which items are enabled.
        if (element.enabled) {
            // Each callback lambda is wrapped in remember, keyed on the callback and the element.
            // A new lambda, and so a changed modifier, is created only when one of those keys
            // changes.
            CoreImage(
                modifier
                    .onGloballyPositioned(
                        remember(onPositioned, element) {
                            { coordinates: LayoutCoordinates ->
                                coordinates
                                    .positionInRoot()
                                    .let { (x, y) ->
                                        val intX = x.roundToInt()
                                        // The root position is rounded to whole pixels and the
                                        // measured size is added to it. For example, x 10.6 and y
                                        // 20.4 with a 44 by 48 px size yield Rect(11, 20, 55, 68).
                                        val intY = y.roundToInt()

                                        // This runs on every global reposition, so a listener may
                                        // receive the same type many times with updated bounds.
                                        onPositioned(
                                            element.type,
                                            Rect(
                                                intX,
                                                intY,
                                                intX + coordinates.size.width,
                                                intY + coordinates.size.height
                                            )
                                        )
                                    }
                            }
                        }
                    )
                    .borderlessClickable(
                        onLongClick = remember(onLongClick, element) { { onLongClick(element) } },
                        onClick = remember(onClick, element) { { onClick(element.type) } }
                    ),
                element.iconRes,
                TextParams(if (element.type.isHighlighted) LocalContext.current.themeColor() else defaultColor)
            )
        } else {
            Spacer(modifier)
        }
    }
}

/**
 * Previews the bar with a default EditorTopBarState inside DorderioTheme. The actions shown depend
 * on that state's defaults.
 */
@Preview
@Composable
private fun PreviewEditorTopBar() {
    DorderioTheme {
        EditorTopBar(
            state = EditorTopBarState()
        )
    }
}

/**
 * Builds one item per given type, in the given order, and uses every enum value by default. UNDO
 * and REDO always start disabled here, and every other type starts enabled.
 */
fun editorTopBarItems(
    resources: Resources? = null,
    types: Array<EditorTopBarActionType> = EditorTopBarActionType.values()
): List<EditorTopBarItem> = types
    .map { type ->
        val (iconRes, labelId) = when (type) {
            // The when has no else branch, so any new EditorTopBarActionType value needs an icon
            // and label pair here before this compiles.
            EditorTopBarActionType.ANIMATION  -> R.drawable.editor_animation      to R.string.animations
            EditorTopBarActionType.LAYERS     -> R.drawable.editor_layers          to R.string.layers
            EditorTopBarActionType.UNDO       -> R.drawable.ic_undo_24dp           to R.string.undo
            EditorTopBarActionType.REDO       -> R.drawable.ic_redo_24dp           to R.string.redo
            EditorTopBarActionType.MORE       -> R.drawable.ic_more_vert_24dp      to R.string.more_options
            EditorTopBarActionType.PRINT      -> R.drawable.ic_print_24dp          to R.string.order_print
            EditorTopBarActionType.DOWNLOAD   -> R.drawable.ic_file_download_24dp  to R.string.download
            EditorTopBarActionType.SHARE      -> R.drawable.editor_export          to R.string.share
            EditorTopBarActionType.SAVE       -> R.drawable.ic_save_24dp           to R.string.save
            EditorTopBarActionType.DONE       -> R.drawable.ic_done_outline_24dp   to R.string.done
        }

        // If resources is null, the label comes from getStringResource instead. The text is
        // resolved once when the list is built, so it changes only when the list is rebuilt.
        EditorTopBarItem(
            type = type,
            iconRes = iconRes,
            contentDescription = (resources?.getString(labelId) ?: getStringResource(labelId)),
            enabled = type != EditorTopBarActionType.UNDO && type != EditorTopBarActionType.REDO
        )
    }
