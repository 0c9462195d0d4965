package com.dorderio.multiplatform.feature.core

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/**
 * The kit's tap handling: a click with the theme's ripple.
 */
fun Modifier.defaultClickable(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
