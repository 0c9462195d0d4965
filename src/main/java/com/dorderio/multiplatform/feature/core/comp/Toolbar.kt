/*
 * Draws a full-width, 56dp-high bar that stacks a close button, which calls onClose, with a
 * centered title read from a string resource.
 */
package com.dorderio.multiplatform.feature.core.comp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorderio.multiplatform.feature.core.component.DefaultToolbarCloseButton
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun Toolbar(title: StringResource, onClose: () -> Unit) {
    Box(
        Modifier
            .height(56.dp)
            .fillMaxWidth()
    ) {
        // Box children draw in order, so the title composed after this button sits on top of it
        // wherever they overlap.
        DefaultToolbarCloseButton(onClose)

        // The 56dp padding on both sides keeps the title centered while holding equal space free
        // at each edge.
        Text(
            text = stringResource(title),
            modifier = Modifier
                .padding(horizontal = 56.dp)
                .align(Alignment.Center),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineMedium
        )
    }
}
