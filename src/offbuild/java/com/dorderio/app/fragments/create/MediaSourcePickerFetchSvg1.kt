/*
 * Puts the name of the SVG being fetched into the progress dialog's message. Nothing happens when
 * progressDialog is null.
 */
package com.dorderio.app.fragments.create

import com.dorderio.core.base.getFormattedString
import com.dorderio.core.util.setProgressMessage
import com.dorderio.logos.R

internal object MediaSourcePickerFetchSvg1 : (MediaSourcePicker, String) -> Unit {
    override fun invoke(fetchAndLoadSvg: MediaSourcePicker, it: String) {
        fetchAndLoadSvg.progressDialog?.setProgressMessage(getFormattedString(R.string.fetching_file_s, it))
    }
}
