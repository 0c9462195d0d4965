/*
 * Renders the input count against its limit as medium title text, for example "12/10".
 */
package com.dorderio.multiplatform.feature.core.component

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SymbolCounter(
    inputCount: Int,
    symbolLimit: Int
) {

    // Highlight the counter once the input exceeds the limit
    val color = if (inputCount > symbolLimit) {
        // Only a strictly greater count gets the error color, so 10 of 10 keeps the normal color.
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onBackground
    }

    Text(
        text = "${inputCount}/${symbolLimit}",
        style = MaterialTheme.typography.titleMedium.copy(color = color)
    )
}
