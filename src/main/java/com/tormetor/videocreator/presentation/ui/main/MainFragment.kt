/*
 * Drives the video-recording screen. It binds a CameraX preview and video capture to this
 * fragment, starts and stops a file recording from the record button, and hands the finished file
 * to MainViewModel for overlay transformation, saving, download and sharing. Camera setup runs
 * once the ProcessCameraProvider future resolves and prepares a PendingRecording, which
 * onRecordButtonClick later starts; the VideoRecordEvent callbacks then feed the view model. The
 * UI mode follows view-model state rather than clicks: uiState emissions switch the recording
 * controls, and one-shot events render overlay image tiles, toasts and errors. A finished video is
 * previewed through a poster image and the player in vv, and a five-step tap-target guide walks
 * through the main controls.
 */
package com.tormetor.videocreator.presentation.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.camera.core.CameraSelector
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.PendingRecording
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.dorderio.core.base.appContext
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.themeColor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.launchInView
import com.dorderio.core.util.TapTargetAction
import com.dorderio.core.util.ViewProperty
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.askPermissions
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.into
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.lockOrientation
import com.dorderio.core.util.Logs
import com.dorderio.core.util.logException
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.picassoRequest
import com.dorderio.core.util.setLeftMargin
import com.dorderio.core.util.setTopMargin
import com.dorderio.core.util.shouldShowTapTarget
import com.dorderio.core.util.showDialogWithButtonDescriptions
import com.dorderio.core.util.showTapTarget
import com.dorderio.core.util.tapTarget
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastRes
import com.dorderio.core.util.toastText
import com.dorderio.core.util.unlockOrientation
import com.google.common.util.concurrent.ListenableFuture
import com.tormetor.videocreator.R
import com.tormetor.videocreator.databinding.OverlayImageBinding
import com.tormetor.videocreator.presentation.extension.inflater
import com.tormetor.videocreator.presentation.viewmodel.MainContract
import com.tormetor.videocreator.presentation.viewmodel.MainUiState
import com.tormetor.videocreator.presentation.viewmodel.MainViewModel
import com.tormetor.videocreator.presentation.viewmodel.SharedSettingsViewModel
import com.tormetor.videocreator.util.ProManager
import com.tormetor.videocreator.util.createSolidDrawable
import com.tormetor.videocreator.util.fileExistsAndNotEmpty
import com.tormetor.videocreator.util.isFileReadable
import com.tormetor.videocreator.util.launchShareVideo
import com.tormetor.videocreator.util.replaceImageSize
import com.tormetor.videocreator.util.navigateSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.activityViewModel
import overlay.Coordinates
import overlay.ImageItem
import overlay.Size
import overlay.Template
import overlay.TextTemplate
import showcase.ShowcaseTarget
import java.io.File
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns the CameraX and recording handles and the views; recording, saving and playback state live
 * in the view models and are read back through their state checks.
 */
class MainFragment : ScreenFragment() {

    override val layoutId: Int get() = R.layout.fragment_main

    /**
     * Activity-scoped, so this state and the shared settings outlive this fragment's view and are
     * shared with other screens in the same activity.
     */
    internal val mainViewModel: MainViewModel by activityViewModel()
    internal val sharedSettingsViewModel: SharedSettingsViewModel by activityViewModel()

    /**
     * Created in onViewCreated and shut down in onDestroyView, where an isInitialized check covers
     * the case that it was never assigned.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Assigned by bindCamera; startCamera and onDestroyView call get() on it, so it must be set
     * before either of them uses it.
     */
    private lateinit var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>

    /**
     * True once bindCamera has asked for the camera provider.
     */
    internal val cameraProviderRequested get() = ::cameraProviderFuture.isInitialized
    /**
     * Re-entry guard for startCamera, held true only for the duration of one call.
     */
    private var cameraStarting = false
    /**
     * Launched by startRecording, cancelled by stopRecordingSession and onDestroyView.
     */
    private var recordingJob: Job? = null
    /**
     * Prepared by startCamera only when permissions are granted; onRecordButtonClick starts it.
     */
    private var pendingRecording: PendingRecording? = null
    /**
     * Non-null from a record press until stop, close or view destruction; onRecordButtonClick uses
     * it to choose between start and stop.
     */
    private var activeRecording: Recording? = null
    /**
     * Updated by startCamera and onRequestPermissionsResult; when true, a record press first shows
     * the permission alert.
     */
    private var permissionDenied = false

    internal var lastUiState: MainUiState? = null

