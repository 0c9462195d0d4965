/*
 * Shows a list of media sources for one picking flow (image, video, audio, logo, icon and others)
 * and turns whatever the user picks into a Media object for the rest of the app. Fragment
 * arguments are read into fields in onCreate, and those fields then decide which App rows getCache
 * keeps, how each row is labelled, and which picker each row opens. A tap goes through
 * onItemClick's permission check, using the App ordinal as the request code, and then to open,
 * which starts a picker activity for a result. onActivityResult, fetchSvg and fetchGif turn the
 * returned data into Media and pass it to postMediaSelected, which sends a cmdMediaSelected Event.
 * An optional AI header row offers generated images or logos and is gated by credits and
 * subscription checks.
 */
package com.dorderio.app.fragments.create

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.fragments.editor.LockableRecyclerScreenFragment
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.allowSvgInAutomation
import com.dorderio.app.utilities.canUseAi
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.hasFreeAiCredits
import com.dorderio.app.utilities.buyAiCredits
import com.dorderio.app.utilities.offerAiImages
import com.dorderio.app.utilities.offerAiLogos
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.utilities.isOutOfAiCredits
import com.dorderio.app.utilities.pickYouTubeVideo
import com.dorderio.app.utilities.tempFile
import com.dorderio.app.utilities.test.audioPicker
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.videoPicker
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.youTubeVideoId
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.AudioProvider
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.StoragePermissions
import com.dorderio.core.util.UrlFromClipboardActivity
import com.dorderio.core.util.VideoProvider
import com.dorderio.core.util.argAddType
import com.dorderio.core.util.args
import com.dorderio.core.util.bind
import com.dorderio.core.util.fetchFile
import com.dorderio.core.util.getContentIntent
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.logException
import com.dorderio.core.util.logName
import com.dorderio.core.util.checkPermissions
import android.app.Activity
import com.dorderio.core.util.setImage
import com.dorderio.core.util.setTextResource
import com.dorderio.core.util.toLog
import com.dorderio.core.util.toast
import com.dorderio.core.util.toastText
import com.dorderio.core.util.withArgs
import com.dorderio.logos.R
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking

/**
 * Source picker screen. The result of each pick leaves this fragment as an Event rather than as a
 * return value, and the hosting activity may be finished on the way.
 */
class MediaSourcePicker : LockableRecyclerScreenFragment<App>() {

    /**
     * Keeps this default unless the argMediaPickingFlow argument is present, and that name must
     * match a MediaPickingFlow constant.
     */
    private var flow = MediaPickingFlow.EDITOR_IMAGE
    /**
     * Read from an ordinal argument in which -1 means none. It is forwarded to child picker
     * screens and attached to the cmdMediaSelected event.
     */
    private var brandKitContext: BrandKitContext? = null
    /**
     * The value "ADD_EXTRA" opens the SVG or GIF picker as soon as the screen is first created,
     * and finishes the activity if the SVG picker is then cancelled.
     */
    private var addType = "ADD"
    /**
     * When true, the clipboard, YouTube and social rows are hidden, video permission requests also
     * ask for WRITE_EXTERNAL_STORAGE, and the flag is passed to the video and audio providers.
     */
    private var disableOnlineOptions = false
    private var addOwnElements = false
    private var automationFlow = false
    private var showAi = false
    /**
     * Null unless this is a video flow and the argYouTube argument exists. In video flows the
     * clipboard row shows only when this is exactly true.
     */
    private var youTube: Boolean? = null
    private var offerVideoTransitions = false
    private var offerSeparateGifOption = false
    /**
     * A non-empty value labels AI analytics with the source "SMB", unless the flow is an editor
     * flow.
     */
    private var workspaceForCustomization = ""

    override val screen: Screen = Screen.MEDIA_SOURCE_PICKER

    override val layoutId: Int
        get() = R.layout.fragment_media_source_picker

    /**
     * Adds one header row, the AI promotion, only when offerAi holds. That header uses view type
     * -2 in getItemLayoutId and createViewHolder.
     */
    override val headerViewCount: Int
        get() = if (offerAi) 1 else 0

    override val paginated: Boolean
        get() = false

    override val doInitialRefreshFromNetwork: Boolean
        get() = false

