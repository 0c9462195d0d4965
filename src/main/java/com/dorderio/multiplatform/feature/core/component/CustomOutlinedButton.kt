/*
 * Draws an outlined button with a 12 dp rounded shape, a 1 dp border and no content padding, and
 * fades both the border and the optional label when it is disabled.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

@Composable
fun CustomOutlinedButton(
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    textColor: Color = MaterialTheme.colorScheme.secondary,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium,
    borderColor: Color = MaterialTheme.colorScheme.outline,
    onClick: () -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(
            width = 1.dp,
            color = when {
                // A disabled button keeps the border colour's hue but sets its alpha to 0.5, so an
                // opaque outline is drawn at half opacity.
                enabled -> borderColor
                else -> borderColor.copy(alpha = 0.5f)
            }
        ),
        contentPadding = PaddingValues(0.dp)
    ) {
        // With a null label the button has no content, so its size comes only from the modifier
        // and the button's defaults.
        label?.let {
            Text(
                text = it,
                style = textStyle.copy(
                    color = if (enabled) {
                        textColor
                    } else {
                        // Disabled text uses alpha 0.38, which fades it more than the border's
                        // 0.5.
                        textColor.copy(alpha = 0.38f)
                    }
                )
            )
        }
    }
}