    // region Views
    internal val vCamera by ViewProperty<PreviewView>(this, R.id.vCamera)
    /**
     * Declared as a plain View; every player call goes through a cast to VideoView and is skipped
     * when the cast fails.
     */
    internal val vv by ViewProperty<View>(this, R.id.vv)
    internal val flPreview by ViewProperty<View>(this, R.id.flPreview)
    internal val bAdd by ViewProperty<View>(this, R.id.bAdd)
    internal val bSettings by ViewProperty<View>(this, R.id.bSettings)
    internal val bScript by ViewProperty<View>(this, R.id.bScript)
    internal val llActionsBar by ViewProperty<View>(this, R.id.llActionsBar)
    internal val vTeleprompt by ViewProperty<View>(this, R.id.vTeleprompt)
    private val bBack by ViewProperty<View>(this, R.id.bBack)
    private val bPlay by ViewProperty<View>(this, R.id.bPlay)
    private val ivPreviewPoster by ViewProperty<ImageView>(this, R.id.ivPreviewPoster)
    internal val llSave by ViewProperty<View>(this, R.id.llSave)
    internal val tvSave by ViewProperty<TextView>(this, R.id.tvSave)
    internal val llDownload by ViewProperty<View>(this, R.id.llDownload)
    internal val tvDownload by ViewProperty<TextView>(this, R.id.tvDownload)
    private val llShare by ViewProperty<View>(this, R.id.llShare)
    internal val ivScript by ViewProperty<ImageView>(this, R.id.ivScript)
    private val bRecord by ViewProperty<ImageButton>(this, R.id.bRecord)
    internal val bChangeFace by ViewProperty<ImageButton>(this, R.id.bChangeFace)
    internal val svTeleprompt by ViewProperty<ScrollView>(this, R.id.svTeleprompt)
    internal val tvTeleprompt by ViewProperty<TextView>(this, R.id.tvTeleprompt)
    internal val flOverlays by ViewProperty<FrameLayout>(this, R.id.flOverlays)
    internal val shadowBottom by ViewProperty<ImageView>(this, R.id.shadowBottom)
    internal val progressBar by ViewProperty<ProgressBar>(this, R.id.progressBar)
    // endregion

    // region Lifecycle
    override fun onCreateView(savedInstanceState: Bundle?) {
        observeViewModel()
        cameraExecutor = Executors.newSingleThreadExecutor()

        bRecord.setOnClickListener(::onRecordButtonClick)
        bChangeFace.setOnClickListener(::onChangeFaceClick)
        bScript.setOnClickListener(::onScriptClick)
        bSettings.setOnClickListener(::onSettingsClick)
        // Initial value only; the shared-settings collector in observeViewModel keeps it in sync
        // afterwards.
        bAdd.isVisible = sharedSettingsViewModel.uiState.value.chosenScript == null
        bAdd.setOnClickListener(::onAddClick)
        llShare.setOnClickListener(::onShareClick)
        llDownload.setOnClickListener(::onDownloadClick)
        llSave.setOnClickListener(::onSaveClick)
        bBack.setOnClickListener(::onBackClick)
        flOverlays.setOnClickListener(::onOverlaysClick)
        flPreview.setOnClickListener(::onPreviewClick)
        ivPreviewPoster.setOnClickListener(::onPreviewPosterClick)

        setupVideoListeners()
        registerBackHandler()
        // Resumes the guide at the step stored in the view model, so a recreated view continues
        // from where the user stopped.
        showGuideStep(mainViewModel.guideStep)

        // Camera binding comes last; startCamera runs only after the provider future completes.
        bindCamera()
    }

