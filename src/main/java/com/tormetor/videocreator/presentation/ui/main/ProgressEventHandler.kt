/*
 * Switches the main screen between the camera layout and the video-preview layout with its save
 * and download actions, based on the export state of a progress event. Recording is stopped before
 * every processing or preview state shown here, and only ResetState starts it again. Most branches
 * set each view they touch explicitly, so the result does not depend on the previous state.
 * DoneState sets viewModel.recordingActive. Ready and Saving read mainViewModel.isRecordingActive() to
 * choose how the save action looks.
 */
package com.tormetor.videocreator.presentation.ui.main

import androidx.core.view.isVisible
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.toast
import com.tormetor.videocreator.R
import com.tormetor.videocreator.presentation.viewmodel.MainContract

suspend fun MainFragment.handleProgressEvent(event: MainContract.MainEvent.ProgressEvent) {
    when (event.exportState) {
        // Camera layout with the preview, actions and progress hidden; this is the state a back
        // press returns to.
        MainContract.ExportState.ActionState.PreparingState -> {
            stopRecordingSession()
            progressBar.isVisible = false
            flPreview.isVisible = false
            llActionsBar.isVisible = false
            bSettings.isVisible = true
            bScript.isVisible = true
            bChangeFace.isVisible = true
            vTeleprompt.isVisible = true
            flOverlays.isVisible = true
            vCamera.isVisible = true
        }
        // Same camera layout as the preparing state, but the progress bar is shown while the
        // recording is turned into a video.
        MainContract.ExportState.ActionState.ProcessingState -> {
            toast(R.string.preparing_video)

            stopRecordingSession()
            progressBar.isVisible = true
            flPreview.isVisible = false
            llActionsBar.isVisible = false
            bSettings.isVisible = true
            bScript.isVisible = true
            bChangeFace.isVisible = true
            vTeleprompt.isVisible = true
            flOverlays.isVisible = true
            vCamera.isVisible = true
        }
        // The recording is finished and can be saved or downloaded, so the preview is shown and
        // the camera controls are hidden.
        MainContract.ExportState.TransferState.ReadyState -> {
            stopRecordingSession()
            showVideoPreview(event.thumbnail, event.videoPath)

            progressBar.isVisible = false
            llActionsBar.isVisible = true
            bSettings.isVisible = false
            bScript.isVisible = false
            bChangeFace.isVisible = false
            vTeleprompt.isVisible = false
            flOverlays.isVisible = false
            vCamera.isVisible = false
            llDownload.alpha = 1f
            // Half opacity marks save as unavailable. When recordingActive is true, the label
            // reads "video saved" instead of "save".
            llSave.alpha = if (mainViewModel.isRecordingActive()) 0.5f else 1f
            tvDownload.text = getStringResource(R.string.download)
            tvSave.text = if (mainViewModel.isRecordingActive()) getStringResource(R.string.video_saved) else getStringResource(R.string.save)
        }
        MainContract.ExportState.TransferState.SaveRequestState -> {
            toast(R.string.saving_video)
            // Uses the static preview here, unlike Ready and Done, which call showVideoPreview.
            showVideoPreview(event.thumbnail, event.videoPath)

            progressBar.isVisible = true
            llActionsBar.isVisible = true
            bSettings.isVisible = false
            bScript.isVisible = false
            bChangeFace.isVisible = false
            vTeleprompt.isVisible = false
            flOverlays.isVisible = false
            vCamera.isVisible = false
            llDownload.alpha = 1f
            // Save is dimmed while it runs and its label shows "saving"; download stays fully
            // opaque.
            llSave.alpha = 0.5f
            tvDownload.text = getStringResource(R.string.download)
            tvSave.text = getStringResource(R.string.saving)
        }
        // Goes back to recording. This is the only branch that calls startRecording. It leaves the
        // settings, script, face and teleprompter controls as they were.
        MainContract.ExportState.ActionState.ResetState -> {
            startRecording()
            progressBar.isVisible = false
            flPreview.isVisible = false
            llActionsBar.isVisible = false
            flOverlays.isVisible = true
            vCamera.isVisible = true
        }
        // Shows a download in progress: download is dimmed with the downloading label and toast,
        // while save keeps its Ready appearance.
        MainContract.ExportState.TransferState.SavingState -> {
            toast(R.string.downloading)
            showVideoPreview(event.thumbnail, event.videoPath)

            progressBar.isVisible = true
            llActionsBar.isVisible = true
            bSettings.isVisible = false
            bScript.isVisible = false
            bChangeFace.isVisible = false
            vTeleprompt.isVisible = false
            flOverlays.isVisible = false
            vCamera.isVisible = false
            llDownload.alpha = 0.5f
            llSave.alpha = if (mainViewModel.isRecordingActive()) 0.5f else 1f
            tvDownload.text = getStringResource(R.string.downloading)
            tvSave.text = if (mainViewModel.isRecordingActive()) getStringResource(R.string.video_saved) else getStringResource(R.string.save)
        }
        MainContract.ExportState.TransferState.DoneState -> {
            // Marks viewModel.recordingActive. Save is then shown at half opacity with the "video
            // saved" label.
            mainViewModel.setRecordingActive(true)
            showVideoPreview(event.thumbnail, event.videoPath)

            progressBar.isVisible = false
            llActionsBar.isVisible = true
            bSettings.isVisible = false
            bScript.isVisible = false
            bChangeFace.isVisible = false
            vTeleprompt.isVisible = false
            flOverlays.isVisible = false
            vCamera.isVisible = false
            llSave.alpha = 0.5f
            llDownload.alpha = 1f
            tvSave.text = getStringResource(R.string.video_saved)
            tvDownload.text = getStringResource(R.string.download)
        }
    }
}
