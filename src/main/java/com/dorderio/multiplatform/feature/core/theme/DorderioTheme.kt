package com.dorderio.multiplatform.feature.core.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The kit's theme: Material 3 in the app's colours when a scheme is given, its defaults otherwise.
 * The kit draws accents (selection, cursor, counters) in secondary and outlines in onBackground
 * and outline.
 */
@Composable
fun DorderioTheme(colorScheme: ColorScheme? = null, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colorScheme?.run {
            lightColorScheme(
                primary = Color(colorPrimary),
                secondary = Color(colorPrimary),
                onSecondary = Color(colorOnSurfaceInverse),
                background = Color(colorSurface),
                onBackground = Color(colorOnSurfaceSecondary),
                surface = Color(colorSurface),
                onSurface = Color(colorOnSurface),
                surfaceVariant = Color(colorSurface2),
                inverseSurface = Color(colorSurface3),
                inverseOnSurface = Color(colorOnSurfaceInverse),
                outline = Color(colorOnSurfaceThird),
                error = Color(errorContainer),
                onError = Color(onErrorContainer),
                errorContainer = Color(errorContainer),
                onErrorContainer = Color(onErrorContainer)
            )
        } ?: MaterialTheme.colorScheme,
        content = content
    )
}
