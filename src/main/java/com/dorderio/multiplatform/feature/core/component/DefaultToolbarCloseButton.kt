/*
 * Draws the generated close icon as a 32 dp circular tap target for toolbars and calls onClick
 * when it is tapped.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dorderio.multiplatform.feature.core.defaultClickable
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.close
import org.jetbrains.compose.resources.painterResource

@Composable
fun DefaultToolbarCloseButton(onClick: () -> Unit) {
    // Modifier order matters here. The vertical padding sits outside the clickable area, clip
    // comes before defaultClickable so anything it draws stays inside the circle, and the final 4
    // dp padding shrinks the icon within the 32 dp circle.
    Icon(
        painterResource(Res.drawable.close),
        contentDescription = null,
        modifier = Modifier
            .padding(horizontal = 0.dp, vertical = 12.dp)
            .size(32.dp)
            .clip(CircleShape)
            .defaultClickable(
                onClick = onClick
            )
            .padding(4.dp),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
