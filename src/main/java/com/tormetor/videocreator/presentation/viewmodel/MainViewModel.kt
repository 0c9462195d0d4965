/*
 * Drives the video export screen by keeping one StateFlow snapshot (export state, recorded video
 * path, thumbnail) and a SharedFlow of one-off dialog events. The creation time captured at start
 * names both the raw temp file and each final file, and resetRecording renews it. prepareVideo
 * builds an output path, checks the encoding resolution on the IO dispatcher, then applies
 * overlays on the main thread, and any exception it throws returns the state to idle. The update
 * helpers set export-state values in pairs, and the is*State predicates read those values back.
 */
package com.tormetor.videocreator.presentation.viewmodel

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.annotation.OptIn
import androidx.lifecycle.viewModelScope
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Transformer
import com.dorderio.core.base.getStringResource
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.mainDispatcher
import com.tormetor.videocreator.R
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.isFileReadable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.tormetor.videocreator.presentation.viewmodel.deleteVideoFile as removeVideoFile
import com.tormetor.videocreator.presentation.viewmodel.getVideoResolution as loadVideoResolution
import com.tormetor.videocreator.presentation.viewmodel.getVideoThumbnail as loadVideoThumbnail
import com.tormetor.videocreator.presentation.viewmodel.loadLogo as loadLogoImage
import com.tormetor.videocreator.presentation.viewmodel.prepareVideoRender as applyOverlays
import java.io.File

class MainViewModel : MainContract.MainEvent() {

    /**
     * Assigned in init, so it is set before any caller can read events.
     */
    private lateinit var _events: MutableSharedFlow<MainContract.MainEvent.DialogEvent>
    override val events: SharedFlow<MainContract.MainEvent.DialogEvent>
        get() = _events
    internal val mutableEvents get() = _events

    private lateinit var _uiState: MutableStateFlow<MainContract.MainEvent.ProgressEvent>
    override val uiState: StateFlow<MainContract.MainEvent.ProgressEvent>
        get() = _uiState

    @UnstableApi
    internal var transformer: Transformer? = null
    private var recordingHasStarted = false

    /**
     * The step of the intro guide the screen shows, kept while the screen's view is made anew.
     */
    var guideStep = 1
    private var creationTimeMillis = System.currentTimeMillis()

