package com.dorderio.multiplatform.feature.core.theme

import androidx.annotation.ColorInt

/**
 * The app's colours by role (colour ints), as the hosting app reads them from its theme.
 */
data class ColorScheme(
    @ColorInt val colorPrimary: Int,
    @ColorInt val colorSurface: Int,
    @ColorInt val colorOnSurface: Int,
    @ColorInt val colorOnSurfaceInverse: Int,
    @ColorInt val colorOnSurfaceSecondary: Int,
    @ColorInt val colorSurface2: Int,
    @ColorInt val colorSurface3: Int,
    @ColorInt val colorOnSurfaceThird: Int,
    @ColorInt val errorContainer: Int,
    @ColorInt val onErrorContainer: Int
)
