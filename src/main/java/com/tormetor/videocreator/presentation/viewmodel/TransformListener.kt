/*
 * Forwards Media3 Transformer export callbacks to MainViewModel. Both outcomes clear
 * model.transformer and show the view again. Completion passes videoAddress to
 * setRecordedVideoPath, while an error resets to idle and emits Failed.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import android.view.View
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer

class TransformListener(
    private val model: MainViewModel,
    private val view: View,
    private val context: Context,
    private val videoAddress: String
) : Transformer.Listener {
    override fun onCompleted(composition: Composition, result: ExportResult) {
        // Cleared first on both paths so the model stops holding a finished transformer.
        model.transformer = null
        view.visibility = View.VISIBLE
        model.setRecordedVideoPath(context, videoAddress)
    }

    override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
        model.transformer = null
        model.setIdleState()
        view.visibility = View.VISIBLE
        model.mutableEvents.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Failed)
    }
}
