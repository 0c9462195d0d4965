/*
 * Hides the fragment's progress indicator through its hideProgress method.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment

fun ScreenFragment.withFormatsCheck() = hideProgress()
