package com.dorderio.app.utilities

import com.dorderio.core.base.appContext

/**
 * Whether the device is a tablet: its smallest width is 600 dp or more.
 */
val isTablet: Boolean get() = appContext.resources.configuration.smallestScreenWidthDp >= 600
