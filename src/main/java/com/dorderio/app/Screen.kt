package com.dorderio.app

import com.dorderio.app.fragments.DesktopFeatures
import com.dorderio.core.fragment.ScreenFragment

/**
 * The app's screens that the hosting activities show; an entry comes with its screen class.
 */
enum class Screen(private val factory: () -> ScreenFragment) {
    DESKTOP_FEATURES(::DesktopFeatures);

    fun create(): ScreenFragment = factory()
}