    private fun bindCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())
        // The listener runs on the main executor, as the CameraX bind and the view access in
        // startCamera require.
        cameraProviderFuture.addListener(
            { startCamera() },
            ContextCompat.getMainExecutor(requireContext()),
        )
    }

    override fun onDestroyView() {
        // A recording still in progress when the view goes away is reset in the view model first,
        // which also closes activeRecording.
        if (mainViewModel.isErrorState()) {
            resetRecordingState()
        }
        // Closing here covers the case where resetRecordingState did not run; the handles are then
        // dropped so none outlives the view.
        activeRecording?.close()
        activeRecording = null
        recordingJob?.cancel()
        recordingJob = null
        pendingRecording = null
        (vv as? VideoView)?.stopPlayback()
        // The guard avoids reading the lateinit future when bindCamera never ran.
        if (::cameraProviderFuture.isInitialized) {
            try {
                // cancel has no effect once the future has completed, in which case get() returns
                // the provider and all use cases are unbound; a future cancelled here has none.
                cameraProviderFuture.cancel(true)
                if (!cameraProviderFuture.isCancelled) cameraProviderFuture.get().unbindAll()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                // Other failures while unbinding are logged rather than thrown.
                logException(6, t)
            }
        }
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code used by checkPermissions and askPermissions in this fragment is
        // handled.
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE) {
            permissionDenied = anyDenied(grantResults)
            if (permissionDenied) {
                toast(R.string.permission_denied_unable_to_proceed)
            } else {
                // On a grant the camera is bound again so that a PendingRecording gets prepared
                // now that permissions allow it.
                startCamera()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Example: with no script the ?. call yields null, takeIf passes null through and the
        // elvis falls back to the pick-a-script prompt; a script that formats to blank text also
        // gets the prompt.
        tvTeleprompt.text = sharedSettingsViewModel.uiState.value.chosenScript
            ?.getFormattedScript(
                sharedSettingsViewModel.userName,
                sharedSettingsViewModel.companyName,
            )
            .takeIf { it?.isNotBlank() == true }
            ?: getStringResource(R.string.pick_a_script_or_create_your_own_etc)

        // Rebuilds the preview only when the view model reports a ready video that the player is
        // not showing; a missing or empty file sends the state back to idle instead.
        if (mainViewModel.isReadyState() && vv.visibility != View.VISIBLE &&
            mainViewModel.getCurrentVideoPath() != null
        ) {
            // The !! is covered by the null check in the condition above.
            val path = mainViewModel.getCurrentVideoPath()!!
            if (fileExistsAndNotEmpty(path)) {
                val uiState = mainViewModel.uiState.value
                showVideoPreview(
                    uiState.thumbnail,
                    uiState.videoPath
                )
            } else {
                mainViewModel.setIdleState()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (vv as? VideoView)?.resume()
        // Re-attaches the ready video after onStop suspended the player; setIdleState is passed as
        // the callback to checkFileExists, and the URI is set only when it returns true.
        if (mainViewModel.isReadyState() && mainViewModel.getCurrentVideoPath() != null) {
            val path = mainViewModel.getCurrentVideoPath()!!
            if (path.isFileReadable { mainViewModel.setIdleState() }) {
                val file = File(mainViewModel.getCurrentVideoPath()!!)
                (vv as? VideoView)?.setVideoURI(Uri.fromFile(file))
            }
        }
    }

    override fun onStop() {
        // The suspend below pairs with the resume in onStart, which is also where the URI is set
        // again.
        super.onStop()
        (vv as? VideoView)?.suspend()
    }
    // endregion

    // region Camera
    @SuppressLint("MissingPermission")
    internal fun startCamera() {
        // A call made while one is running returns at once; the flag is reset after runCatching,
        // so a failure does not leave it set.
        if (cameraStarting) return
        cameraStarting = true
        runCatching {
            val provider = cameraProviderFuture.get()
            // Lens direction comes from shared settings, so a toggle from onChangeFaceClick takes
            // effect the next time this binds.
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(sharedSettingsViewModel.uiState.value.cameraLensFacing)
                .build()
            val preview = createPreview()
            val recorder = Recorder.Builder().build()
            // MIRROR_MODE_ON_FRONT_ONLY mirrors the recorded video only while the front camera is
            // in use.
            val videoCapture = VideoCapture.Builder(recorder)
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .build()
            // Unbinding first lets this run again, for example after a permission grant, without
            // binding duplicate use cases.
            provider.unbindAll()
            // Both use cases are bound with the fragment as lifecycle owner, so CameraX starts and
            // stops them with it.
            provider.bindToLifecycle(this, cameraSelector, preview, videoCapture)
            preview.setSurfaceProvider(vCamera.surfaceProvider)
            // Below Android Q, storage write permission is required as well; on Q and later only
            // microphone and camera are checked, under the request code that
            // onRequestPermissionsResult matches.
            permissionDenied = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                !checkPermissions(
                    CAMERA_PERMISSIONS_REQUEST_CODE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                )
            } else {
                !checkPermissions(
                    CAMERA_PERMISSIONS_REQUEST_CODE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA,
                )
            }
            if (!permissionDenied) {
                // The output file sits in the temp dir under a name from the view model; the
                // recording is only prepared here, with audio, and onRecordButtonClick starts it.
                val file = File(
                    appContext.cacheDir,
                    mainViewModel.createTempVideoName(),
                )
                val outputOptions = FileOutputOptions.Builder(file).build()
                pendingRecording = videoCapture.output
                    .prepareRecording(requireContext(), outputOptions)
                    .withAudioEnabled()
            } else {
                toast(R.string.permission_denied_unable_to_proceed)
            }
        }.onFailure {
            Logs.i("Camera initialisation error: ${it.message}")
            it.printStackTrace()
        }
        cameraStarting = false
    }

    /**
     * Targets the display's current rotation, or ROTATION_0 while the PreviewView has no display;
     * the empty ResolutionSelector keeps the CameraX defaults.
     */
    private fun createPreview() = Preview.Builder()
        .setTargetRotation(vCamera.display?.rotation ?: Surface.ROTATION_0)
        .setResolutionSelector(ResolutionSelector.Builder().build())
        .build()
    // endregion

    // region Overlays
    private fun createTouchListener(coordinates: Coordinates): View.OnTouchListener = DragTouchListener(
        coordinates,
        this,
    )

    /**
     * Adds one image overlay tile at the size and alignment from shared settings and loads it
     * through a chain of URL variants; an item with neither url nor originalUrl adds nothing.
     */
    private fun addPreviewTile(image: ImageItem) {
        // Lazy, so the placeholder bitmap is built only when a tile is actually added.
        val placeholderDrawable by lazy { createPlaceholderDrawable() }
        val originalUrl = image.originalUrl
        val url = image.url
        val thumbUrl = url?.replaceImageSize("/thumb/")
        val mobileUrl = url?.replaceImageSize("/mobile/")
        val originalSizeUrl = url?.replaceImageSize("/original/")
        // The binding root is passed directly as the ImageView target below.
        val binding = OverlayImageBinding.inflate(flOverlays.inflater(), null, false)
        if (!url.isNullOrEmpty() || !originalUrl.isNullOrEmpty()) {
            val width = image.size.width
            val height = image.size.height
            // The tile uses the item's pixel size; offsets are converted to pixels, X with dpToPx
            // and Y through dpToPx(Float) truncated by toInt.
            binding.root.layoutParams = FrameLayout.LayoutParams(width, height).apply {
                gravity = sharedSettingsViewModel.uiState.value.logoPosition.toGravity()
                leftMargin = sharedSettingsViewModel.uiState.value.overlayOffsetX.dpToPx()
                topMargin = dpToPx(sharedSettingsViewModel.uiState.value.overlayOffsetY.toFloat()).toInt()
            }
            // Added before loading starts, so the placeholder occupies the tile's place while
            // requests run.
            flOverlays.addView(binding.root)
            val fallbackChain = ArrayList<String?>()
            // Example: with url and originalUrl both set, four entries are tried in the order
            // mobile, thumb, original, then originalUrl; an empty originalUrl drops the last one,
            // and an empty url leaves just originalUrl.
            when {
                url.isNullOrEmpty() -> fallbackChain.add(originalUrl)
                else -> {
                    fallbackChain.add(mobileUrl)
                    if (url != thumbUrl) fallbackChain.add(thumbUrl) else fallbackChain.add(url)
                    if (url != originalSizeUrl) fallbackChain.add(originalSizeUrl) else fallbackChain.add(url)
                    if (!originalUrl.isNullOrEmpty()) fallbackChain.add(originalUrl)
                }
            }
            loadImageWithFallback(
                binding.root, fallbackChain, width, height, placeholderDrawable, 0,
            )
        }
    }


    private fun renderTemplates(templates: List<Template>) {
        // Clearing first makes each call replace the previous overlays; text templates add no
        // view.
        flOverlays.removeAllViews()
        templates.forEach { template ->
            when (template) {
                is ImageItem -> addPreviewTile(template)
                is TextTemplate -> {}
            }
        }
    }

    /**
     * Loads an image into [imageView] using [fallbackChain] as an ordered list of
     * URLs to try. Each entry is attempted in sequence; on failure, the next
     * entry is tried. Null or empty entries are skipped.
     *
     * @param imageView     the target ImageView
     * @param fallbackChain ordered list of URLs (nulls allowed, treated as skip)
     * @param width         resize width in pixels
     * @param height        resize height in pixels
     * @param placeholder   placeholder drawable shown during loading
     * @param currentIndex  index into fallbackChain to try next
     */
    private fun loadImageWithFallback(
        imageView: ImageView,
        fallbackChain: List<String?>,
        width: Int,
        height: Int,
        placeholder: Drawable,
        currentIndex: Int
    ) {
        // Past the end of the chain, no further request is made.
        if (currentIndex >= fallbackChain.size) return

        val url = fallbackChain[currentIndex]
        // Null and empty entries are skipped at once by recursing to the next index.
        if (url.isNullOrEmpty()) {
            loadImageWithFallback(imageView, fallbackChain, width, height, placeholder, currentIndex + 1)
            return
        }

        val creator = picassoRequest(url)
            .resize(width, height)
            .centerInside()
            .placeholder(placeholder)

        // A successful load ends the chain, so later URLs are never requested after one succeeds.
        creator.into(imageView, this) { success ->
            if (success) return@into
            loadImageWithFallback(imageView, fallbackChain, width, height, placeholder, currentIndex + 1)
        }
    }

    /**
     * Builds a 100 by 100 dp square placeholder tinted with the theme color; activity may be null
     * and is passed as is.
     */
    private fun createPlaceholderDrawable(): BitmapDrawable {
        val px100 = Size(100.dpToPx(), dpToPx(100f).toInt())
        return createSolidDrawable(
            activity,
            px100,
            activity?.themeColor()
        )!!
    }
    // endregion

    // region Error Handling
    private fun handleDisplayState(onDisplay: MainContract.MainEvent.DialogEvent.ShowMessageEvent) {
        // ShowAlert re-renders the overlay tiles, ShowToast and ShowError go to
        // ProManager.appSettings when it is set, and ShowError, ShowProgress and ShowFailure all
        // hide the progress bar.
        when (onDisplay) {
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowAlert -> renderTemplates(
                onDisplay.templates
            )
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowToast -> ProManager.appSettings?.showToast(
                onDisplay.message,
                this
            )
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowError -> {
                ProManager.appSettings?.reportError(onDisplay.error, this)
                progressBar.isVisible = false
                toast(R.string.we_re_sorry_something_didnt_work_as_expected_etc)
            }
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowProgress -> {
                // ShowProgress shows its message as a plain toast after hiding the bar.
                progressBar.isVisible = false
                toastText(onDisplay.message)
            }
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.ShowFailure -> {
                progressBar.isVisible = false
                // A failure also clears the recording, which shows the generic error toast.
                resetRecordingState()
            }
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.Text -> toastText(onDisplay.text)
            is MainContract.MainEvent.DialogEvent.ShowMessageEvent.Saved -> toast(R.string.video_saved)
            else -> toast(R.string.we_re_sorry_something_didnt_work_as_expected_etc)
        }
    }

    private fun handleHideState(onHide: MainContract.MainEvent.DialogEvent.ShowDialogEvent) {
    }

    private fun handleTextState(text: TextTemplate) {
    }

    /**
     * Puts the view model back to idle and resets it, shows the generic error toast, then closes
     * and drops any active recording so the next record press takes the start branch.
     */
    private fun resetRecordingState() {
        mainViewModel.setIdleState()
        toast(R.string.we_re_sorry_something_didnt_work_as_expected_etc)
        mainViewModel.resetState()
        activeRecording?.close()
        activeRecording = null
    }
    // endregion

    // region Video Player
    private fun setupVideoListeners() {
        (vv as? VideoView)?.apply {
            // Looping is off, so the completion listener fires after a single pass.
            setOnPreparedListener { mp -> mp.isLooping = false }
            // Returning true marks the error as handled, which under the MediaPlayer contract
            // keeps the completion listener from being called.
            setOnErrorListener { _, what, extra -> onVideoError(this, what, extra) }
            setOnCompletionListener { mp -> onVideoCompletion(mp) }
        }
    }

    /**
     * Logs the player's codes with the current path, stops playback, clears loading, drops to idle
     * and toasts from the given view.
     */
    private fun onVideoError(videoView: VideoView, what: Int, extra: Int): Boolean {
        val videoPath = mainViewModel.getCurrentVideoPath()
        Logs.i("Media player error: what=$what, extra=$extra, videoPath=$videoPath")
        (vv as? VideoView)?.stopPlayback()
        mainViewModel.updateLoadingState(false)
        mainViewModel.setIdleState()
        videoView.toastRes(R.string.we_re_sorry_something_didnt_work_as_expected_etc)
        return true
    }

    private fun onVideoCompletion(mp: MediaPlayer) {
        // Restores the poster and play button so onPlayClick can start the video again.
        ivPreviewPoster.isVisible = true
        bPlay.isVisible = true
        vv.isVisible = false
    }
    // endregion

    // region Video Preview
    internal fun showVideoPreview(thumb: Bitmap?, videoPath: String?) {
        // The play listener is cleared first and re-attached only when the file exists, so a press
        // cannot start a stale source.
        flPreview.isVisible = true
        bPlay.setOnClickListener(null)
        ivPreviewPoster.setImageBitmap(thumb)
        ivPreviewPoster.isVisible = true
        vv.isVisible = false
        bPlay.isVisible = true
        // A null or empty path hides the play button and sends the state to idle; for a non-empty
        // path, resetPlayback is passed as the callback to checkFileExists.
        if (!videoPath.isNullOrEmpty()) {
            if (videoPath.isFileReadable { resetPlayback() }) {
                val file = File(videoPath)
                (vv as? VideoView)?.setVideoURI(Uri.fromFile(file))
                bPlay.setOnClickListener(::onPlayClick)
            }
        } else {
            bPlay.isVisible = false
            mainViewModel.setIdleState()
        }
    }

    private fun resetPlayback() {
        bPlay.isVisible = false
        mainViewModel.setIdleState()
    }

    private fun startVideoPlayback() {
        (vv as? VideoView)?.start()
    }
    // endregion

    // region Recording
    internal fun startRecording() {
        // Orientation stays locked for the whole recording; stopRecordingSession unlocks it.
        lockOrientation()
        bChangeFace.isVisible = false
        // The teleprompter shows only when a script is selected.
        vTeleprompt.isVisible = sharedSettingsViewModel.uiState.value.chosenScript != null
        bSettings.isVisible = false
        bScript.isVisible = false
        bRecord.setBackgroundResource(R.drawable.ic_stop_recording)
        // The job resets the teleprompter scroll to the top; holding it lets stopRecordingSession
        // and onDestroyView cancel it.
        recordingJob = lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                svTeleprompt.scrollTo(0, 0)
                autoScroll()
            }
        }
    }

    internal fun stopRecordingSession() {
        // Unlocks before the attachment check, so orientation is released even when detached; this
        // runs on every non-processing state, so repeated calls only reset the icon and cancel an
        // absent job.
        unlockOrientation()
        if (!isAlive) return
        bRecord.setBackgroundResource(R.drawable.ic_start_recording)
        recordingJob?.cancel()
    }

    private fun saveVideo() {
        // With no path, the generic error toast shows and nothing is saved.
        val videoPath = mainViewModel.getCurrentVideoPath()
        if (videoPath == null) {
            toast(R.string.we_re_sorry_something_didnt_work_as_expected_etc)
            return
        }
        // appSettings, when set, is told about the save before the view model copies the file to
        // the gallery using the application context, which is not tied to this fragment.
        ProManager.appSettings?.onSaveVideo(videoPath, this)
        mainViewModel.saveVideo(
            requireContext().applicationContext,
            videoPath,
        )
    }

    /**
     * Start marks the view model as saving; Finalize with a file path hands the raw file and the
     * overlay container to transformVideo, while an error or a missing path resets the recording
     * state. Other event types are ignored.
     */
    private fun onRecordEvent(event: VideoRecordEvent) {
        when (event) {
            is VideoRecordEvent.Start -> mainViewModel.updateSaveState(true)
            is VideoRecordEvent.Finalize -> {
                if (!event.hasError()) {
                    // outputUri.path is the path of the file that startCamera gave to
                    // FileOutputOptions.
                    val videoPath = event.outputResults.outputUri.path
                    if (videoPath != null) {
                        toast(R.string.preparing_video)
                        mainViewModel.prepareVideo(
                            requireContext().applicationContext,
                            flOverlays,
                            videoPath,
                        )
                    } else {
                        resetRecordingState()
                    }
                } else {
                    resetRecordingState()
                }
            }
        }
    }
    // endregion

    // region Click Handlers
    private fun onRecordButtonClick(view: View) {
        // While saving, presses only show the preparing toast.
        if (mainViewModel.isSavingState()) {
            toast(R.string.preparing_video)
            return
        }
        // The alert offers a new permission request, and the press still falls through; if
        // pendingRecording is null, the ?. call below leaves activeRecording null and nothing
        // records.
        if (permissionDenied) {
            alertCompat(R.string.oops_it_seems_we_cant_access_your_camera_and_microphone_etc) {
                positiveButton { _ -> requestPermissions() }
                negativeButton { onPermissionDenied() }
            }.showDialogWithButtonDescriptions()
        }
        // Toggle: with no active recording the prepared one starts, with events delivered on the
        // main thread; an active one is stopped instead.
        when (val recording = activeRecording) {
            null -> {
                // The view model resets its recording state before each new start.
                mainViewModel.resetRecording()
                startCamera()
                activeRecording = pendingRecording?.start(
                    ContextCompat.getMainExecutor(requireContext()),
                ) { event -> onRecordEvent(event) }
            }

            else -> {
                // stop() finalizes the file asynchronously, and its Finalize event reaches
                // onRecordEvent later; the reference is dropped at once so the next press takes
                // the start branch.
                recording.stop()
                activeRecording = null
            }
        }
    }

    private fun requestPermissions() {
        // Same permission sets as startCamera, chosen by Android version, under the same request
        // code.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            askPermissions(
                CAMERA_PERMISSIONS_REQUEST_CODE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        } else {
            askPermissions(
                CAMERA_PERMISSIONS_REQUEST_CODE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA,
            )
        }
    }

    private fun onPermissionDenied() {
        toast(R.string.permission_denied_unable_to_proceed)
    }

    /**
     * Swaps the poster for the player and starts playback; onVideoCompletion reverses this.
     */
    private fun onPlayClick(view: View) {
        vv.isVisible = true
        ivPreviewPoster.isVisible = false
        bPlay.isVisible = false
        startVideoPlayback()
    }

    private fun onChangeFaceClick(view: View) {
        dismissSnackbar()
        // Only the setting changes here; startCamera reads it the next time it binds.
        sharedSettingsViewModel.toggleCameraLensFacing()
    }

    private fun onScriptClick(view: View) {
        dismissSnackbar()
        findNavController().navigateSafe(
            R.id.action_mainFragment_to_scriptPicker, R.id.mainFragment,
        )
    }

    private fun onSettingsClick(view: View) {
        dismissSnackbar()
        findNavController().navigateSafe(
            R.id.action_mainFragment_to_fragmentSettings, R.id.mainFragment,
        )
    }

    private fun onAddClick(view: View) {
        dismissSnackbar()
        findNavController().navigateSafe(
            R.id.action_mainFragment_to_scriptPicker, R.id.mainFragment,
        )
    }

    private fun onShareClick(view: View) {
        dismissSnackbar()
        // Shares whatever path the view model holds, which may be null.
        launchShareVideo(mainViewModel.getCurrentVideoPath())
    }

    private fun onDownloadClick(view: View) {
        // Ignored while a download is running.
        if (mainViewModel.isDownloadingState()) return
        dismissSnackbar()
        saveVideo()
    }

    private fun onSaveClick(view: View) {
        // Ignored while exporting, while the view model reports the camera starting, or in the
        // error state.
        if (mainViewModel.isProcessingState() ||
            cameraStarting ||
            mainViewModel.isErrorState()
        ) return
        dismissSnackbar()
        mainViewModel.saveVideoToProject()
    }

    private fun onOverlaysClick(view: View) {
        dismissSnackbar()
    }

    private fun onPreviewClick(view: View) {
        dismissSnackbar()
    }

    private fun onPreviewPosterClick(view: View) {
        dismissSnackbar()
    }

    private fun onBackClick(view: View) {
        dismissSnackbar()
        // Back returns to idle and clears the view model's state.
        mainViewModel.setIdleState()
        mainViewModel.resetState()
    }

    /**
     * Cancels the save or download in progress, as the user leaves during it.
     */
    internal fun cancelAction() = mainViewModel.setIdleState()

    /**
     * Dismisses the currently tracked snackbar, if any.
     */
    private fun dismissSnackbar() {
        snackbarRef?.get()?.dismiss()
    }
    // endregion

    // region Guide / Showcase
    private fun showGuideStep(step: Int = GUIDE_INTRO_STEP_1) {
        // Stored before showing, so onViewCreated can resume at this step; values outside 1 to 5
        // show nothing.
        mainViewModel.guideStep = step
        when (step) {
            // Step 1 waits for layout because guideShow sizes its target from the root view.
            GUIDE_INTRO_STEP_1 -> vCamera.onLaidOut { guideShow(step) }
            GUIDE_INTRO_STEP_2 -> showGuideCalloutView(
                view = bScript,
                title = getStringResource(R.string.video_guide_intro_title_2),
                description = getStringResource(R.string.video_guide_intro_description_2),
                showCaseId = R.string.prefsShowcaseVideoGuideIntro_2,
            ) { guideNextStepFromStep2(step) }
            GUIDE_INTRO_STEP_3 -> showGuideCalloutView(
                view = bSettings,
                title = getStringResource(R.string.video_guide_intro_title_3),
                description = getStringResource(R.string.video_guide_intro_description_3),
                showCaseId = R.string.prefsShowcaseVideoGuideIntro_3,
            ) { guideNextStepFromStep3(step) }
            GUIDE_INTRO_STEP_4 -> showGuideCalloutView(
                view = bAdd,
                title = getStringResource(R.string.video_guide_intro_title_4),
                description = getStringResource(R.string.video_guide_intro_description_4),
                showCaseId = R.string.prefsShowcaseVideoGuideIntro_4,
            ) { guideNextStepFromStep4(step) }
            // Step 5 passes no listener, so the guide ends there.
            GUIDE_INTRO_STEP_5 -> showGuideCalloutView(
                view = bRecord,
                title = getStringResource(R.string.video_guide_intro_title_5),
                description = getStringResource(R.string.video_guide_intro_description_5),
                showCaseId = R.string.prefsShowcaseVideoGuideIntro_5,
            )
        }
    }

    private fun guideShow(step: Int) {
        val showCaseId = R.string.prefsShowcaseVideoGuideIntro_1
        // Runs only while this showcase id should still be shown; otherwise step 2 is not reached
        // from here.
        if (shouldShowTapTarget(showCaseId)) {
            val rootView = requireView()
            // The target covers the whole root view.
            val rect = Rect(0, 0, rootView.width, rootView.height)
            val tapTarget = ShowcaseTarget(
                rect,
                getStringResource(R.string.video_guide_intro_title_1),
                getStringResource(R.string.video_guide_intro_description_1),
            ).apply {
                outerCircleColor = true
                textColor = 1
                typeface(Typeface.DEFAULT)
            }
            showTapTarget(
                tapTarget,
                showCaseId,
                cancelable = true,
            ) {
                // Any action other than dismiss or long click advances to step 2.
                if (it != TapTargetAction.DISMISSED &&
                    it != TapTargetAction.LONG_CLICK
                ) {
                    showGuideStep(step + 1)
                }
            }
        }
    }

    /**
     * Each handler advances by one, relying on the step constants being consecutive.
     */
    private fun guideNextStepFromStep4(step: Int) = showGuideStep(step + 1)

    private fun guideNextStepFromStep3(step: Int) = showGuideStep(step + 1)

    private fun guideNextStepFromStep2(step: Int) = showGuideStep(step + 1)


    /**
     * Shared showcase-style callout helper for tooltip-like guides.
     */
    fun showGuideCalloutView(
        view: View?,
        title: String,
        description: String,
        showCaseId: Int,
        listener: (() -> Unit)? = null,
    ) {
        // Without a view nothing is shown and listener is never called.
        if (view == null) return
        val target = view.tapTarget(
            title,
            description,
        ).apply {
            typeface(Typeface.DEFAULT)
            outerCircleColor = true
        }
        showTapTarget(
            target,
            showCaseId,
            cancelable = true,
        ) {
            // listener runs only for actions other than dismiss or long click.
            if (it != TapTargetAction.DISMISSED &&
                it != TapTargetAction.LONG_CLICK
            ) {
                listener?.invoke()
            }
        }
    }
    // endregion

    // region VM observe
    private fun observeViewModel() {
        // Three collectors: one-shot events, ui state driving the recording controls, and shared
        // settings driving bAdd.
        launchInView {
            mainViewModel.events.collect { event ->
                when (event) {
                    is MainContract.MainEvent.DialogEvent.ShowMessageEvent -> handleDisplayState(event)
                    is MainContract.MainEvent.DialogEvent.ShowDialogEvent -> handleHideState(event)
                }
            }
        }
        launchInView {
            mainViewModel.uiState.collectLatest {
                // collectLatest re-evaluates the processing check on every emission, so the
                // controls follow the view-model state rather than the record click itself.
                handleProgressEvent(it)
            }
        }
        launchInView {
            sharedSettingsViewModel.uiState.collectLatest { settings ->
                handleMainUiState(settings)
            }
        }
    }

    private fun registerBackHandler() {
        // Registered with viewLifecycleOwner, so the callback is removed when the view is
        // destroyed.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner,
            BackPressedHandler(this),
        )
    }
    // endregion

    // region Constants
    companion object {
        /**
         * Request code shared by checkPermissions, askPermissions and onRequestPermissionsResult.
         */
        private const val CAMERA_PERMISSIONS_REQUEST_CODE = 9008
        /**
         * Consecutive values, since the guide advances with step + 1.
         */
        private const val GUIDE_INTRO_STEP_1 = 1
        private const val GUIDE_INTRO_STEP_2 = 2
        private const val GUIDE_INTRO_STEP_3 = 3
        private const val GUIDE_INTRO_STEP_4 = 4
        private const val GUIDE_INTRO_STEP_5 = 5
    }
    // endregion
}
