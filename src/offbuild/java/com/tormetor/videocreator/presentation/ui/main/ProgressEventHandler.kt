/*
 * Switches the main screen between the camera layout and the video-preview layout with its save
 * and download actions, based on the export state of a progress event. Recording is stopped before
 * every processing or preview state shown here, and only ResetState starts it again. Most branches
 * set each view they touch explicitly, so the result does not depend on the previous state.
 * DoneState sets viewModel.recordingActive. Ready and Saving read mainViewModel.recordingActive to
 * choose how the save action looks.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.core.view.isVisible
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.toast
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.viewmodel.MainContract

suspend fun MainFragment.handleProgressEvent(event: MainContract.Event.ProgressEvent) {
    when (event.state) {
        // Camera layout with the preview, actions and progress hidden; this is the state a back
        // press returns to.
        MainContract.ExportState.ActionState.PreparingState -> {
            stopRecording()
            progressBar.isVisible = false
            videoPreviewContainer.isVisible = false
            actionsBar.isVisible = false
            teleprompterTextView.isVisible = false
            saveText.isVisible = false
            tvSettings.isVisible = true
            tvScript.isVisible = true
            btnChangeFace.isVisible = true
            teleprompterView.isVisible = true
            overlaysContainer.isVisible = true
            cameraView.isVisible = true
        }
        // Same camera layout as the preparing state, but the progress bar is shown while the
        // recording is turned into a video.
        MainContract.ExportState.ActionState.ProcessingState -> {
            toast(R.string.preparing_video)

            stopRecording()
            progressBar.isVisible = true
            videoPreviewContainer.isVisible = false
            actionsBar.isVisible = false
            teleprompterTextView.isVisible = false
            saveText.isVisible = false
            tvSettings.isVisible = true
            tvScript.isVisible = true
            btnChangeFace.isVisible = true
            teleprompterView.isVisible = true
            overlaysContainer.isVisible = true
            cameraView.isVisible = true
        }
        // The recording is finished and can be saved or downloaded, so the preview is shown and
        // the camera controls are hidden.
        MainContract.ExportState.TransferState.ReadyState -> {
            stopRecording()
            showVideoPreview(event.bitmap, event.path)

            progressBar.isVisible = false
            actionsBar.isVisible = true
            teleprompterTextView.isVisible = true
            tvSettings.isVisible = false
            tvScript.isVisible = false
            btnChangeFace.isVisible = false
            teleprompterView.isVisible = false
            overlaysContainer.isVisible = false
            cameraView.isVisible = false
            downloadLayout.alpha = 1f
            // Half opacity marks save as unavailable. When recordingActive is true, the label
            // reads "video saved" instead of "save".
            saveLayout.alpha = if (mainViewModel.recordingActive) 0.5f else 1f
            downloadText.text = getStringResource(R.string.download)
            saveStatusText.text = if (mainViewModel.recordingActive) getStringResource(R.string.video_saved) else getStringResource(R.string.save)
        }
        MainContract.ExportState.TransferState.SaveRequestState -> {
            toast(R.string.saving_video)
            // Uses the static preview here, unlike Ready and Done, which call showVideoPreview.
            showVideoPreviewStatic(event.bitmap, event.path)

            progressBar.isVisible = true
            actionsBar.isVisible = true
            teleprompterTextView.isVisible = true
            tvSettings.isVisible = false
            tvScript.isVisible = false
            btnChangeFace.isVisible = false
            teleprompterView.isVisible = false
            overlaysContainer.isVisible = false
            cameraView.isVisible = false
            downloadLayout.alpha = 1f
            // Save is dimmed while it runs and its label shows "saving"; download stays fully
            // opaque.
            saveLayout.alpha = 0.5f
            downloadText.text = getStringResource(R.string.download)
            saveStatusText.text = getStringResource(R.string.saving)
        }
        // Goes back to recording. This is the only branch that calls startRecording. It leaves the
        // settings, script, face and teleprompter controls as they were.
        MainContract.ExportState.ActionState.ResetState -> {
            startRecording()
            progressBar.isVisible = false
            videoPreviewContainer.isVisible = false
            actionsBar.isVisible = false
            teleprompterTextView.isVisible = false
            saveText.isVisible = false
            overlaysContainer.isVisible = true
            cameraView.isVisible = true
        }
        // Shows a download in progress: download is dimmed with the downloading label and toast,
        // while save keeps its Ready appearance.
        MainContract.ExportState.TransferState.SavingState -> {
            toast(R.string.downloading)
            showVideoPreviewStatic(event.bitmap, event.path)

            progressBar.isVisible = true
            actionsBar.isVisible = true
            teleprompterTextView.isVisible = true
            tvSettings.isVisible = false
            tvScript.isVisible = false
            btnChangeFace.isVisible = false
            teleprompterView.isVisible = false
            overlaysContainer.isVisible = false
            cameraView.isVisible = false
            downloadLayout.alpha = 0.5f
            saveLayout.alpha = if (mainViewModel.recordingActive) 0.5f else 1f
            downloadText.text = getStringResource(R.string.downloading)
            saveStatusText.text = if (mainViewModel.recordingActive) getStringResource(R.string.video_saved) else getStringResource(R.string.save)
        }
        MainContract.ExportState.TransferState.DoneState -> {
            // Marks viewModel.recordingActive. Save is then shown at half opacity with the "video
            // saved" label.
            viewModel.recordingActive = true
            showVideoPreview(event.bitmap, event.path)

            progressBar.isVisible = false
            actionsBar.isVisible = true
            teleprompterTextView.isVisible = true
            tvSettings.isVisible = false
            tvScript.isVisible = false
            btnChangeFace.isVisible = false
            teleprompterView.isVisible = false
            overlaysContainer.isVisible = false
            cameraView.isVisible = false
            saveLayout.alpha = 0.5f
            downloadLayout.alpha = 1f
            saveStatusText.text = getStringResource(R.string.video_saved)
            downloadText.text = getStringResource(R.string.download)
        }
    }
}
