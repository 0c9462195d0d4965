/*
 * Copies a readable local video file into the shared video collection through the content resolver
 * and returns the new entry's Uri, or null on failure. An unreadable path is reported before any
 * entry is inserted. A failed copy emits a message event, clears the processing state and deletes
 * the inserted entry.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.dorderio.core.util.backgroundDispatcher
import com.tormetor.videocreator.util.isFileReadable
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

suspend fun MainViewModel.saveToGallery(context: Context, videoAddress: String, videoName: String): Uri? {
    if (!videoAddress.isFileReadable { showMissingVideoError(videoAddress) }) return null

    val values = buildContentValues(videoName)

    // A null insert means no row exists, so null is returned with nothing to delete.
    val uri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return null

    return try {
        val outputStream = context.contentResolver.openOutputStream(uri)
        if (outputStream != null) {
            // The blocking stream copy runs on backgroundDispatcher instead of the caller's dispatcher.
            withContext(backgroundDispatcher) {
                // A failure while closing the output stream is a suppressed error of a failed copy, or
                // the failure of a copy that succeeded
                var error: Throwable? = null
                try {
                    File(videoAddress).inputStream().use { it.copyTo(outputStream) }
                } catch (t: Throwable) {
                    error = t
                    // Rethrowing sends the copy failure to the outer catch, which removes the
                    // entry.
                    throw t
                } finally {
                    try {
                        outputStream.close()
                    } catch (e: CancellationException) {
                        // Cancellation from close is rethrown instead of being suppressed, so
                        // coroutine cancellation still propagates.
                        throw e
                    } catch (e: Throwable) {
                        // After a successful copy error is null, so the close failure is thrown
                        // and the entry removed.
                        error?.addSuppressed(e) ?: throw e
                    }
                }
            }
        }
        uri
    } catch (_: Exception) {
        mutableEvents.emit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Message(videoAddress))
        updateProcessingState(false)
        context.contentResolver.delete(uri, null, null)
        null
    }
}

private fun MainViewModel.showMissingVideoError(videoAddress: String) {
    mutableEvents.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Message(videoAddress))
    updateProcessingState(false)
}
