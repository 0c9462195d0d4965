/*
 * Shows photos of one listing result as a single-select media list, with the selected result drawn
 * as an extra row of view type -2. onCreate reads the result and its image list from JSON
 * arguments. If Gson rejects a string for duplicate keys, fromJsonExtra parses it again through a
 * JsonElement tree. getMediaList turns each image into an online-URL Media. When the images are
 * null, the base picker's list is used instead.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.AppLog
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.MediaPicker
import com.dorderio.app.model.Media
import com.dorderio.app.model.MlsResult
import com.dorderio.core.base.gson
import com.dorderio.core.base.recycler.PositionedHolder
import com.dorderio.core.base.themeColor
import com.dorderio.core.util.Logs
import com.dorderio.core.util.toJson
import com.dorderio.logos.R
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

class MlsPhotoPicker : MediaPicker() {

    class ItemTypeToken : TypeToken<MlsResult?>()

    class MlsImagesTypeToken : TypeToken<List<MlsResult.MlsImage>?>()

    override val screen = Screen.MLS_PHOTO_PICKER

    /**
     * One photo may be picked only when a result was parsed; with none, the limit is 0.
     */
    override val selectionLimit: Int
        get() = if (item == null) 0 else 1

    override val layoutResId = R.layout.fragment_static_list
    override fun allowsMultiSelect() = false

    /**
     * A null image list does not count as empty; only a parsed, empty list lets the empty state
     * show.
     */
    override fun isEmptyStateVisible() = super.isEmptyStateVisible() && images?.isEmpty() == true

    private var item: MlsResult? = null
    private var images: List<MlsResult.MlsImage>? = null

    /**
     * Each image becomes a Media of typeOnlineUrl carrying both its thumbnail and full URL.
     */
    override fun getMediaList(): List<Media> = images?.map { mlsImage ->
        Media(Media.typeOnlineUrl).apply {
            thumbUrl = mlsImage.thumbUrl
            url = mlsImage.url
        }
    } ?: super.getMediaList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument or a failed parse leaves item null.
        item = arguments?.getString("item")?.let {
            fromJsonExtra(it, ItemTypeToken().type, object : TypeToken<JsonElement>() {})
        } as MlsResult?
        images = arguments?.getString("argMlsImages")?.let {
            fromJsonExtra(it, MlsImagesTypeToken().type, object : TypeToken<JsonElement>() {})
        } as List<MlsResult.MlsImage>? ?: item.let { if (it != null) it.images else images }
    }

    /** Parses [json] as [type], retrying once without duplicate keys if Gson rejects them. Failures are logged and give null. */
    private fun fromJsonExtra(json: String, type: Type, withoutDuplicatesTypeToken: TypeToken<JsonElement>): Any? =
        try {
            // Parsing straight to the target type is tried first; most strings need nothing more.
            gson.fromJson<Any?>(json, type)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not logged and turned into a null result like a
            // parse error.
            throw e
        } catch (e: Throwable) {
            // Only a JsonSyntaxException whose message mentions a duplicate key is retried; any
            // other failure is logged and gives null.
            if (e is JsonSyntaxException && e.message?.contains("duplicate key") == true) {
                AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", e)
                try {
                    // The string is parsed as a generic JsonElement tree, written back to JSON and
                    // parsed again as the target type; a null tree gives null.
                    gson.fromJson(json, withoutDuplicatesTypeToken)?.let { gson.fromJson<Any?>(it.toJson(), type) }
                } catch (e1: CancellationException) {
                    throw e1
                } catch (e1: Throwable) {
                    Logs.log(6, Exception("Extra $type cannot be deserialized from $json", e1))
                    null
                }
            } else {
                Logs.log(6, Exception("Extra $type cannot be deserialized from $json", e))
                null
            }
        }

    override fun fetchItems(refresh: Boolean) {
        super.fetchItems(refresh)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        view?.setBackgroundColor(themeColor(android.R.attr.colorBackground))
    }

    // View type -2 is the selected MLS result shown above the photos
    override fun getItemLayout(viewType: Int): Int =
        if (viewType == -2) R.layout.item_mls_result_selected else super.getItemLayout(viewType)

    override fun createViewHolder(v: View, viewType: Int): PositionedHolder<Media> =
        if (viewType == -2) MlsResultViewHolder(this, v, item!!) else super.createViewHolder(v, viewType)
}
