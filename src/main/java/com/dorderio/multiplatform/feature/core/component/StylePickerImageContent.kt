/*
 * Holds the slot contents for an async image's success and error states as lambdas in object vals,
 * so each lambda is built once and the same instance reaches every composition. Success draws
 * nothing, and error draws the kit's icon.
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImagePainter
import coil3.compose.SubcomposeAsyncImageScope
import dorderio.multiplatform.generated.resources.Res
import dorderio.multiplatform.generated.resources.icon
import org.jetbrains.compose.resources.painterResource

@Suppress("ktlint")
internal object StylePickerImageContent {
    @JvmField
    val successContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Success) -> Unit = {
        // nothing
    }
    /**
     * Shown when loading fails: a 24dp icon centered in a 25dp box. The null content description
     * keeps accessibility services from announcing it.
     */
    @JvmField
    val errorContent: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Error) -> Unit = {
        Box(
            modifier = Modifier.size(25.dp, 25.dp),

            ) {
            // Res.drawable.icon resolves to the drawable/icon.xml file under the kit's resource
            // folder.
            Icon(
                painterResource(Res.drawable.icon),
                null,
                modifier =
                    Modifier
                        .size(24.dp)
                        .align(Alignment.Center)
            )
        }
    }
}
