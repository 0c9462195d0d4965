/*
 * Holds reusable Compose content lambdas for the logo AI screen: loading and error slot bodies
 * typed for Coil's `SubcomposeAsyncImageScope`, and a `RowScope` body that draws an add icon with
 * its label.
 */
package com.dorderio.multiplatform.feature.logoAi.view

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.add
import dorderio.multiplatform.generated.resources.image_error
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * As an object, each lambda is created once and shared by every caller.
 */
internal object LogoAiMainScreenContent {
    // Nothing is drawn while the image is loading
    val loadingContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    }

    // Centered placeholder icon shown when the image could not be loaded
    val errorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(modifier = Modifier.size(30.dp, 30.dp).align(Alignment.Center)) {
            // The box and icon are both 30dp, so the icon fills the box; a null description leaves
            // this placeholder unannounced by accessibility services.
            Icon(painter = painterResource(resource = Res.drawable.image_error), contentDescription = null, modifier = Modifier.size(30.dp).align(Alignment.Center))
        }
    }

    /**
     * Modifier order sets the ring: the first 5dp padding sits outside the 1dp circular border and
     * the second inside it. Each side grows by 11dp around the glyph. The icon's empty description
     * leaves the Text as the spoken label.
     */
    val addButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(imageVector = Icons.Default.Add, contentDescription = "", modifier = Modifier.padding(all = 5.dp).border(width = 1.dp, color = MaterialTheme.colorScheme.outline, shape = CircleShape).padding(all = 5.dp), tint = MaterialTheme.colorScheme.onBackground)
        Text(text = stringResource(resource = Res.string.add), color = MaterialTheme.colorScheme.onBackground, modifier = Modifier, style = MaterialTheme.typography.bodySmall)
    }
}
