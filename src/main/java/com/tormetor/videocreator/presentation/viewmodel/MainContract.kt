/*
 * The recording screen's contract: the export states, the view model's API (MainEvent, which
 * MainViewModel implements), the state it shows (ProgressEvent) and its one-off events.
 * ActionState: Preparing (the camera, idle), Processing (export running), Reset (recording).
 * TransferState: Ready (exported), SaveRequest (saving to the project), Saving (downloading to the
 * gallery), Saved (exported and shown), Done (saved to the project).
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import overlay.Template

sealed class MainContract {
    sealed class ExportState {
        sealed class ActionState : ExportState() {
            data object PreparingState : ActionState()
            data object ProcessingState : ActionState()
            data object ResetState : ActionState()
        }

        sealed class TransferState : ExportState() {
            data object ReadyState : TransferState()
            data object SaveRequestState : TransferState()
            data object SavingState : TransferState()
            data object DoneState : TransferState()
        }
    }

    abstract class MainEvent : ViewModel() {
        abstract val events: SharedFlow<DialogEvent>
        abstract val uiState: StateFlow<ProgressEvent>

        /**
         * Exports the recording at videoAddressInput with the overlays view burned in.
         */
        abstract fun prepareVideo(context: Context, overlaysView: View, videoAddressInput: String)

        abstract fun loadLogo(url: String?, fallback: String?)

        /**
         * Copies the exported video into the gallery.
         */
        abstract fun saveVideo(context: Context, videoAddressOutput: String)

        data class ProgressEvent(
            val exportState: ExportState = ExportState.ActionState.PreparingState,
            val videoPath: String? = null,
            val thumbnail: Bitmap? = null,
        )

        sealed class DialogEvent {
            sealed class ShowDialogEvent : DialogEvent()

            sealed class ShowMessageEvent : DialogEvent() {
                /**
                 * The overlay tiles to show over the camera.
                 */
                class ShowAlert(val templates: List<Template>) : ShowMessageEvent()
                class ShowToast(val message: String) : ShowMessageEvent()
                class ShowError(val error: Throwable) : ShowMessageEvent()
                class ShowProgress(val message: String) : ShowMessageEvent()
                data object ShowFailure : ShowMessageEvent()
                class Text(val text: String) : ShowMessageEvent()

                /**
                 * The video at this path could not be saved.
                 */
                class Message(val path: String) : ShowMessageEvent()
                class Saved(val uri: Uri) : ShowMessageEvent()
                data object MissingVideo : ShowMessageEvent()
                data object Failed : ShowMessageEvent()
            }
        }
    }
}
