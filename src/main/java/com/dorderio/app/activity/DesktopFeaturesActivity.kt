package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.core.activity.ContainerActivity

/**
 * Shows the desktop features screen (Screen.DESKTOP_FEATURES), with the intent's extras (such as
 * "argReason") as its arguments.
 */
class DesktopFeaturesActivity : ContainerActivity() {
    override fun setupViews(savedInstanceState: Bundle?) {
        super.setupViews(savedInstanceState)
        if (savedInstanceState == null) showScreenFragment(Screen.DESKTOP_FEATURES.create().apply { arguments = extras })
    }
}
