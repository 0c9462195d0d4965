/*
 * Draws the editor's action bar: a full-width row in portrait or a full-height column in
 * landscape, with one button per action the permissions map allows. EditorBottomBar checks
 * visibility and orientation, picks the container and hands the state's fields to Content. Content
 * walks the action entries in declaration order and builds each button from an icon, a label and,
 * for PAGES only, a page count. Each button passes its click and its measured on-screen rectangle
 * back to the caller through the two callbacks. Both values carry the button's action.
 */
package com.dorderio.app.ui.compose.editor

import android.graphics.Rect
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.dorderio.app.ui.compose.components.CoreImage
import com.dorderio.app.ui.compose.components.CoreText
import com.dorderio.app.ui.compose.components.TextParams
import com.dorderio.core.base.colorIconActive
import com.dorderio.core.base.colorIconInactive
import com.dorderio.core.util.labelText
import com.dorderio.logos.R
import com.dorderio.multiplatform.feature.core.theme.DorderioTheme
import kotlin.math.roundToInt
import state.EditorBottomBarState

/**
 * Character count below which a label is treated as fitting on one line. It decides both which
 * label variant is used and whether the label may wrap to a second line.
 */
private const val SINGLE_LINE_THRESHOLD = 12

/**
 * Shows nothing while hidden. The two orientation branches differ only in the container, the bar
 * size axis and the fill axis handed to each button.
 */
@Composable
fun EditorBottomBar(
    state: EditorBottomBarState,
    onClick: (EditorBottomBarAction) -> Unit = {},
    onPositioned: (EditorBottomBarAction, Rect) -> Unit = { _, _ -> }
) {
    // While hidden nothing is composed, so onPositioned is not called for any action.
    if (!state.visible) return
    else if (state.isPortrait) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(dimensionResource(R.dimen.editor_bar_size)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Content applies this one modifier to every button Box, so weight(1f) gives each
            // permitted button an equal share of the row width.
            Content(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                isPortrait = true,
                selected = state.selected,
                permissions = state.permissions,
                pagesAmount = state.pagesAmount,
                onClick = onClick,
                onPositioned = onPositioned
            )
        }
    } else {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(dimensionResource(R.dimen.editor_bar_size)),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceEvenly
        ) {
            // Same sharing as in portrait, but along the height: each permitted button gets an
            // equal slice of the column.
            Content(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                isPortrait = false,
                selected = state.selected,
                permissions = state.permissions,
                pagesAmount = state.pagesAmount,
                onClick = onClick,
                onPositioned = onPositioned
            )
        }
    }
}

/**
 * Emits one sibling Box per permitted action directly into the caller's Row or Column. An action
 * that is absent from permissions or mapped to false gets no button.
 */