    init {
        // With no replay, an event emitted while nobody collects is lost. With five buffer slots
        // and DROP_OLDEST, tryEmit never suspends or fails: a sixth pending event pushes out the
        // oldest.
        _events = MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = 5,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )
        // Starts from ProgressEvent's default values, so uiState always has a value for
        // collectors.
        _uiState = MutableStateFlow(MainContract.MainEvent.ProgressEvent())
    }

    // Clears the recorded video while keeping the current export state
    fun resetState() {
        _uiState.update { it.copy(videoPath = null, thumbnail = null) }
    }

    /**
     * The idle reset also used by the exception handler in prepareVideo and the missing-video path
     * in transformVideo. It clears the path and thumbnail in the same update so no observer sees a
     * half-reset state.
     */
    fun setIdleState() {
        _uiState.update {
            it.copy(
                exportState = MainContract.ExportState.ActionState.PreparingState,
                videoPath = null,
                thumbnail = null
            )
        }
    }

    /**
     * Starts at 1 and changes only through setAttemptCount; nothing here increments it.
     */
    private var attemptCount = 1
    fun getAttemptCount() = attemptCount

    /**
     * These predicates compare against values set elsewhere: SavingState comes from
     * updateProcessingState(true), ReadyState from several helpers, ProcessingState from
     * updatePreparingState(true), ResetState (recording) from updateSaveState(true),
     * SaveRequestState from updateLoadingState(true), and DoneState once the video is in the
     * project.
     */
    fun isProcessingState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.ActionState.ProcessingState

    fun isReadyState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.TransferState.ReadyState

    fun isInitialState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.ActionState.PreparingState

    fun isErrorState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.ActionState.ResetState

    fun isDoneState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.TransferState.DoneState

    fun isSavingState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.TransferState.SaveRequestState

    fun isDownloadingState(): Boolean =
        _uiState.value.exportState == MainContract.ExportState.TransferState.SavingState

    /**
     * true sets ReadyState and false sets PreparingState. updateSaveState and updatePreparingState
     * use the same false branch.
     */
    fun updateExportState(value: Boolean) {
        if (value)
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.TransferState.ReadyState)
            }
        else
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.ActionState.PreparingState)
            }
    }


    fun updateSaveState(value: Boolean) {
        if (value)
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.ActionState.ResetState)
            }
        else
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.ActionState.PreparingState)
            }
    }

    /**
     * true marks the save as running (SavingState), and false moves back to ReadyState.
     */
    fun updateProcessingState(value: Boolean) {
        if (value) {
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.TransferState.SavingState)
            }
        } else {
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.TransferState.ReadyState)
            }
        }
    }

    /**
     * The thumbnail is loaded on the IO dispatcher first, then path, ReadyState and thumbnail are
     * written in one update. Observers therefore never see a path without its thumbnail.
     */
    fun setRecordedVideoPath(context: Context, path: String) = viewModelScope.launch {
        val videoThumbnail = getVideoThumbnail(path)
        _uiState.update {
            it.copy(
                videoPath = path,
                exportState = MainContract.ExportState.TransferState.ReadyState,
                thumbnail = videoThumbnail
            )
        }
    }



    /**
     * Used by saveVideoToProject: true sets SaveRequestState, and false returns to ReadyState.
     */
    fun updateLoadingState(value: Boolean) {
        if (value)
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.TransferState.SaveRequestState)
            }
        else
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.TransferState.ReadyState)
            }
    }

    fun updatePreparingState(value: Boolean) {
        if (value)
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.ActionState.ProcessingState)
            }
        else
            _uiState.update {
                it.copy(exportState = MainContract.ExportState.ActionState.PreparingState)
            }
    }

    fun isRecordingActive() = recordingHasStarted
    fun setAttemptCount(value: Int) {
        attemptCount = value
    }

    fun setViewState(viewState: MainContract.ExportState) {
        _uiState.update {
            it.copy(exportState = viewState)
        }
    }

    fun setRecordingActive(active: Boolean) {
        recordingHasStarted = active
    }

    /**
     * Shows the text in a dialog only if a collector is active at that moment, because events has
     * no replay.
     */
    fun postError(message: String) {
        _events.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.Text(message))
    }

    /**
     * Renewing creationTimeMillis gives the next recording a new temp file name. Because of that,
     * call deleteFiles before this if the previous temp file must be removed.
     */
    fun resetRecording() {
        recordingHasStarted = false
        creationTimeMillis = System.currentTimeMillis()
        resetState()
    }

    override fun prepareVideo(context: Context, overlaysView: View, videoAddressInput: String) {
        // Catches any exception thrown inside the launched coroutine below and turns it into the
        // idle state instead of a crash.
        val handler = CoroutineErrorHandler(this@MainViewModel)
        // Set before the coroutine starts, so isInitialState() is already true when prepareVideo
        // returns.
        updatePreparingState(true)
        viewModelScope.launch(handler) {

            val fileName = createFinalVideoName()
            val videosFolder = getVideosFolder(context)
            val videoAddressOutput = File(videosFolder, fileName).absolutePath
            // The encoding check runs on IO because it reads the input file. An invalid resolution
            // ends the coroutine before any overlay work.
            val (resolutionValid, resolution) = withContext(backgroundDispatcher) {
                val (resolutionValid, resolution) =
                    prepareVideoCheck(videoAddressInput, videoAddressOutput)
                Pair(resolutionValid, resolution)
            }
            if (!resolutionValid) return@launch
            // Overlays use the given View, so they are applied on the main dispatcher.
            withContext(mainDispatcher()) {
                applyOverlays(
                    resolution,
                    overlaysView,
                    context,
                    videoAddressInput,
                    videoAddressOutput
                )

            }

        }
    }

    override fun loadLogo(url: String?, fallback: String?) {
        viewModelScope.launch {
            loadLogoImage(url, fallback)
        }
    }

    /**
     * The state goes to SavingState right away, before the IO work begins, so the UI can reflect
     * it without waiting.
     */
    override fun saveVideo(context: Context, videoAddressOutput: String) {
        updateProcessingState(true)
        viewModelScope.launch(backgroundDispatcher) {
            saveVideoAndNotify(context, videoAddressOutput)
        }
    }

    /**
     * Returns the output directory plus the brand name from app settings, or a fixed default when
     * settings are null, followed by "_Videos". mkdirs makes sure the folder exists before a file
     * path inside it is used.
     */
    private suspend fun getVideosFolder(context: Context): File {
        val videosFolder = File(
            VideoProvider.getOutputDirectory(context),
            (ProManager.appSettings?.brandName() ?: "Brandora") + "_Videos"
        )
        videosFolder.mkdirs()
        return videosFolder
    }

    private suspend fun saveVideoToGallery(context: Context, videoAddress: String, videoName: String): Uri? =
        withContext(backgroundDispatcher) {
            saveToGallery(context, videoAddress, videoName)
        }

    /**
     * Sets SaveRequestState first, then works with the path read from the current uiState
     * snapshot.
     */
    fun saveVideoToProject() {
        updateLoadingState(true)
        viewModelScope.launch {
            saveVideoProject(getCurrentVideoPath())
        }
    }

    fun getCurrentVideoPath(): String? {
        return _uiState.value.videoPath
    }

    /**
     * A null path means no recording has been set, and a missing project file means it is gone, so
     * in both cases the loading state is reverted and an error dialog is sent.
     */
    private suspend fun saveVideoProject(videoPath: String?) {
        val fileExists = videoPath != null && withContext(backgroundDispatcher) {
            projectExists(videoPath)
        }

        if (!fileExists) {
            updateLoadingState(false)
            postError(getStringResource(R.string.we_re_sorry_something_didnt_work_as_expected_etc))
            return
        }

        ProManager.appSettings?.setProjectPath(videoPath)
        setViewState(MainContract.ExportState.TransferState.DoneState)
    }

    private suspend fun getVideoResolution(videoAddressInput: String): Pair<Int, Int> =
        withContext(backgroundDispatcher) {
            loadVideoResolution(videoAddressInput)
        }

    /**
     * The file name comes from the current creationTimeMillis, so only the temp file of the
     * current recording is targeted.
     */
    fun deleteFiles() = viewModelScope.launch(backgroundDispatcher) {
        deleteVideoFile(createTempVideoName())
    }

    private suspend fun deleteVideoFile(videoName: String) {
        withContext(backgroundDispatcher) {
            removeVideoFile(videoName)
        }
    }

    private suspend fun getVideoThumbnail(videoAddressInput: String): Bitmap? =
        withContext(backgroundDispatcher) {
            loadVideoThumbnail(videoAddressInput)
        }

    @OptIn(UnstableApi::class)
    suspend fun transformVideo(
        context: Context,
        overlaysBitmap: Bitmap,
        videoAddressInput: String,
        videoAddressOutput: String,
        overlaysView: View
    ) {
        // The parent folder is created first so the transformer can write the output. The Boolean
        // from isFileReadable decides whether to go on. Its lambda sends MissingVideo and resets
        // to idle.
        val shouldTransform = withContext(backgroundDispatcher) {

            // Create directories if necessary
            createDirectory(File(videoAddressOutput).parentFile)

            videoAddressInput.isFileReadable {
                _events.tryEmit(MainContract.MainEvent.DialogEvent.ShowMessageEvent.MissingVideo)
                setIdleState()
            }
        }
        if (!shouldTransform) {
            return
        }

        // The transform uses the overlays View and bitmap, so it runs on the main dispatcher.
        withContext(mainDispatcher()) {
            TransformVideoBlock(
                overlaysBitmap,
                videoAddressInput,
                this@MainViewModel,
                context,
                videoAddressOutput,
                overlaysView
            ).transform()
        }

    }

    internal fun createDirectory(directory: File?) {
        if (directory != null && !directory.exists()) {
            directory.mkdirs()
        }
    }

    /**
     * Adding System.nanoTime() gives repeated exports of one recording different names. For
     * example, creationTimeMillis 1000 and nanoTime 5 give final_video_1000_5.mp4.
     */
    private fun createFinalVideoName() = "final_video_${creationTimeMillis}_${System.nanoTime()}.mp4"

    /**
     * Depends only on creationTimeMillis, so the name stays the same from one resetRecording call
     * to the next.
     */
    fun createTempVideoName() = "temp_video_raw_${creationTimeMillis}.mp4"

    /**
     * Only the display name and MIME type are set, and no relative path is given.
     */
    internal fun buildContentValues(videoName: String): ContentValues {
        return ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, videoName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
        }
    }

    @OptIn(UnstableApi::class)
    override fun onCleared() {
        // Cancels any transform still running so it does not continue after the ViewModel is gone.
        // The field is then cleared to drop the reference.
        transformer?.cancel()
        transformer = null
        super.onCleared()
    }


}
