/*
 * Shows a generic failure toast for SVG fetching, but only while the picker is alive.
 */
package com.dorderio.app.fragments.create

import com.dorderio.core.util.isAlive
import com.dorderio.core.util.toast
import com.dorderio.logos.R

internal suspend fun MediaSourcePicker.reportSvgError() {
    if (isAlive)
        toast(R.string.we_could_not_process_your_request_at_this_time)
}
