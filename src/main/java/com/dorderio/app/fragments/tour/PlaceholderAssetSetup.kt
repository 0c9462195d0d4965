package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.colorsFor
import com.dorderio.app.model.contentsFor
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import de.greenrobot.event.EventBus
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The brand kit's placeholders of one kind, colours or fonts (argBrandKitContext, an ordinal; the
 * kit's placeholders by default): a row per key, each a group of a label and the value. A tap on a
 * row opens the picker of its value; a picked value is linked to the key through the kit's content.
 * enabledKeys limits the rows shown, null shows them all. A subclass that takes commands
 * (onEventMainThread) gets them while it exists, as its pickers run in activities of their own.
 */
abstract class PlaceholderAssetSetup<T : Any>(private val enabledKeys: List<String>?, private vararg val keys: Pair<String, Int>) : DialogScreenFragment() {
    open val screen: DialogScreen? get() = null

    override fun getName(): String = screen?.name ?: javaClass.simpleName

    override fun getLayoutId(): Int = R.layout.dialog_setup_placeholders_colors

    val brandKitContext: BrandKitContext
        get() = arguments?.getInt("argBrandKitContext", -1)?.let { BrandKitContext.entries.getOrNull(it) } ?: BrandKitContext.defaultPlaceholderContext()

    val repository get() = Dorderio.repository

    /**
     * The key of the row whose picker is open.
     */
    var currentKey: String = ""
        private set

    /**
     * The kit's assets of the kind, null until they are fetched.
     */
    abstract fun cachedAssets(): List<T>?

    /**
     * The id of the asset in the kit, which a placeholder's content links to.
     */
    abstract fun idOf(asset: T): Long

    abstract fun T.getValueText(): String

    abstract fun ViewGroup.openPicker(key: String, asset: T?)

    abstract fun ViewGroup.bindViews(key: String, asset: T?)

    fun progressView(): View? = view?.findViewById(R.id.progressMain)

    /**
     * The progress of a file upload, shown while an added asset is uploaded.
     */
    fun uploadContainer(): View? = view?.findViewById(R.id.flProgress)

    fun uploadProgressBar(): ProgressBar? = view?.findViewById(R.id.progressBarUpload)

    fun showError() = showGenericError()

    private fun assetOf(key: String): T? =
        brandKitContext.findContent(key)?.let { content -> cachedAssets()?.find { idOf(it) == content.assetId } }

    private val takesEvents: Boolean get() = javaClass.methods.any { it.name == "onEventMainThread" }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        if (takesEvents) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        if (takesEvents) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onCreateView(savedInstanceState: android.os.Bundle?) {
        keys.filter { enabledKeys == null || it.first in enabledKeys }.forEach { (key, id) ->
            val group = requireView().findViewById<ViewGroup>(id)
            group.visibility = View.VISIBLE
            group.bindViews(key, assetOf(key))
            group.setOnClickListener {
                currentKey = key
                group.openPicker(key, assetOf(key))
            }
        }
    }

    /**
     * Adds the colour to the kit, then links the key to it.
     */
    fun saveAsset(asset: BrandKitAsset, key: String) {
        progressView()?.updateVisibility(View.VISIBLE)
        FirestarterK(url = BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany), body = asset.json().toJsonRequestBody()) { response ->
            val saved = response.result?.let(::BrandKitAsset)
            if (saved == null) {
                progressView()?.updateVisibility(View.GONE)
                showError()
            } else {
                colorsFor(brandKitContext)?.add(0, saved)
                @Suppress("UNCHECKED_CAST")
                selectValue(saved as T, key)
            }
        }
    }

    /**
     * Links the key to the asset, unless its content already does, and shows the asset in the key's
     * row. The kit's contents are fetched first when they are not cached, so that the key's own is
     * changed.
     */
    fun selectValue(asset: T, key: String) {
        val context = brandKitContext
        if (contentsFor(context) == null) {
            progressView()?.updateVisibility(View.VISIBLE)
            lifecycleScope.launch {
                if (repository.fetchBrandKitAssets(context, BrandKitAssetType.CONTENT, activity) is NetworkResult.Success) selectValue(asset, key)
                else {
                    progressView()?.updateVisibility(View.GONE)
                    showError()
                }
            }
            return
        }
        val content = context.findContent(key)
        if (content?.assetId == idOf(asset)) return showAsset(key, asset)
        val linked = (content?.clone() ?: BrandKitAsset(JSONObject().put("type", BrandKitAssetType.CONTENT.name))).also {
            it.key = key
            it.assetId = idOf(asset)
        }
        val endpoint = BrandKitAssetType.CONTENT.endpoint(context.isCompany)
        progressView()?.updateVisibility(View.VISIBLE)
        FirestarterK(
            url = if (content == null) endpoint else "$endpoint/${content.id}",
            body = linked.json().toJsonRequestBody(),
            method = if (content == null) MethodType.POST else MethodType.PATCH
        ) { response ->
            val result = response.result
            if (result == null) {
                progressView()?.updateVisibility(View.GONE)
                showError()
            } else {
                if (content == null) contentsFor(context)?.add(BrandKitAsset(result)) else content.assetId = idOf(asset)
                showAsset(key, asset)
            }
        }
    }

    private fun showAsset(key: String, asset: T) {
        progressView()?.updateVisibility(View.GONE)
        val id = keys.firstOrNull { it.first == key }?.second ?: return
        view?.findViewById<ViewGroup>(id)?.bindViews(key, asset)
    }
}
