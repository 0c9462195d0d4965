/*
 * Shows a titled, horizontally scrolling row of art-style tiles, led by a fixed "no style" tile
 * and followed by one tile per entry in artStyles. The composable holds no selection state of its
 * own. The caller passes the current selectedStyle in and gets taps back through onStyleSelected,
 * which receives null for the leading tile or the tapped ArtStyle otherwise. A null selectedStyle
 * highlights the leading tile, and any other value highlights every style tile whose id matches
 * it.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.SubcomposeAsyncImage
import com.dorderio.multiplatform.feature.core.defaultClickable
import com.dorderio.multiplatform.feature.core.model.ArtStyle
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.ic_no_style
import dorderio.multiplatform.generated.resources.no_style
import dorderio.multiplatform.generated.resources.style_picker_title
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource

/**
 * With an empty artStyles list, only the "no style" tile is drawn. If selectedStyle has an id that
 * matches no entry, no tile is highlighted. If several entries share the selected id, all of them
 * are highlighted.
 */
@Composable
fun StylePicker(
    modifier: Modifier = Modifier,
    artStyles: List<ArtStyle>,
    selectedStyle: ArtStyle?,
    onStyleSelected: (ArtStyle?) -> Unit
) {

    // Every tile, the "no style" one included, uses this square size for its image area and its
    // width.
    val size: Dp = 100.dp
    val columnHeightOffset: Dp = 24.dp
    // The column is 100 + 24 = 124dp tall. The 100dp tile and the label's 8dp top padding leave
    // 16dp for the label, and the fixed height keeps all tiles the same height whatever their
    // labels hold.
    val columnHeight: Dp = size + columnHeightOffset

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = stringResource(Res.string.style_picker_title),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 0.dp),
            style = MaterialTheme.typography.headlineSmall,
        )

        // The scroll state is remembered here, so the scroll position survives recompositions of
        // the row.
        val scrollState = rememberScrollState()
        // The vertical padding comes before horizontalScroll, so it sits outside the scrolled
        // area. The horizontal padding comes after it, so the 16dp inset belongs to the scrolled
        // content and moves with the first and last tiles.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .horizontalScroll(scrollState)
                .padding(horizontal = 16.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Special "None" option
            Column(
                modifier = Modifier.width(size).height(columnHeight),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // When nothing is selected, this tile's border, icon tint and label all switch to
                // the secondary color. Its unselected border uses onBackground rather than
                // transparent, so unlike the style tiles it always shows an outline.
                Box(
                    modifier = Modifier
                        .size(size)
                        .border(
                            width = 1.dp,
                            color = if (selectedStyle == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onBackground,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .defaultClickable { onStyleSelected(null) }, contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = vectorResource(Res.drawable.ic_no_style),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = if (selectedStyle == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onBackground,
                    )
                }
                // The unselected label color here is onSurface, while the border and icon fall
                // back to onBackground.
                Text(
                    text = stringResource(Res.string.no_style),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = if (selectedStyle == null) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface,
                    ),
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Regular style options
            artStyles.forEach { style ->
                Column(
                    modifier = Modifier
                        .width(size)
                        .height(columnHeight),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Selection is matched by id, not by object equality, so a different ArtStyle
                    // instance with the same id still shows as selected. Unselected style tiles
                    // get a transparent border, so only the selected one is outlined.
                    Box(
                        modifier = Modifier
                            .size(size)
                            .border(
                                width = 1.dp,
                                color = if (selectedStyle != null && selectedStyle.id== style.id) MaterialTheme.colorScheme.secondary else Color.Transparent,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clip(RoundedCornerShape(12.dp))
                            .defaultClickable { onStyleSelected(style) }
                    ) {
                        // The two parts of the image address are joined with no separator, so any
                        // needed slash must already be in one of them. A spinner shows while the
                        // image loads, and a surfaceVariant box fills the tile if it fails.
                        SubcomposeAsyncImage(
                            model = "${style.imageBaseUrl()}${style.imagePath()}",
                            contentDescription = null,
                            modifier = Modifier.size(size),
                            loading = { CircularProgressIndicator() },
                            error = {
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                )
                            },
                            alignment = Alignment.Center,
                        )
                    }
                    // style.name is a string resource, resolved here, and its color follows the
                    // same id match as the border.
                    Text(
                        text = stringResource(style.name),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = if (selectedStyle != null && selectedStyle.id == style.id) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.onSurface,
                        ),
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