    /**
     * Example: addOwnElements is true and automationFlow is true. The option then shows only if
     * allowSvgInAutomation() returns true, and outside automation it shows without that check.
     */
    private val offerSvgOption: Boolean
        get() = (addOwnElements || flow == MediaPickingFlow.LIBRARY_LOGO ||
                flow == MediaPickingFlow.LIBRARY_ICON) &&
                (!automationFlow || allowSvgInAutomation())

    /**
     * A single placeholder row is shown until real items exist, and onItemClick ignores taps on
     * it.
     */
    override val placeholderItems: List<App> by lazy {
        listOf(App.PLACEHOLDER)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Runs only on a fresh creation, so a restored screen does not reopen the picker. It calls
        // open directly and skips the permission check that a tap would go through, opening GIF
        // for video flows and SVG otherwise.
        if (savedInstanceState == null && addType == "ADD_EXTRA")
            open(if (flow.isVideo) App.GIF else App.SVG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        args.run {
            // valueOf throws if the stored string is not an enum name, so callers must pass
            // flow.name, as pushScreen does.
            if (containsKey("argMediaPickingFlow"))
                flow = MediaPickingFlow.valueOf(getString("argMediaPickingFlow")!!)

            // A missing argument gives -1 and so no brand kit context. Any other value is used
            // directly as an index into BrandKitContext.values().
            val index = getInt("argBrandKitContext", -1)
            brandKitContext = if (index < 0) null else BrandKitContext.values()[index]

            // Falls back to the current value, "ADD", when no add type argument was given.
            addType = this@MediaSourcePicker.argAddType() ?: addType
            disableOnlineOptions = getBoolean("argDisableOnlineOptions")
            // Audio flows force addOwnElements, offerVideoTransitions and offerSeparateGifOption
            // to false whatever the arguments say.
            addOwnElements = !flow.isAudio && getBoolean("argAddOwnElements")
            automationFlow = getBoolean("argAutomationFlow")
            // Defaults to true when the argument is absent, unlike the other boolean flags, which
            // default to false.
            showAi = getBoolean("showAi", true)

            if (flow.isVideo && arguments?.containsKey("argYouTube") == true)
                youTube = requireArguments().getBoolean("argYouTube")
            offerVideoTransitions = !flow.isAudio && getBoolean("argOfferVideoTransitions")
            offerSeparateGifOption = !flow.isAudio && getBoolean("argOfferSeparateGifOption")

            workspaceForCustomization = getString("argOnboardingWorkspaceForCustomization") ?: ""
        }
    }

    /**
     * Sends each result to a handler by request code. Images use 99, videos 98, audio 97, SVG 9005
     * and GIF 9006, and clipboard results are recognised by their intent action.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Image results are decoded by ImageProvider under a loading message. A null item in the
        // callback means the result could not be read as an image.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            activity?.let { activity ->
                ImageProvider.handleResult(data, activity, R.string.loading) { item ->
                    if (item == null) {
                        // If the image provider could not read the result and SVG is offered, the
                        // same URI is retried as an SVG file. fromGalleryPicker has its content
                        // checked as SVG first, since its name need not end in .svg.
                        if (offerSvgOption && (data?.data != null)) {
                            fetchSvg(data, true)
                        } else {
                             // A failed camera capture gets a generic error. A failure from any
                             // other source asks the user to pick a different app.
                             toast(
                                 if (data?.action == MediaStore.ACTION_IMAGE_CAPTURE) {
                                     R.string.we_could_not_process_your_request_at_this_time
                                 } else {
                                     R.string.please_use_another_app_as_the_source
                                 }
                             )
                        }
                    } else {
                        // Builds an asset Media from the provider item. The URI string serves as
                        // both mediaId and fileUrl, and originalSize is a separate copy of size.
                        postMediaSelected(Media(Media.typeAsset).apply {
                            selected = true

                            assetId = item.id.toString()
                            epochDate = item.epochDate
                            mediaId = item.uri.toString()
                            fileUrl = item.uri.toString()
                            size = Size(item.width, item.height)
                            originalSize = size.copy()
                            orientation = item.orientation
                            flippedHorizontally = item.flippedHorizontally
                            flippedVertically = item.flippedVertically
                            // Marked as checked because orientation and both flips were just
                            // copied from the provider's item.
                            checkedExif = true
                        })
                    }
                }
            }
        } else if (requestCode == 98 && resultCode == Activity.RESULT_OK) {
            // Video results also get disableOnlineOptions. The Media carries a thumbnail URI but
            // no originalSize or flip flags.
            activity?.let { activity ->
                VideoProvider.handleResult(data, activity, R.string.loading, disableOnlineOptions) { item ->
                    if (item == null) {
                        toast(
                            if (data?.action == MediaStore.ACTION_VIDEO_CAPTURE) {
                                R.string.we_could_not_process_your_request_at_this_time
                            } else {
                                R.string.please_use_another_app_as_the_source
                            }
                        )
                    } else {
                        postMediaSelected(Media(Media.typeAsset).apply {
                            selected = true

                            assetId = item.id.toString()
                            epochDate = item.metadata.epochDate
                            mediaId = item.uri.toString()
                            fileUrl = item.uri.toString()
                            thumbUrl = item.thumbUri.toString()
                            size = Size(item.metadata.width, item.metadata.height)
                            orientation = item.metadata.orientation
                        })
                    }
                }
            }
        } else if (requestCode == 97 && resultCode == Activity.RESULT_OK) {
            // Audio results carry only id, date and URI, with no size or thumbnail.
            activity?.let { activity ->
                AudioProvider.handleResult(data, activity, R.string.loading, disableOnlineOptions) { item ->
                    if (item == null) {
                        toast(R.string.please_use_another_app_as_the_source)
                    } else {
                        postMediaSelected(Media(Media.typeAsset).apply {
                            selected = true

                            assetId = item.id.toString()
                            epochDate = item.metadata.epochDate
                            mediaId = item.uri.toString()
                            fileUrl = item.uri.toString()
                        })
                    }
                }
            }
        } else if (requestCode == 9005 && isAlive) {
            if (resultCode == Activity.RESULT_OK && data?.data != null) {
                fetchSvg(data)
            } else if (resultCode == Activity.RESULT_OK && data != null) {
                logException(Exception("Failed to create SVG from intent ${data.toLog()}"))
                toast(R.string.we_could_not_process_your_request_at_this_time)
            } else if (addType == "ADD_EXTRA") {
                activity?.finish()
            }
        } else if (requestCode == 9006 && resultCode == Activity.RESULT_OK &&
            data != null && isAlive) {
            if (data.data != null) {
                fetchGif(data)
            } else {
                logException(Exception("Failed to create GIF from intent ${data.toLog()}"))
                toast(R.string.we_could_not_process_your_request_at_this_time)
            }
        } else if (data != null && data.action == "action_get_url_from_clipboard") {
            if (resultCode == Activity.RESULT_OK && isAlive) {
                // The clipboard text becomes both url and mediaId of an online URL Media.
                val media = Media(Media.typeOnlineUrl).apply {
                    url = data.dataString
                    mediaId = url
                }

                if (flow.isVideo) {
                    // Example: when youTubeVideoId finds an id such as "abc", the Media becomes a
                    // YouTube video whose assetId and mediaId are "abc" and whose thumbnail is
                    // that video's mqdefault image. A video URL that is not from YouTube stays an
                    // online URL with no thumbnail.
                    youTubeVideoId(media.url!!)?.let { youTubeId ->
                        media.type = Media.typeYouTubeVideo
                        media.assetId = youTubeId
                        media.mediaId = youTubeId
                        media.thumbUrl = "https://img.youtube.com/vi/$youTubeId/mqdefault.jpg"
                    }
                } else {
                    // For image flows the linked image also serves as its own thumbnail.
                    media.thumbUrl = media.url
                }

                postMediaSelected(media)
            }
        }
    }

    /**
     * Logs the tap, asks for the permissions the source needs, and opens the source only when the
     * permission step yields true. Otherwise opening is left to onRequestPermissionsResult, which
     * gets the same request code.
     */
    override fun onItemClick(v: View, position: Int) {
        val item = items[position]

        if (item == App.PLACEHOLDER) return // Item not loaded yet

        Analytics.track("Media source clicked", mapOf("flow" to flow.logName, "item" to item.logName))

        // The request code for every permission request is item.ordinal, which
        // onRequestPermissionsResult turns back into the App.
        val requestedPermissions =
            when (item) {
                App.CAMERA -> when {
                    // Video recording also needs video read access, plus write access when online
                    // options are off. Photo capture needs only the camera.
                    flow.isVideo && disableOnlineOptions -> checkPermissions(item.ordinal, Manifest.permission.CAMERA, StoragePermissions.Read.VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    flow.isVideo -> checkPermissions(item.ordinal, Manifest.permission.CAMERA, StoragePermissions.Read.VIDEO)
                    else -> checkPermissions(item.ordinal, Manifest.permission.CAMERA)
                }
                App.MICROPHONE -> checkPermissions(item.ordinal, Manifest.permission.RECORD_AUDIO, StoragePermissions.Read.AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                App.YOUTUBE -> when {
                    // Outside video flows YouTube needs no permission. In the last branch
                    // flow.isVideo is already true, so the branch always requests video read
                    // access.
                    !flow.isVideo -> true
                    flow.isVideo && disableOnlineOptions -> checkPermissions(item.ordinal, StoragePermissions.Read.VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    else -> checkPermissions(item.ordinal, if (flow.isVideo) StoragePermissions.Read.VIDEO else if (flow.isAudio) StoragePermissions.Read.AUDIO else StoragePermissions.Read.IMAGES)
                }
                App.GALLERY,
                App.SVG,
                App.GIF,
                App.GOOGLE_PHOTOS -> when {
                    // Video flows without online options add write access. Otherwise the read
                    // permission matches the flow's media type.
                    flow.isVideo && disableOnlineOptions -> checkPermissions(item.ordinal, StoragePermissions.Read.VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    else -> checkPermissions(item.ordinal, if (flow.isVideo) StoragePermissions.Read.VIDEO else if (flow.isAudio) StoragePermissions.Read.AUDIO else StoragePermissions.Read.IMAGES)
                }
                // Transitions skip permissions and open. The activity is finished unless this is
                // the editor video flow inside an EditorActivity that is not also a
                // ContainerActivity.
                App.TRANSITION_FADE -> {
                    val inEditorVideo = flow == MediaPickingFlow.EDITOR_VIDEO
                    if (!inEditorVideo || activity !is EditorActivity || activity is ContainerActivity)
                        activity?.finish()

                    // The type comes from the enum name: "TRANSITION_FADE" minus its prefix gives
                    // "FADE". Outside the editor video flow the event is sent with a delay of 500
                    // instead of 0, and the early return skips open.
                    Event("cmdTransitionSelected", obj = VideoPart.Type.valueOf(item.name.removePrefix("TRANSITION_")),
                        flow = flow).send(if (inEditorVideo) 0L else 500L)
                    return
                }
                else -> true
            }

        if (requestedPermissions)
            open(item)
    }

    /**
     * View type -2 is the AI header. LIBRARY_ICON and any flow whose name ends in "_LOGO",
     * ignoring case (for example EDITOR_QR_LOGO), get the logo header, and all other flows get the
     * image header.
     */
    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType == -2) {
            if (flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true))
                R.layout.item_ai_logo_header
            else
                R.layout.item_ai_image_header
        } else {
            R.layout.item_image_source
        }

    /**
     * The list order is the display order. The filter removes rows that the current arguments or
     * flow rule out.
     */
    override fun getCache(): List<App> {
        return listOf(
            App.TRANSITION_FADE,
            App.SVG,
            App.GIF,
            App.CAMERA,
            App.MICROPHONE,
            App.GALLERY,
            App.CLIPBOARD,
            App.YOUTUBE,
            App.GOOGLE_PHOTOS,
            App.GOOGLE_DRIVE,
            App.ONEDRIVE,
            App.DROPBOX
        ).filter {
            val isAvailable = when (it) {
                App.SVG -> offerSvgOption
                App.GIF -> offerSeparateGifOption
                App.CAMERA,
                App.GOOGLE_PHOTOS ->
                    !flow.isAudio && runBlocking { with(MediaSourcePickerIsAvailable1(it, this@MediaSourcePicker)) { get() } } == true && !addOwnElements
                App.MICROPHONE ->
                    flow.isAudio
                // Operator precedence gives (video and youTube not true) or online options
                // disabled. Example: a video flow with youTube left null hides the clipboard row.
                App.CLIPBOARD ->
                    !(flow.isVideo && youTube != true || disableOnlineOptions)
                App.THIS,
                App.FACEBOOK,
                App.INSTAGRAM ->
                    !flow.isVideo && !disableOnlineOptions && !addOwnElements
                App.YOUTUBE ->
                    flow.isVideo && !disableOnlineOptions
                // The fade transition row appears only in video flows that were asked to offer
                // transitions.
                App.TRANSITION_FADE ->
                    flow.isVideo && offerVideoTransitions
                else ->
                    runBlocking { with(MediaSourcePickerIsAvailable2(it, this@MediaSourcePicker)) { get() } } == true
            }

            isAvailable
        }
    }

    /**
     * The -2 view type gets the AI header holder, and every other type gets the source row holder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerScreenFragment<App>.ViewHolder =
        if (viewType == -2) AiHeaderViewHolder(v) else ViewHolder(v)

    /**
     * A row with one icon and one label. Both depend on the item and on the flow fields, so a flow
     * change needs a rebind.
     */
    private inner class ViewHolder(v: View) : ItemViewHolder(v) {
        private val ivIcon: ImageView by bind(R.id.ivIcon)
        private val tvSource: TextView by bind(R.id.tvSource)

        @SuppressLint("SetTextI18n")
        override fun bindItem(position: Int, item: App) {
            // Picks the UI-test key for this row by item and flow. Rows without a key get
            // resetTestKey, so a reused view does not keep the key of the row it showed before.
            when (item) {
                App.TRANSITION_FADE -> videoPicker.button.addFade
                App.SVG -> if (addOwnElements) elementPicker.button.svg else imagePicker.button.svg
                App.GIF -> if (flow.isVideo) videoPicker.button.gif else imagePicker.button.gif
                App.CAMERA -> if (flow.isVideo) videoPicker.button.recordAVideo else imagePicker.button.takeAPhoto
                App.MICROPHONE -> audioPicker.button.recordAudio
                App.GALLERY -> when {
                    flow.isVideo -> videoPicker.button.pickFromGallery
                    flow.isAudio -> audioPicker.button.pickFromGallery
                    addOwnElements -> elementPicker.button.pickFromGallery
                    else -> imagePicker.button.pickFromGallery
                }

                App.CLIPBOARD -> when {
                    flow.isAudio -> audioPicker.button.useLinkFromClipboard
                    addOwnElements -> elementPicker.button.useLinkFromClipboard
                    else -> imagePicker.button.useLinkFromClipboard
                }
                App.YOUTUBE -> videoPicker.button.youTube
                App.GOOGLE_PHOTOS ->
                    if (flow.isVideo) videoPicker.button.googlePhotos else imagePicker.button.googlePhotos

                App.GOOGLE_DRIVE -> when {
                    flow.isVideo -> videoPicker.button.googleDrive
                    flow.isAudio -> audioPicker.button.googleDrive
                    addOwnElements -> elementPicker.button.googleDrive
                    else -> imagePicker.button.googleDrive
                }
                App.ONEDRIVE -> when {
                    flow.isVideo -> videoPicker.button.oneDrive
                    flow.isAudio -> audioPicker.button.oneDrive
                    addOwnElements -> elementPicker.button.oneDrive
                    else -> imagePicker.button.oneDrive
                }
                App.DROPBOX -> when {
                    flow.isVideo -> videoPicker.button.dropBox
                    flow.isAudio -> audioPicker.button.dropBox
                    addOwnElements -> elementPicker.button.dropBox
                    else -> imagePicker.button.dropBox
                }
                else -> null
            }?.set(itemView) ?: itemView.resetTestKey()

            // Only the gallery row swaps its icon by flow, using a video or music library icon.
            // Every other row uses the item's own icon.
            ivIcon.setImage(
                if (item != App.GALLERY) {
                    item.icon()
                } else {
                    when {
                        flow.isVideo -> R.drawable.ic_video_library_24dp
                        flow.isAudio -> R.drawable.ic_library_music_24dp
                        else -> item.icon()
                    }
                }
            )

            // SVG and GIF rows show the raw enum name as their label, which is why the
            // hardcoded-text lint warning is suppressed.
            when (item) {
                App.THIS ->
                    tvSource.setTextResource(R.string.previously_uploaded)
                App.SVG,
                App.GIF ->
                    tvSource.text = item.name
                App.CAMERA ->
                    tvSource.setTextResource(if (flow.isVideo) R.string.record_a_video else R.string.take_a_photo)
                App.MICROPHONE ->
                    tvSource.setTextResource(R.string.record_audio)
                App.GALLERY ->
                    tvSource.setTextResource(R.string.pick_from_gallery)
                App.CLIPBOARD ->
                    tvSource.setTextResource(R.string.use_link_from_clipboard)
                App.YOUTUBE ->
                    tvSource.setTextResource(R.string.link_to_youtube_video)
                else ->
                    tvSource.text = item.displayName()
            }
        }
    }

    /**
     * Lists the five editor flows. postMediaSelected uses it to decide between finishing the
     * activity and sending the event without a delay, and the AI header uses it as the "editor"
     * analytics source.
     */
    private val inEditor: Boolean
        get() = flow == MediaPickingFlow.EDITOR_IMAGE || flow == MediaPickingFlow.EDITOR_BACKGROUND ||
                flow == MediaPickingFlow.EDITOR_QR_LOGO || flow == MediaPickingFlow.EDITOR_VIDEO ||
                flow == MediaPickingFlow.EDITOR_AUDIO

    /**
     * False for any video flow. Otherwise the && chain's last operand picks offerAiLogos() for
     * logo or icon flows and offerAiImages() for the rest.
     */
    private val offerAi: Boolean
        get() = showAi &&
                !flow.isVideo &&
                if (flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true)) {
                    offerAiLogos()
                } else {
                    offerAiImages()
                }

    /**
     * The header's Try now button chooses one of three paths each time it is clicked, based on the
     * credit state at that moment.
     */
    private inner class AiHeaderViewHolder(v: View) : HeaderViewHolder(v) {
        private val bTryNow: MaterialButton by bind(R.id.bTryNow)
        /**
         * Uses the same logo test as getItemLayoutId, so the analytics type and event flag match
         * the header layout shown.
         */
        private val logoAi = flow == MediaPickingFlow.LIBRARY_ICON || flow.name.endsWith("_LOGO", true)

        init {
            bTryNow.setOnClickListener {
                val type = if (logoAi) "logo" else "image"

                // The editor takes precedence, so an editor flow reports "editor" even when a
                // workspace for customization is set.
                val from = when {
                    inEditor -> "editor"
                    workspaceForCustomization.isEmpty().not() -> "SMB"
                    else -> "image picker"
                }

                when {
                    // Being out of credits is checked before canUseAi, so such users are sent to
                    // buy credits. The request event carries the activity's hash (0 with no
                    // activity) and the logo flag, and users who can do neither go to the upgrade
                    // flow.
                    isOutOfAiCredits() -> {
                        buyAiCredits(activity, "AI $type from $from")
                    }
                    canUseAi() -> {
                        Analytics.track("Try AI $type", mapOf("from" to from))
                        Event("cmdAiImageRequested", metaState = activity?.hashCode() ?: 0, flow = flow,
                            flag = logoAi).send()
                    }
                    else -> {
                        activity.startUpgradeFlow("AI $type from $from")
                    }
                }
            }
        }

        override fun bindPosition(position: Int) {
            // Users who can still generate, whether paid with credits left or free with free
            // credits, see the button without its icon. Surrounding exclamation marks are
            // stripped, so "¡X!" or "X！" becomes "X".
            if (if (hasPaidSubscription()) !isOutOfAiCredits() else hasFreeAiCredits()) {
                bTryNow.run {
                    icon = null
                    text = text.toString().removePrefix("¡").removeSuffix("!").removeSuffix("！")
                }
            }
        }
    }

    /**
     * Each source maps to a picker activity or child screen. The request code chosen here selects
     * the onActivityResult branch: 99 image, 98 video, 97 audio, 9005 SVG, 9006 GIF.
     */
    private fun open(item: App) {
        when (item) {
            App.CLIPBOARD ->
                activity?.let {
                    @StringRes
                    val errorText =
                        if (flow.isVideo) {
                            R.string.no_valid_video_url_in_clipboard
                        } else {
                            R.string.no_valid_image_url_in_clipboard
                        }
                    // The error text tells UrlFromClipboardActivity whether a video or an image
                    // URL was expected. The request code is the CLIPBOARD ordinal.
                    startActivityForResult(UrlFromClipboardActivity.createIntent(it, errorText), item.ordinal)
                }

            App.THIS ->
                pushScreen(Screen.PLATFORM_PHOTO_PICKER)

            App.FACEBOOK ->
                pushScreen(Screen.FACEBOOK_PHOTO_PICKER)

            App.INSTAGRAM ->
                pushScreen(Screen.INSTAGRAM_PHOTO_PICKER)

            // The YouTube picker returns its Media straight through postMediaSelected, so no
            // activity result is involved.
            App.YOUTUBE -> {
                activity?.let { activity ->
                    activity.pickYouTubeVideo(callback = this@MediaSourcePicker::postMediaSelected)
                }
            }
            // Google Drive uses the same gallery intent as the gallery row. For images,
            // addOwnElements is passed to the intent builder.
            App.GALLERY, App.GOOGLE_DRIVE ->
                if (flow.isVideo) {
                    startActivityForResult(VideoProvider.pickFromGalleryIntent(R.string.pick_from_gallery), 98)
                } else if (flow.isAudio) {
                    startActivityForResult(AudioProvider.pickFromGalleryIntent(R.string.pick_from_gallery), 97)
                } else {
                    startActivityForResult(ImageProvider.pickFromGalleryIntent(R.string.pick_from_gallery, addOwnElements), 99)
                }
            App.SVG ->
                startActivityForResult(getContentIntent("image/svg+xml"), 9005) // Pick from gallery
            App.GIF ->
                startActivityForResult(getContentIntent("image/gif"), 9006) // Pick from gallery
            // In audio flows the microphone posts an empty Media at once instead of starting a
            // recorder. Video flows record video, and image flows take a photo.
            App.CAMERA, App.MICROPHONE ->
                if (flow.isVideo) {
                    startActivityForResult(VideoProvider.recordVideoIntent(R.string.record_a_video), 98)
                } else if (flow.isAudio) {
                    postMediaSelected(Media(Media.typeEmpty))
                } else {
                    startActivityForResult(ImageProvider.takePhotoIntent(R.string.take_a_photo), 99)
                }

            else -> {
                // The remaining sources, such as Google Photos, OneDrive and Dropbox, go to the
                // flow's provider with the item's package name and come back under the flow's
                // request code.
                if (flow.isVideo) {
                    startActivityForResult(VideoProvider.pickFromAppIntent(item.packageName()), 98)
                } else if (flow.isAudio) {
                    startActivityForResult(AudioProvider.pickFromAppIntent(item.packageName()), 97)
                } else {
                    startActivityForResult(ImageProvider.pickFromAppIntent(item.packageName()), 99)
                }
            }
        }
    }

    /**
     * Child screens get the flow by name and the brand kit context by ordinal (-1 for none), under
     * the same keys onCreate reads. They are placed in childContainer with a right-hand
     * transition.
     */
    private fun pushScreen(screen: Screen) {
        replaceChildFragment(screen.create().withArgs(
            "argMediaPickingFlow" to flow.name,
            "argBrandKitContext" to (brandKitContext?.ordinal ?: -1)
        ), R.id.childContainer, Transition.RIGHT, true)
    }

    /**
     * The single exit for every pick. It finishes the activity unless an editor flow is running
     * inside an EditorActivity that is not also a ContainerActivity, then sends the event with the
     * add type, brand kit context and own-elements flag.
     */
    internal fun postMediaSelected(media: Media) {
        // Audio picked in the editor switches the pager to the audio parts page before the event
        // is sent.
        // (The audio parts page, Screen.AUDIO_PARTS, comes with AudioParts, which is not in the build yet.)
        // if (flow == MediaPickingFlow.EDITOR_AUDIO)
        //     findPager()?.selectPage(Screen.AUDIO_PARTS)

        val runFromUi = inEditor
        if (!runFromUi || activity !is EditorActivity || activity is ContainerActivity)
            activity?.finish()

        // Outside the editor the event is sent with a delay of 500 instead of 0, after finish has
        // been requested.
        Event("cmdMediaSelected", argAddType(),
            data = brandKitContext, media = media,
            flow = flow, flag = addOwnElements).send(if (runFromUi) 0L else 500L)
    }

    /**
     * Rebuilds the rows when a pro unlock is announced, since row availability and the AI header
     * can depend on account state.
     */
    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.type) {
            "cmdNotifyProUnlocked" ->
                refreshAdapter()
        }
    }

