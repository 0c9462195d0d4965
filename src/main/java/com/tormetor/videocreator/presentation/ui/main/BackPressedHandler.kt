/*
 * Handles the back press on the main screen. It first dismisses the snackbar, clears
 * recordingActive, deletes files and stops preview playback. The export state in mainViewModel
 * then decides whether to return to the camera layout, ask before cancelling a save or download,
 * or let the activity handle back.
 */
package com.tormetor.videocreator.presentation.ui.main

import android.widget.VideoView
import androidx.activity.OnBackPressedCallback
import com.dorderio.core.util.alertCompat
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.viewmodel.MainContract

class BackPressedHandler(private val fragment: MainFragment) :
    OnBackPressedCallback(true) {

    override fun handleOnBackPressed() {
        fragment.snackbarRef?.get()?.dismiss()

        fragment.mainViewModel.setRecordingActive(false)
        fragment.mainViewModel.deleteFiles()
        (fragment.vv as? VideoView)?.stopPlayback()

        // While a result is being processed or shown, back only resets the screen to the preparing
        // state instead of leaving it.
        if (fragment.mainViewModel.isProcessingState() ||
            fragment.mainViewModel.isReadyState() ||
            fragment.mainViewModel.isDoneState() ||
            fragment.mainViewModel.isErrorState()) {
            fragment.mainViewModel.setViewState(MainContract.ExportState.ActionState.PreparingState)
        } else if (fragment.mainViewModel.isSavingState() ||
            fragment.mainViewModel.isDownloadingState()
        ) {
            fragment.alertCompat(R.string.a_video_action_is_in_progress_exiting_now_will_cancel_it_etc) {
                positiveButton(R.string.yes) {
                    cancelActionAndLeave()
                }
                negativeButton(android.R.string.cancel) {

                }
            }?.show()
        } else {
            // The callback is disabled before re-dispatching; otherwise onBackPressed would come
            // straight back into this handler.
            isEnabled = false
            fragment.activity?.onBackPressed()
        }
    }

    /**
     * Cancels the running action, then leaves the screen the same way as the final branch above.
     */
    private fun cancelActionAndLeave() {
        fragment.cancelAction()
        isEnabled = false
        fragment.activity?.onBackPressed()
    }
}
