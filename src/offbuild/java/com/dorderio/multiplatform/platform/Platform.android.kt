/*
 * Provides Android values for shared code: a debug flag, a logger and a Compose font family, both
 * read lazily from lateinit properties that must be set before first use, plus a landscape check.
 */
package com.dorderio.multiplatform.platform

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.dorderio.multiplatform.data.core.util.Logger

val isDebug = false

/**
 * Reads multiplatformLogger once, on first access; later reassignment is not seen, and reading
 * before assignment throws.
 */
val logger: Logger by lazy {
    multiplatformLogger
}

lateinit var multiplatformLogger: Logger

private val fontFamilyInternal: FontFamily by lazy {
    FontFamily(
        multiplatformFonts.map {
            Font(
                resId = it.resId,
                weight = FontWeight(it.weight),
                style = if (it.italic) {
                    FontStyle.Italic
                } else {
                    FontStyle.Normal
                }
            )
        }
    )
}

lateinit var multiplatformFonts: Set<FontSpec>

actual val fontFamily: FontFamily
    @Composable get() = fontFamilyInternal

@Composable
fun isLandscape(): Boolean =
    LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