    /**
     * Maps the request code back to the App that asked and then opens it, or explains a denial,
     * using rules that differ by source and flow.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Gives -1 when CAMERA was not part of the request, and getOrNull(-1) then counts as not
        // granted.
        val cameraIndex = permissions.indexOf(Manifest.permission.CAMERA)

        // With online options off, any denial first shows this general storage message by flow, in
        // addition to the item-specific handling below.
        if (disableOnlineOptions && anyDenied(grantResults))
            toastText(getFormattedString(if (flow.isVideo)
                R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
            else if (flow.isAudio)
                R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card
            else
                R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card,
                getStringResource(R.string.app_name_full)))

        // Request codes of permission requests are App ordinals
        val item = try {
            // A request code outside the App range is logged, offered to support, and ends
            // handling. CancellationException is rethrown so cancellation is not swallowed as an
            // error.
            App.values()[requestCode]
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logException(6, t)
            activity?.contactSupport(error = t)
            null
        } ?: return

        when (item) {
            App.CAMERA -> {
                // Photo capture needs every permission granted. Video recording needs only the
                // camera, so example results [GRANTED, DENIED] with CAMERA first still open the
                // recorder.
                when {
                    anyDenied(grantResults) && !flow.isVideo ->
                        toast(R.string.please_accept_all_the_requested_permissions_to_continue)
                    anyDenied(grantResults) && flow.isVideo ->
                        if (grantResults.getOrNull(cameraIndex) != PackageManager.PERMISSION_GRANTED)
                            toast(R.string.please_accept_all_the_requested_permissions_to_continue)
                        else
                            open(item)
                    else ->
                        open(item)
                }
            }
            App.GOOGLE_PHOTOS,
            App.GIF,
            App.GALLERY -> {
                // A denial explains itself but still opens the picker, except for video flows
                // without online options. Empty results, as from a cancelled request, open
                // nothing.
                if (anyDenied(grantResults)) {
                    toastText(getFormattedString(
                        if (flow.isVideo && item != App.GIF)
                            R.string.s_needs_this_permission_for_you_to_access_videos_from_your_sd_card
                        else if (flow.isAudio)
                            R.string.s_needs_this_permission_for_you_to_access_audio_files_from_your_sd_card
                        else
                            R.string.s_needs_this_permission_for_you_to_access_images_from_your_sd_card,
                        getStringResource(R.string.app_name_full)))

                    if (!flow.isVideo || !disableOnlineOptions)
                        open(item)
                } else if (grantResults.isNotEmpty()) {
                    open(item)
                }
            }
            // Recording audio requires every requested permission.
            App.MICROPHONE -> {
                when {
                    anyDenied(grantResults) ->
                        toast(R.string.please_accept_all_the_requested_permissions_to_continue)
                    else ->
                        open(item)
                }
            }
            else -> {
                // For other sources, a video or audio denial names the source in its message and
                // stops there. Dropbox has its own image message, and with no denial the item
                // opens if any results arrived.
                if (flow.isVideo && anyDenied(grantResults)) {
                    toastText(getFormattedString(R.string.s1_needs_this_permission_for_you_to_access_videos_from_s2, getStringResource(R.string.app_name_full), item.displayName()))
                    return
                }

                if (flow.isAudio && anyDenied(grantResults)) {
                    toastText(getFormattedString(R.string.s1_needs_this_permission_for_you_to_access_audio_files_from_s2, getStringResource(R.string.app_name_full), item.displayName()))
                    return
                }

                if (item == App.DROPBOX && anyDenied(grantResults)) {
                    toastText(getFormattedString(R.string.s_needs_this_permission_for_you_to_access_images_from_dropbox, getStringResource(R.string.app_name_full)))
                    return
                }

                if (grantResults.isNotEmpty()) {
                    open(item)
                }
            }
        }
    }

    /**
     * Shows progress and copies the picked content into a temp file. The fetched file and the
     * source string then go to MediaSourcePickerFetchGif2, and with no temp file there is only an
     * error toast, shown if the fragment is still added.
     */
    private fun fetchGif(data: Intent) {
        showProgress(R.string.loading)

        val file = tempFile()
        if (file != null) {
            fetchFile(data, file, true,
                progressMessage = { R.string.loading },
                success = { fetched ->
                    MediaSourcePickerFetchGif2(this, fetched, data.dataString)
                })
        } else if (isAdded) {
            toast(R.string.we_could_not_process_your_request_at_this_time)
        }
    }

    /**
     * Like fetchGif, but fromGalleryPicker is forwarded to MediaSourcePickerFetchSvg2. It also
     * chooses the error toast: a retry from the image result asks for another source app, and a
     * direct SVG pick gets the generic error.
     */
    private fun fetchSvg(data: Intent, fromGalleryPicker: Boolean = false) {
        showProgress(R.string.loading)

        val file = tempFile()
        if (file != null) {
            fetchFile(data, file, true,
                progressMessage = { R.string.loading },
                success = { fetched ->
                    MediaSourcePickerFetchSvg2(fromGalleryPicker)(this, fetched, data.dataString)
                })
        } else if (isAdded) {
            toast(if (fromGalleryPicker)
                 R.string.please_use_another_app_as_the_source
            else
                R.string.we_could_not_process_your_request_at_this_time)
        }
    }
}
