package com.dorderio.app.activity

import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity

/**
 * A container for a screen that the user may leave without finishing it.
 */
open class SkippableContainerActivity : ContainerActivity() {
    fun showScreen(screen: Screen) = showScreenFragment(screen.create())
}
