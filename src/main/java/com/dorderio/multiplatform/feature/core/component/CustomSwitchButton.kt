/*
 * Builds a two-option toggle from two pill-shaped buttons inside one outlined box. The caller owns
 * the Boolean state: true highlights the left button and false the right one. Each button only
 * reports the side that was tapped, so the look changes only when the caller passes the new value
 * back in. Highlighted backgrounds fade in and out over 500 ms.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun CustomAnimatedButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    selectedColor: Color,
    selectedBackgroundColor: Color,
    unselectedColor: Color,
    unselectedBackgroundColor: Color = Color.Transparent,
    animationDuration: Int,
    iconImage: DrawableResource?
) {
    // The selected button shows the unselected color as its text color, and vice versa
    val textColor = if (selected) unselectedColor else selectedColor

    // The background eases toward its target over animationDuration milliseconds, while textColor
    // switches at once, so text and icon flip before the fade ends.
    val backgroundColor by animateColorAsState(
        targetValue = if (selected) selectedBackgroundColor else unselectedBackgroundColor,
        animationSpec = tween(animationDuration)
    )

    // The 56 dp height matches the outer box in CustomSwitchButton, and the 4 dp padding keeps
    // each button inset from that box's outline.
    Button(
        onClick = onClick,
        modifier = Modifier
            .height(56.dp)
            .padding(4.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor
        )
    ) {
        // The icon is drawn only when one is given, takes the same tint as the text, and has no
        // content description.
        iconImage?.let { icon ->
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = textColor
            )
        }

        // This 2 dp gap is laid out even when there is no icon.
        Spacer(modifier = Modifier.width(2.dp))

        Text(
            text = text,
            color = textColor,
            fontSize = 16.sp
        )
    }
}

/**
 * Both buttons use selectedColor as their highlighted background, so the highlighted side shows
 * unselectedColor text on selectedColor, and the other side shows selectedColor text on a
 * transparent background.
 */
@Composable
fun CustomSwitchButton(
    modifier: Modifier = Modifier,
    leftText: String,
    leftIcon: DrawableResource?,
    rightText: String,
    rightIcon: DrawableResource?,
    selectedColor: Color,
    unselectedColor: Color,
    isSelected: Boolean,
    onSelectedChange: (Boolean) -> Unit
) {
    // The caller's modifier is applied first, followed by the fixed 56 dp height and rounded
    // outline.
    Box(
        modifier = Modifier
            .then(modifier)
            .height(56.dp)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.outline,
                shape = RoundedCornerShape(32.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The click lambda is remembered per onSelectedChange, so it stays the same object
            // across recompositions. A tap always reports true, even when the left side is already
            // selected.
            CustomAnimatedButton(
                text = leftText,
                selected = isSelected,
                onClick = remember(onSelectedChange) { { onSelectedChange(true) } },
                selectedColor = selectedColor,
                selectedBackgroundColor = selectedColor,
                unselectedColor = unselectedColor,
                animationDuration = 500,
                iconImage = leftIcon
            )

            // Passing !isSelected means exactly one of the two buttons is highlighted, and a tap
            // here reports false.
            CustomAnimatedButton(
                text = rightText,
                selected = !isSelected,
                onClick = remember(onSelectedChange) { { onSelectedChange(false) } },
                selectedColor = selectedColor,
                selectedBackgroundColor = selectedColor,
                unselectedColor = unselectedColor,
                animationDuration = 500,
                iconImage = rightIcon
            )
        }
    }
}
