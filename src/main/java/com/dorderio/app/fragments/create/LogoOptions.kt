/*
 * Shows a list of actions for one picked image, restored from JSON in the fragment arguments: use
 * it in a design, remove its background, add it to brand-kit assets, remove the watermark through
 * an upgrade, or download it. onCreate restores the media and an optional picking flow.
 * onCreateView loads sizes when none are cached and closes the fragment if that fails. onItemClick
 * runs each action in lifecycleScope, and options that may not be used are drawn with a locked
 * layout. A pro-unlock command event refreshes the list, and the download waits for a storage
 * permission whose result handler retries it.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.AppConfig
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.AppLog
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.Media
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.brandKitAssets
import com.dorderio.app.network.DownloadAndOpenFileService
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.Credentials
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.addMediaToDesign
import com.dorderio.app.utilities.canRemoveBackgrounds
import com.dorderio.app.utilities.chooseBrandKitContext
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.hasCompanyPermission
import com.dorderio.app.utilities.hasPaidSubscription
import com.dorderio.app.utilities.offerSupport
import com.dorderio.app.utilities.showDoNotShowAgainDialog
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.startUpgradeFlow
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.widget.ImageOption
import com.dorderio.core.base.dpToPx
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getStringResource
import com.dorderio.core.base.gson
import com.dorderio.core.base.readBoolean
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.fileName
import com.dorderio.core.util.logException
import com.dorderio.core.util.checkPermissions
import com.dorderio.core.util.setPaddingStart
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toast
import com.dorderio.logos.R
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.dorderio.core.fragment.OptionsDialogFragment
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class LogoOptions : OptionsDialogFragment<ImageOption>() {
    companion object {
        /**
         * View type that getItemViewType returns for options drawn locked; every other item uses
         * 0, which falls through to the base layout.
         */
        const val VIEW_TYPE_LOCKED = 1
    }

    /**
     * Read from "argMediaPickingFlow" in onCreate and left null when that argument is absent. It
     * decides the AI logo maker download lock and supplies the label tag for new assets.
     */
    private var mediaPickingFlow: MediaPickingFlow? = null

    private val designRepository: DesignRepository get() = Dorderio.designRepository

    private val sizeRepository: SizeRepository get() = Dorderio.sizeRepository

    /**
     * The image every action works on. It stays null when the "item" argument is missing or cannot
     * be parsed, and then onItemClick ignores all clicks.
     */
    private var media: Media? = null

    override val name = "Logo Options"

    /**
     * Keeps every ImageOption entry in declared order and filters to displayed ones. setTitleRes
     * is called on the DOWNLOAD enum constant itself, which is a single shared instance, before
     * filtering.
     */
    override fun loadItems(): List<ImageOption> = ImageOption.entries.asSequence().map { imageOption ->
        if (imageOption == ImageOption.DOWNLOAD) imageOption.setTitleRes(R.string.download)
        imageOption
    }.filter(ImageOption::isDisplayed).toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "item" key yields null without logging anything.
        media = arguments?.let { args ->
            val typeToken = object : TypeToken<Media>() {}
            val json = args.getString("item") ?: return@let null
            val type = typeToken.type
            try {
                gson.fromJson<Media>(json, type)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Only a Gson syntax error whose message mentions a duplicate key is retried; any
                // other failure is logged and media stays null.
                if (t is JsonSyntaxException && t.message?.contains("duplicate key") == true) {
                    // Parse into a generic JSON tree first and deserialize the item again from that
                    AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", t)
                    try {
                        // If the tree parse returns null, media stays null and nothing is logged.
                        gson.fromJson(json, object : TypeToken<JsonObject>() {})?.let {
                            gson.fromJson<Media>(it.toJson(), type)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (retryError: Throwable) {
                        logException(Exception("Extra $type cannot be deserialized from $json", retryError))
                        null
                    }
                } else {
                    logException(Exception("Extra $type cannot be deserialized from $json", t))
                    null
                }
            }
        }
        val argMediaPickingFlow = "argMediaPickingFlow"
        if (arguments?.containsKey(argMediaPickingFlow) == true) {
            // valueOf throws if the stored string is not a MediaPickingFlow name, and the !!
            // requires the key to hold a non-null string.
            mediaPickingFlow = MediaPickingFlow.valueOf(requireArguments().getString(argMediaPickingFlow)!!)
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        recyclerView.setPaddingStart(dpToPx(8))

        // A fetch starts only when the repository holds no sizes. The list is shown in a loading
        // state meanwhile (0 is View.VISIBLE), and a failed fetch shows an error and closes the
        // fragment.
        if (sizeRepository.sizes.isEmpty()) {
            lifecycleScope.launch {
                setVisibility(0)

                val result = sizeRepository.fetchSizes()

                if (result.success) {
                    setVisibility(View.GONE)
                } else {
                    showGenericError()
                    dismiss()
                }
            }
        }
    }

    override fun getItemLayoutId(viewType: Int) =
        if (viewType == VIEW_TYPE_LOCKED) {
            R.layout.item_locked_option
        } else {
            super.getItemLayoutId(viewType)
        }

    override fun getItemViewType(position: Int): Int =
        when {
            // A non-pro user in the AI_LOGO_MAKER flow sees DOWNLOAD with item_locked_option.
            // Tapping it still reaches downloadLogo, which applies the same check and shows the
            // upgrade instead.
            items[position] == ImageOption.DOWNLOAD && mediaPickingFlow == MediaPickingFlow.AI_LOGO_MAKER && !hasPaidSubscription() -> VIEW_TYPE_LOCKED
            // A locked REMOVE_BACKGROUND tap still goes to addMediaToDesign with removeBackground
            // set to true.
            items[position] == ImageOption.REMOVE_BACKGROUND && !canRemoveBackgrounds() -> VIEW_TYPE_LOCKED
            else -> 0
        }

    override fun bindView(v: View, position: Int) {
        // Copied to a local so the null check smart-casts and the launched coroutine keeps the
        // same value.
        val _media = media

        if (canClickItems && _media != null) {
            lifecycleScope.launch {
                when (items[position]) {
                    ImageOption.USE_IN_DESIGN, ImageOption.REMOVE_BACKGROUND -> {
                        val done = addMediaToDesign(
                            designRepository = designRepository,
                            sizeRepository = sizeRepository,
                            media = _media,
                            removeBackground = items[position] == ImageOption.REMOVE_BACKGROUND
                        )
                        // The fragment closes only when addMediaToDesign reports done; a false
                        // result leaves the list open.
                        if (done) dismiss()
                    }
                    ImageOption.ADD_TO_ASSETS -> {
                        // Users with a company and the "assets_manage" permission choose a
                        // context, with company assets preselected; everyone else adds straight to
                        // their own assets. The chooser callback runs outside the outer coroutine,
                        // so it launches its own.
                        if (isInCompanyFlow && hasCompanyPermission("assets_manage")) {
                            activity?.chooseBrandKitContext(preselected = BrandKitContext.COMPANY_ASSETS) {
                                lifecycleScope.launch {
                                    addToAssets(it, _media)
                                }
                            }
                        } else {
                            addToAssets(BrandKitContext.USER_ASSETS, _media)
                        }
                    }
                    ImageOption.REMOVE_WATERMARK -> {
                        activity.startUpgradeFlow("Remove AI watermark")
                    }
                    ImageOption.DOWNLOAD -> {
                        downloadLogo(_media)
                    }
                }
            }
        }
    }

    /**
     * Creates a logo library asset from the media on the server and puts it at the front of the
     * local brand-kit cache. The steps run in order: make sure the cache is loaded, compute the
     * order, POST, re-send the labels if the server dropped them, then report.
     */
    private suspend fun addToAssets(context: BrandKitContext, media: Media? = this.media) {
        val asset = BrandKitImage(BrandKitAssetType.LOGO)
        setVisibility(0)
        val url = media?.url ?: return setVisibility(View.GONE)
        asset.url = url
        asset.name = media.assetName.orEmpty()
        mediaPickingFlow?.let { asset.labels = JSONArray().put(it.name.lowercase()) }
        Analytics.track("Add library ${asset.type}")

        // When the cache has no entry under key 0L, logo assets for this context are fetched
        // first; on failure it toasts, hides the loading state and stops.
        if (!brandKitAssets(context).containsKey(0L)) {
            val result = Dorderio.repository.fetchBrandKitAssets(context, BrandKitAssetType.LOGO, activity)
            if (result is NetworkResult.Error) {
                toast(result.message)
                setVisibility(View.GONE)
                return
            }
        }

        if (brandKitAssets(context).containsKey(0L)) {
            // The new order is one more than the first cached asset's order; for example, a first
            // order of 7 gives 8, and an empty list gives 1. If the key is still absent after the
            // fetch, isFirst is set instead.
            asset.order = (brandKitAssets(context)[0L]?.firstOrNull()?.order ?: 0) + 1
        } else {
            asset.orderPending = true
        }

        val endpoint = BrandKitAssetType.LOGO.endpoint(context.isCompany)

        val repository = Dorderio.repository
        val postBody = asset.toJson().toJsonRequestBody()
        val postBaseUrl = AppConfig.apiUrl
        var response = repository.api.request<JSONObject>(
            endpoint, postBody, Credentials.token(), MethodType.POST, postBaseUrl
        )
        // element is null when the POST returned no result, and that case ends in the error
        // branches below.
        var element = response.result?.let { BrandKitImage(it) }

        val created = element
        // The PUT runs only when labels were sent, meaning a flow was set, and the created asset
        // came back with none. Example: the server returns labels of length 0, so tags.labels is
        // added to the returned JSON and PUT to endpoint/id. The PUT result then replaces both
        // response and element; a failed PUT keeps the asset the POST created.
        if (asset.labels != null && (created?.labels?.length() ?: 0) == 0 && created != null) {
            // The labels were not stored on creation, so send them again with an update
            response.result!!.put("tags", JSONObject().put("labels", asset.labels))
            val putEndpoint = "$endpoint/${created.id}"
            val putBody = response.result!!.toJsonRequestBody()
            val putBaseUrl = AppConfig.apiUrl
            response = repository.api.request<JSONObject>(
                putEndpoint, putBody, Credentials.token(), MethodType.PUT, putBaseUrl
            )
            element = response.result?.let { BrandKitImage(it) } ?: created
        }

        // Built from the last response, so when a PUT ran the tag carries its status.
        val errorTag = "add_logo_to_assets_${response.status}"
        setVisibility(View.GONE)

        val added = element
        if (added != null) {
            added.isNew = true
            // The asset is inserted at index 0 only when a cached list exists under 0L.
            brandKitAssets(context)[0L]?.add(0, added)
            val assetsName = getStringResource(if (context.isCompany) R.string.workspace_assets else R.string.my_assets)
            // Once the user has opted out, a toast replaces the dialog. The dialog's negative
            // button sends "cmdTryAiLogo" with flag set to true.
            if (userPrefs.readBoolean("prefsKeyDoNotShowLogoLicenseAdded")) {
                toast(getFormattedString(R.string.added_to_s, assetsName))
            } else {
                showDoNotShowAgainDialog(
                    "prefsKeyDoNotShowLogoLicenseAdded",
                    getFormattedString(R.string.added_to_s, assetsName),
                    getFormattedString(
                        R.string.find_this_logo_in_the_editor_by_tapping_on_elements_s1_and_then_s2,
                        assetsName, getStringResource(R.string.see_all)
                    )
                ) {
                    negativeButton(R.string.go_to_my_logos) {
                        CommandEvent("cmdTryAiLogo", flag = true).send()
                    }
                    positiveButton(android.R.string.ok) { }
                }
            }
            // The fragment closes only on success; failures keep it open and show either a
            // connection message or a support offer.
            dismiss()
        } else if (response.networkError) {
            activity?.offerSupport(errorTag, messageRes = R.string.please_check_your_connection)
        } else {
            activity?.offerSupport(errorTag, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
        }
    }

    /**
     * The default argument lets the permission-result retry call this with no arguments and reuse
     * the media field.
     */
    private fun downloadLogo(media: Media? = this.media) {
        val url = media?.url

        // The pro check comes before the permission request, so a locked user is never asked for
        // storage access.
        if (mediaPickingFlow == MediaPickingFlow.AI_LOGO_MAKER && !hasPaidSubscription()) {
            activity.startUpgradeFlow("Download AI logo")
            dismiss()
        } else if (url != null && checkPermissions(5002, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            activity?.let { act ->
                Analytics.track("Download logo")

                // The file name comes from assetName through fileName, and null is passed when the
                // media or its name is missing.
                DownloadAndOpenFileService.createIntent(act, url, media?.assetName?.fileName).let { intent ->
                    act.startService(intent)

                    val prefsKeyDoNotShow = "prefsKeyDoNotShowLogoDownloadHelp"

                    // The fragment closes at once if the help dialog was opted out of; otherwise
                    // it closes when the dialog is dismissed, or immediately if
                    // showDoNotShowAgainDialog returns null.
                    if (userPrefs.readBoolean(prefsKeyDoNotShow))
                        dismiss()
                    else
                        act.showDoNotShowAgainDialog(prefsKeyDoNotShow, R.string.check_your_notifications_for_requested_download, R.string.pull_screen_down_from_the_top_to_see_the_progress) { _ ->
                            positiveButton { }
                        }?.setOnDismissListener {
                            dismiss()
                        } ?: dismiss()
                }
            }
        }
    }

    /**
     * On pro unlock, DOWNLOAD is refreshed so getItemViewType checks isProUser again and drops the
     * lock, and the watermark option is removed.
     */
    fun onEventMainThread(event: CommandEvent) {
        if (event.command == "cmdNotifyProUnlocked") {
            updateItem(ImageOption.DOWNLOAD)
            remove(ImageOption.REMOVE_WATERMARK)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                // Any denial shows the message. An empty grant array does nothing.
                if (anyDenied(grantResults))
                    toast(getFormattedString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppInfo.appName()))
                else if (grantResults.isNotEmpty()) {
                    // Retry the download once the permission was granted
                    lifecycleScope.launch {
                        // The retry runs 500 ms later and calls downloadLogo with the media field,
                        // which checks pro status and the permission again.
                        delay(500L)
                        downloadLogo()
                    }
                }
            }
        }
    }
}
