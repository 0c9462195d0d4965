/*
 * Starts loading a fetched GIF file into the picker and hands the result to a bitmap callback that
 * keeps the file and its original external path. A null file means nothing was fetched, so the
 * user gets a missing-file toast instead.
 */
package com.dorderio.app.fragments.create

import com.dorderio.core.util.into
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.isViewAlive
import com.dorderio.core.util.load
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import java.io.File

internal object MediaSourcePickerFetchGif2 : (MediaSourcePicker, File?, String?) -> Unit {
    override fun invoke(fetchAndLoadGif: MediaSourcePicker, file: File?, inaccessibleExternalPath: String?) {
        if (file != null) {
            // Loading needs the view to be alive, while the toast below only needs the picker to
            // be alive.
            if (fetchAndLoadGif.isViewAlive())
                file.load().into(fetchAndLoadGif, MediaSourcePickerFetchGif2Bitmap(inaccessibleExternalPath, file))
        } else if (fetchAndLoadGif.isAlive) {
            fetchAndLoadGif.toast(R.string.the_selected_file_seems_to_be_missing)
        }
    }
}
