package com.dorderio.app.activity.main

import com.dorderio.core.activity.ContainerActivity

/**
 * The settings: the container under its titled toolbar, where the user's and the workspace's
 * settings are shown.
 */
class SettingsActivity : ContainerActivity()
