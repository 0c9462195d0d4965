/*
 * Turns a marketplace listing response into sticker elements for an online picker and keeps the
 * per-key cache and pagination state in step. invoke reads the body as a JSON array, advances
 * paginationData, and builds one EditorElement per item, skipping items whose model appears in the
 * picker's search options. The page is then stored in Cache.elements under dataKey, replacing the
 * entry on refresh and appending otherwise. The callback gets the new page, or null for a failed
 * response, but only while dataKey is still the picker's current key.
 */
package com.dorderio.app.fragments.editor

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.PaginationData
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.utilities.withImageVariant
import com.dorderio.core.util.Logs
import com.dorderio.core.util.invokeAsync
import com.dorderio.core.util.optStringOrNull
import java.util.ArrayList
import java.util.concurrent.CancellationException
import org.json.JSONArray

class FetchFromMarketplaceResponseHandler(
    private val endpoint: String,
    private val refresh: Boolean,
    private val paginationData: PaginationData,
    private val picker: OnlineElementPicker,
    private val dataKey: String,
    private val callback: (elements: List<EditableMedia>?) -> Unit
) {
    suspend operator fun invoke(response: ApiResponse<*>) {
        // Successful, 404 and 412 responses without an array count as an empty page
        val data = response.body as? JSONArray
            ?: if (response.statusCode < 300 || response.statusCode == 404 || response.statusCode == 412) JSONArray() else null

        // A 412 still yields an empty page, but it is logged as an unexpected result.
        if (response.statusCode == 412) {
            Logs.log(6, Exception("Unexpected result for $endpoint: ${response.body}"))
        }

        // data is null only for a status of 300 or more, other than 404 or 412, whose body is not
        // an array; that path skips all pagination changes.
        data?.run {
            if (refresh)
                // A refresh resets the page so that the increment below leaves it at 1, and each
                // later fetch adds one. hasMore turns false at the first empty page.
                paginationData.page = 0

            paginationData.page++
            paginationData.hasMore = length() > 0

            val newElements = mutableListOf<EditableMedia>()

            (0 until length()).forEach { i ->
                try {
                    val item = getJSONObject(i)
                    val contentDataItem = item.getJSONObject("data")
                    // The rendition map is taken out before item is kept as purchaseData.
                    item.remove("data")
                    val mp = item.optJSONObject("marketplace")
                    val oneOffSku = mp?.optStringOrNull("one_off")
                    item.remove("data")
                    // A one-off SKU, when present, replaces the item id as the element id.
                    val e = EditorElement(oneOffSku ?: item.getString("id"), ElementType.sticker).apply {
                        provider = item.getString("provider")
                        // With no explicit model, a SKU containing "_essential_" is treated as
                        // "business".
                        model = item.optStringOrNull("model") ?: if (oneOffSku?.contains("_essential_") == true) "business" else null
                        collection = item.optStringOrNull("collection")

                        if (model != null) {
                            val so = picker.searchOptions()
                            if (so?.models?.contains(model) == true)
                                // This leaves the lambda for this item, so an item whose model is
                                // in the search options is never added.
                                return@forEach
                        }

                        // A collection listed in the search options turns any model other than
                        // free, oneoff or subscription into "subscription".
                        if (collection != null && model !in listOf("free", "oneoff", "subscription")) {
                            val so = picker.searchOptions()
                            if (so?.collections?.contains(collection) == true)
                                model = "subscription"
                        }

                        description = item.optStringOrNull("description")

                        versions = ArrayList()
                        contentType = item.getString("type")
                        priceCode = item.optJSONObject("marketplace")?.optStringOrNull("price_code")

                        val keysItr = contentDataItem.keys()
                        while (keysItr.hasNext()) {
                            val key = keysItr.next()
                            // Entries of "data" that are not objects are skipped.
                            val area = contentDataItem.optJSONObject(key) ?: continue
                            versions!!.add(
                                EditableMedia.ElementVersion(
                                    key,
                                    area.getString("url"),
                                    area.getDouble("width").toFloat(),
                                    area.getDouble("height").toFloat()
                                )
                            )
                        }

                        // Ascending area order makes the last version the largest. For example,
                        // with 100x100 and 800x600, the url below comes from 800x600.
                        versions!!.sortBy { it.width * it.height }

                        // A null result throws here, and the catch below logs the item and drops
                        // it.
                        val thumbVersion = getBestThumbVersion(picker.thumbSize)!!

                        size =
                            if (thumbVersion.width > 0 && thumbVersion.height > 0)
                                // Otherwise the smallest version with positive dimensions is used;
                                // if there is none, first throws and the item is dropped.
                                thumbVersion.size
                            else versions!!.first { it.width > 0 && it.height > 0 }.size
                        thumbUrl = thumbVersion.url

                        val urlVal = versions!!.last().url
                        // URLs on this host go through withImageVariant with "/original/".
                        url = if (urlVal.contains("stock-media.example/", ignoreCase = true)) {
                            urlVal.withImageVariant("/original/")
                        } else urlVal

                        // The elvis operators bind tighter than ||, so either an is_eps flag or a
                        // ".svg" url marks the element as vector.
                        isVector = item.optJSONObject("provider_data")?.optBoolean("is_eps") ?: false || url?.endsWith(".svg", ignoreCase = true) ?: false
                        cleanIcon = isVector
                        purchaseData = item
                    }

                    // On a page append, elements already in the picker are skipped, and equal
                    // elements within one page are added once.
                    if (refresh || e !in picker.elements) {
                        if (e !in newElements) {
                            newElements += e
                        }
                    }
                } catch (t: Throwable) {
                    // Cancellation is rethrown so that the coroutine still stops, while any other
                    // per-item error only drops that item.
                    if (t is CancellationException) throw t
                    Logs.log(6, t)
                }
            }

            if (refresh) {
                picker.markRefreshed(dataKey)
                // The stored list is a copy, so later appends do not change the list passed to the
                // callback.
                Cache.elements[dataKey] = newElements.toMutableList()
            } else (Cache.elements[dataKey] ?: run {
                Logs.log(6, Exception("Broken pagination for key $dataKey, now is ${picker.currentDataKey}")); null
            })?.addAll(newElements)

            // Responses for a key the picker has moved away from update the cache but never reach
            // the callback.
            if (dataKey == picker.currentDataKey) {
                callback.invokeAsync(scope = picker.lifecycleScope) { newElements }
            }
        } ?: run {
            // Failure is reported synchronously with null, and the pagination state is left
            // unchanged.
            if (dataKey == picker.currentDataKey) {
                callback(null)
            }
        }
    }
}
