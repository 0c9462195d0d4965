/*
 * Saves the exported video to the gallery and reports the result as a dialog event. Success sends
 * Saved with the new Uri and deletes the file named by createTempVideoName; a null Uri or an
 * exception sends Message with the source path.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import java.io.File

suspend fun MainViewModel.saveVideoAndNotify(context: Context, videoAddressOutput: String) {
    try {
        val name = File(videoAddressOutput).name
        val savedUri = saveToGallery(context, videoAddressOutput, name)

        if (savedUri == null) {
            mutableEvents.emit(
                MainContract.MainEvent.DialogEvent.ShowMessageEvent.Message(
                    videoAddressOutput
                )
            )
        } else {
            deleteVideoFile(createTempVideoName())
            mutableEvents.emit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Saved(savedUri))
        }
    } catch (_: Exception) {
        mutableEvents.emit(
            MainContract.MainEvent.DialogEvent.ShowMessageEvent.Message(
                videoAddressOutput
            )
        )
    } finally {
        // Runs on every path, including those where saveToGallery already cleared processing
        // state.
        updateProcessingState(false)
    }
}
