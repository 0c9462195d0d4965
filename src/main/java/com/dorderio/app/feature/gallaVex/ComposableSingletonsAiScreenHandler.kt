package com.dorderio.app.feature.gallaVex

import androidx.compose.runtime.Composable

/**
 * One shared instance, so every caller passes the same empty lambda.
 */
object ComposableSingletonsAiScreenHandlerKt {
    /** Composable content that draws nothing. */
    val emptyContent: @Composable () -> Unit = {}
}
