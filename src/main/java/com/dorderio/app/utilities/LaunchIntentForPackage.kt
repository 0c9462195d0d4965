/*
 * Asks the package manager for a package's launch intent; null when it has none.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent

fun Activity.launchIntentForPackage(packageName: String): Intent? = packageManager.getLaunchIntentForPackage(packageName)
