/*
 * Provides a Compose click modifier with an unbounded ripple, and builds a ColorScheme from the
 * Android theme colors of a Context, View or Fragment. The View and Fragment getters both go
 * through the nullable Context getter, which uses appContext when there is no context.
 */
package com.dorderio.app.ui.compose.utils

import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.ripple
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.fragment.app.Fragment
import com.dorderio.core.base.appContext
import com.dorderio.core.base.color
import com.dorderio.core.base.onSurface
import com.dorderio.core.base.onSurfaceInverse
import com.dorderio.core.base.onSurfaceSecondary
import com.dorderio.core.base.onSurfaceThird
import com.dorderio.core.base.primary
import com.dorderio.core.base.surface
import com.dorderio.core.base.surface2
import com.dorderio.core.base.surface3
import com.dorderio.core.base.themeColor
import com.dorderio.multiplatform.feature.core.theme.ColorScheme

/**
 * composed gives each use site its own remembered interaction source; ripple(bounded = false)
 * lets the ripple spread past the element's bounds.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.borderlessClickable(onLongClick: (() -> Unit)? = null, onClick: () -> Unit) = composed {
    // Long presses are handled only when onLongClick is non-null; taps always call onClick.
    combinedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = ripple(bounded = false),
        onLongClick = onLongClick,
        onClick = onClick
    )
}

/**
 * A null receiver resolves every color against appContext. Each error color is read from a theme
 * attribute, with a fixed second color (a resource color or white) passed to themeColor.
 */
val Context?.colorScheme: ColorScheme
    get() = (this ?: appContext).run { ColorScheme(
        colorPrimary = primary,
        colorSurface = surface,
        colorOnSurface = onSurface,
        colorOnSurfaceInverse = onSurfaceInverse,
        colorOnSurfaceSecondary = onSurfaceSecondary,
        colorSurface2 = surface2,
        colorSurface3 = surface3,
        colorOnSurfaceThird = onSurfaceThird,
        errorContainer = themeColor(com.facebook.R.attr.colorError, color(com.dorderio.logos.R.color.error)),
        onErrorContainer = themeColor(com.dorderio.logos.R.attr.colorOnError, Color.WHITE)
    ) }

/**
 * Uses the view's own context, so the colors follow that context's theme.
 */
val View.colorScheme: ColorScheme
    get() = context.colorScheme

/**
 * activity is null while the fragment is detached, and the colors then come from appContext.
 */
val Fragment.colorScheme: ColorScheme
    get() = activity.colorScheme
