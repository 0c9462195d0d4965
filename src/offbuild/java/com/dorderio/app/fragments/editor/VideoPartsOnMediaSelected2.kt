/*
 * Decides whether a selected media item may be processed, tracking heavy processing in a boolean
 * holder shared with the caller.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.mainDispatcher
import com.dorderio.logos.R
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class VideoPartsOnMediaSelected2 (private val heavyProcessing: Ref.BooleanRef) {
    private fun clearHeavyProcessingOnDismiss(di: DialogInterface) {
        heavyProcessing.element = false
    }

    suspend operator fun VideoParts.invoke(uri: String): Boolean {
        val canProcess = canProcess() && isAlive

        if (canProcess) {
            // The first call sets the flag; while it stays set, later calls only show a progress
            // message on the main dispatcher.
            if (!heavyProcessing.element) {
                heavyProcessing.element = true
                // Dismissing the dialog clears the flag, so the next selection starts fresh.
                dialog?.setOnDismissListener(::clearHeavyProcessingOnDismiss)
            } else
                withContext(mainDispatcher()) { showProgress(R.string.this_may_take_a_while, R.string.processing) }
        }

        // The flag handling above runs only when this is true.
        return canProcess
    }
}
