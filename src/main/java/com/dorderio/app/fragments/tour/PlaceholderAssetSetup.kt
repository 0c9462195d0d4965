package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.colorsFor
import com.dorderio.app.model.contentsFor
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.toJsonRequestBody
import com.dorderio.app.utilities.showGenericError
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.updateVisibility
import com.dorderio.logos.R
import org.json.JSONObject

/**
 * The brand kit's placeholders of one kind (argBrandKitContext, an ordinal; the kit's placeholders
 * by default): a row per key, each a group of a label, the value and a circle. A tap on a row opens
 * the picker of its value; a picked value is linked to the key through the kit's content.
 * enabledKeys limits the rows shown, null shows them all.
 */
abstract class PlaceholderAssetSetup<T : BrandKitAsset>(private val enabledKeys: List<String>?, private vararg val keys: Pair<String, Int>) : DialogScreenFragment() {
    open val screen: DialogScreen? get() = null

    override fun getName(): String = screen?.name ?: javaClass.simpleName

    override fun getLayoutId(): Int = R.layout.dialog_setup_placeholders_colors

    val brandKitContext: BrandKitContext
        get() = arguments?.getInt("argBrandKitContext", -1)?.let { BrandKitContext.entries.getOrNull(it) } ?: BrandKitContext.defaultPlaceholderContext()

    val repository get() = Dorderio.repository

    /**
     * The key of the row whose picker is open.
     */
    var placeholderKey: String = ""
        private set

    abstract fun T.getColorValue(): String

    abstract fun ViewGroup.openColorPicker(key: String, asset: T?)

    abstract fun ViewGroup.bindViews(key: String, asset: T?)

    fun progressView(): View? = view?.findViewById(R.id.progressMain)

    fun showError() = showGenericError()

    @Suppress("UNCHECKED_CAST")
    private fun assetOf(key: String): T? =
        brandKitContext.findContent(key)?.let { content -> colorsFor(brandKitContext)?.find { it.id == content.assetId } } as T?

    override fun onCreateView(savedInstanceState: android.os.Bundle?) {
        keys.filter { enabledKeys == null || it.first in enabledKeys }.forEach { (key, id) ->
            val group = requireView().findViewById<ViewGroup>(id)
            group.visibility = View.VISIBLE
            group.bindViews(key, assetOf(key))
            group.setOnClickListener {
                placeholderKey = key
                group.openColorPicker(key, assetOf(key))
            }
        }
    }

    /**
     * Adds the asset to the kit, then links the key to it.
     */
    fun saveAsset(asset: T, key: String) {
        progressView()?.updateVisibility(View.VISIBLE)
        FirestarterK(url = BrandKitAssetType.COLOR.endpoint(brandKitContext.isCompany), body = asset.json().toJsonRequestBody()) { response ->
            val saved = response.result?.takeIf { response.success }?.let(::BrandKitAsset)
            if (saved == null) {
                progressView()?.updateVisibility(View.GONE)
                showError()
            } else {
                colorsFor(brandKitContext)?.add(0, saved)
                @Suppress("UNCHECKED_CAST")
                applyAsset(saved as T, key)
            }
        }
    }

    /**
     * Links the key to the asset, unless its content already does, and shows the asset in the key's
     * row.
     */
    fun applyAsset(asset: T, key: String) {
        val context = brandKitContext
        val content = context.findContent(key)
        if (content?.assetId == asset.id) return showAsset(key, asset)
        val linked = (content?.clone() ?: BrandKitAsset(JSONObject().put("type", BrandKitAssetType.CONTENT.name))).also {
            it.key = key
            it.assetId = asset.id
        }
        val endpoint = BrandKitAssetType.CONTENT.endpoint(context.isCompany)
        progressView()?.updateVisibility(View.VISIBLE)
        FirestarterK(
            url = if (content == null) endpoint else "$endpoint/${content.id}",
            body = linked.json().toJsonRequestBody(),
            method = if (content == null) MethodType.POST else MethodType.PATCH
        ) { response ->
            val result = response.result?.takeIf { response.success }
            if (result == null) {
                progressView()?.updateVisibility(View.GONE)
                showError()
            } else {
                if (content == null) contentsFor(context)?.add(BrandKitAsset(result)) else content.assetId = asset.id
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
