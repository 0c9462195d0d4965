/*
 * Shows the fragment's progress indicator with the processing message.
 */
package com.dorderio.app.utilities

import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.logos.R

fun ScreenFragment.withFormatsProcessing() {
    showProgress(R.string.processing)
}
