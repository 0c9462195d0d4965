/*
 * Renders a rounded Material 3 button that can show an optional icon followed by an optional
 * label, both tinted with one shared color. The enabled flag drives both the container color and
 * the content color, switching each to a theme fallback when disabled, so callers pass only their
 * enabled colors.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun CustomRoundedButton(
    modifier: Modifier = Modifier,
    label: String? = null,
    icon: DrawableResource? = null,
    enabled: Boolean = true,
    foregroundColor: Color = MaterialTheme.colorScheme.onSecondary,
    textStyle: TextStyle = MaterialTheme.typography.titleMedium,
    backgroundColor: Color = MaterialTheme.colorScheme.secondary,
    onClick: () -> Unit
) {
    // Content padding is zero, so the 48 dp minimum height and any padding in the caller's
    // modifier set the button's size. Only the container color is overridden; the other button
    // colors keep the library defaults.
    Button(
        modifier = modifier
            .defaultMinSize(minHeight = 48.dp),
        enabled = enabled,
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (enabled) backgroundColor else MaterialTheme.colorScheme.inverseSurface,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Computed once so the icon tint and the label color always match; for example, when
        // disabled both use onBackground.
        val color = if (enabled) foregroundColor else MaterialTheme.colorScheme.onBackground

        icon?.let { vector ->
            Icon(
                painter = painterResource(vector),
                contentDescription = null,
                modifier = Modifier.align(Alignment.CenterVertically),
                tint = color
            )
        }
        // The icon is placed before the label. When both are null the button has no content, but
        // it still responds to clicks while enabled.
        label?.let {
            Text(
                text = label,
                style = textStyle
                    .copy(color = color),
                textAlign = TextAlign.Center,
            )
        }
    }
}