@Composable
private fun Content(
    modifier: Modifier,
    isPortrait: Boolean,
    selected: EditorBottomBarAction?,
    permissions: Map<EditorBottomBarAction, Boolean>,
    pagesAmount: Int = 0,
    onClick: (EditorBottomBarAction) -> Unit,
    onPositioned: (EditorBottomBarAction, Rect) -> Unit
) {
    val context = LocalContext.current

    EditorBottomBarAction.entries
        .filter { permissions[it] == true } // Only permitted actions get a button.
        .forEach { type ->
            val isSelected = selected == type
            val tint = if (isSelected) context.colorIconActive else context.colorIconInactive
            // Non-null only for PAGES, so the count badge appears on that button alone. For
            // example, pagesAmount 100 shows "100" on PAGES and nothing elsewhere.
            val pagesCount = pagesAmount.takeIf { type == EditorBottomBarAction.PAGES }

            val longLabel = type.labelRes()
            val shortLabel = type.shortLabelRes()

            // Use the short label only when the long one is too long for a single line and the short one fits
            val useLongLabel =
                context.getString(longLabel).length < SINGLE_LINE_THRESHOLD ||
                shortLabel == null ||
                context.getString(shortLabel).length >= SINGLE_LINE_THRESHOLD
            // The short label is chosen only when the long label has at least 12 characters and
            // the short one has fewer. A 15-character long label with an 8-character short one
            // picks the short label. A 10-character long label keeps the long one. If both have 12
            // or more characters, the long one is kept. The repeated null check lets shortLabel be
            // used as non-null.
            val labelRes = if (useLongLabel || shortLabel == null) longLabel else shortLabel

            // The rectangle is in root coordinates, so the caller can compare buttons from either
            // orientation in one coordinate space.
            Box(
                modifier = modifier
                    .onGloballyPositioned { coordinates ->
                        val position = coordinates.positionInRoot()
                        val x = position.x.roundToInt()
                        val y = position.y.roundToInt()
                        // The top-left corner is rounded and the pixel size is added to it.
                        // Position (10.6, 200.2) with size 120x56 gives Rect(11, 200, 131, 256).
                        val rect = Rect(x, y, x + coordinates.size.width, y + coordinates.size.height)
                        onPositioned(type, rect)
                    }
                    .clickable { onClick(type) },
                contentAlignment = if (isPortrait) Alignment.BottomCenter else Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = if (isPortrait) Alignment.TopCenter else Alignment.Center
                ) {
                    // For PAGES the icon moves down 2dp, and the bottom padding drops by the same
                    // amount so the total stays fixed. In portrait, 8+16 becomes 10+14, still
                    // 24dp.
                    CoreImage(
                        modifier = Modifier
                            .height(48.dp)
                            .padding(
                                start = 12.dp,
                                top = (if (isPortrait) 8.dp else 4.dp) + (if (type == EditorBottomBarAction.PAGES) 2.dp else 0.dp),
                                end = 12.dp,
                                bottom = (if (isPortrait) 16.dp else 20.dp) - (if (type == EditorBottomBarAction.PAGES) 2.dp else 0.dp)
                            ),
                        iconId = type.iconRes(),
                        params = TextParams(
                            tint = tint,
                            scaleType = ImageView.ScaleType.FIT_END
                        )
                    )
                    if (pagesCount != null) {
                        // The badge shares the icon's Box and is nudged 2dp right. Its fixed 14dp
                        // width together with auto-sizing from 4 to 12 lets a three-digit count
                        // such as "100" shrink to fit.
                        CoreText(
                            modifier = Modifier
                                .requiredWidth(14.dp)
                                .height(48.dp)
                                .absoluteOffset(
                                    x = 2.dp
                                )
                                .padding(
                                    bottom = if (isPortrait) 9.dp else 16.dp
                                ),
                            text = pagesCount.toString(),
                            params = TextParams(
                                styleAttr = com.facebook.R.attr.textAppearanceCaption,
                                textColor = tint,
                                maxLines = 1,
                                autoSizeMinTextSize = 4,
                                autoSizeMaxTextSize = 12
                            )
                        )
                    }
                }
                // Exactly one of textId or text is non-null. A chosen short label is passed as a
                // string after going through labelText, and a long label is passed as its resource
                // id. Labels under 12 characters are held to one line, and longer ones may take
                // two.
                CoreText(
                    modifier = Modifier
                        .padding(
                            start = if (isPortrait) 0.dp else 1.dp,
                            end = if (isPortrait) 0.dp else 1.dp,
                            bottom = if (isPortrait) 4.dp else 0.dp
                        )
                        .absoluteOffset(
                            y = if (isPortrait) 0.dp else 20.dp
                        ),
                    textId = labelRes.takeIf { it != shortLabel },
                    text = labelRes.takeIf { it == shortLabel }?.let { context.getString(it).labelText },
                    params = TextParams(
                        styleAttr = com.facebook.R.attr.textAppearanceCaption,
                        textColor = tint,
                        maxLines = if (context.getString(labelRes).length < SINGLE_LINE_THRESHOLD) 1 else 2,
                        autoSizeMinTextSize = 8,
                        autoSizeMaxTextSize = 12
                    )
                )
            }
        }
}

/**
 * Stacks a portrait bar showing 100 pages above a landscape bar showing 99 pages, so both layouts
 * and badge widths can be compared.
 */
@Preview
@Composable
private fun EditorBottomBarPreview() {
    // Every action maps to true, so each one gets a button in both previews.
    val allVisible = EditorBottomBarAction.values().associateWith { true }
    DorderioTheme {
        Column(
            modifier = Modifier.size(1000.dp),
            verticalArrangement = Arrangement.Top
        ) {
            var state = EditorBottomBarState(
                isPortrait = true,
                pagesAmount = 100,
                permissions = allVisible
            )
            EditorBottomBar(
                state = state,
                onClick = { state = state.copy(selected = it) }
            )
            Spacer(modifier = Modifier.height(10.dp))
            EditorBottomBar(
                state = EditorBottomBarState(
                    isPortrait = false,
                    pagesAmount = 99,
                    permissions = allVisible
                )
            )
        }
    }
}
