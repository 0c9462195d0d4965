/*
 * Shows a titled, horizontally scrollable row of cards, one per aspect ratio, each with a
 * rectangle drawn to that ratio's proportions and its label, and reports taps through
 * onRatioSelected. The caller owns the selection: apart from the scroll position the picker keeps
 * no state, so a tapped card is only highlighted once the caller passes it back as selectedRatio.
 * Highlighting compares each entry to selectedRatio by equality, so every equal entry is marked
 * and none is marked if it is absent.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dorderio.multiplatform.feature.core.defaultClickable
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.aspect_ratio
import model.AspectRatio
import org.jetbrains.compose.resources.stringResource

@Composable
fun AspectRatioPicker(
    modifier: Modifier = Modifier,
    aspectRatios: List<AspectRatio>,
    selectedRatio: AspectRatio,
    onRatioSelected: (AspectRatio) -> Unit,
) {
    // A fixed card width keeps every card the same width whatever its label or preview shape.
    val itemWidth = 100.dp
    // Length of the shorter side of each ratio preview
    val dotSize = 20.dp
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(Res.string.aspect_ratio),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(horizontal = 16.dp)
        )
        // Modifier order matters here: the horizontal padding comes after horizontalScroll, so the
        // 16dp inset belongs to the scrolled content and scrolls away with it, while the vertical
        // padding stays outside the scroll area.
        Row(
            modifier = Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            aspectRatios.forEach { ratio ->
                val isSelected = selectedRatio == ratio
                // The border is drawn before clip, and clip comes before the click modifier, so
                // whatever the click modifier draws stays inside the 12dp rounded outline.
                Column(
                    modifier = Modifier
                        .width(itemWidth)
                        .wrapContentHeight(
                            unbounded = false
                        )
                        .border(
                            width = 1.dp,
                            color = if (isSelected) MaterialTheme.colorScheme.secondary
                            else MaterialTheme.colorScheme.onBackground,
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clip(RoundedCornerShape(12.dp))
                        .defaultClickable(
                            onClick = { onRatioSelected(ratio) }
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The shorter side is fixed at dotSize and the longer side is scaled by the
                    // ratio. For example, 16:9 gives a width of 20·16/9 ≈ 35.6dp and a height of
                    // 20dp, 9:16 gives 20dp by ≈35.6dp, and 1:1 falls to the else branch as 20dp
                    // by 20dp.
                    val ratioModifier = when {
                        ratio.width > ratio.height -> {
                            Modifier
                                .width(dotSize * ratio.width / ratio.height)
                                .height(dotSize)
                        }

                        else -> Modifier
                            .width(dotSize)
                            .height(dotSize * ratio.height / ratio.width)
                    }
                    // The preview sits centered in a slot 2·dotSize (40dp) tall, so cards line up
                    // for ratios up to 2:1 in either direction. A longer side beyond 40dp exceeds
                    // the slot.
                    Box(
                        modifier = Modifier.padding(top = 4.dp).wrapContentWidth()
                            .height(2 * dotSize),
                        contentAlignment = Alignment.Center
                    ) {
                        // Selection changes the preview outline colour to match the card border.
                        Box(
                            modifier = ratioModifier
                                .border(
                                    1.dp,
                                    if (isSelected) MaterialTheme.colorScheme.secondary
                                    else MaterialTheme.colorScheme.onBackground,
                                    shape = RoundedCornerShape(4.dp)
                                )
                                .clip(RoundedCornerShape(4.dp))
                        )
                    }
                    // The label uses onSurface when unselected, unlike the borders, which use
                    // onBackground.
                    Text(
                        text = ratio.label(),
                        modifier = Modifier.padding(vertical = 8.dp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = if (isSelected) MaterialTheme.colorScheme.secondary
                            else MaterialTheme.colorScheme.onSurface
                        )
                    )
                }
            }
        }
    }
}
