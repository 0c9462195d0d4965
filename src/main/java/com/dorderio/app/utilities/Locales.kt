package com.dorderio.app.utilities

import com.dorderio.core.base.appContext
import java.util.Locale

/**
 * The locale the app's texts are shown in.
 */
fun appLocale(): Locale = appContext.resources.configuration.locales[0]
