/*
 * Fetches the design size presets and the units they can be given in from the API's "sizes" call,
 * and keeps them. fetchSizes parses the answer's "groups" array into Group objects, each holding
 * its Preset list, and its "units" array into SizeUnit. sizes flattens every group's presets into
 * one list. Both lists stay empty until a fetch succeeds.
 */
package com.dorderio.app.model

import com.dorderio.app.network.Api
import com.dorderio.app.network.ApiResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * The design sizes the API offers, by group, and the units they can be given in; empty until fetched.
 */
class SizeRepository(private val api: Api) {
    class Dimensions(val width: Double, val height: Double)

    class Preset(json: JSONObject) {
        val id: String = json.getString("id")
        /**
         * The format the size belongs to; null for a size of its own.
         */
        val formatId: String? = json.optString("format_id").ifEmpty { null }
        val title: String = json.optString("title")
        /**
         * Width and height must be present and numeric; getDouble throws otherwise, so one bad
         * preset makes its whole group, and the fetch, fail to parse.
         */
        val dimensions = Dimensions(json.getDouble("width"), json.getDouble("height"))
        /**
         * The unit falls back to "px" only when the key is absent.
         */
        val unit: String = json.optString("unit", "px")
    }

    class Group(json: JSONObject) {
        val id: String = json.getString("id")
        val title: String = json.optString("title")
        val sizes: List<Preset> = json.getJSONArray("sizes").objects().map(::Preset)
    }

    class SizeUnit(json: JSONObject) {
        val id: String = json.getString("id")
        val title: String = json.optString("title")
    }

    var groups: List<Group> = emptyList()
        private set
    var units: List<SizeUnit> = emptyList()
        private set
    /**
     * This list is built again on each read, in group order and then preset order; groups of 3 and
     * 2 presets give 5 sizes.
     */
    val sizes: List<Preset> get() = groups.flatMap { it.sizes }

    suspend fun fetchSizes(): ApiResponse<JSONObject> {
        val response = api.request<JSONObject>("sizes", null, null)
        // Only a successful response replaces the lists; a refused or unreachable call is returned
        // as it is, and the lists from before are kept.
        response.result?.let {
            groups = it.getJSONArray("groups").objects().map(::Group)
            units = it.getJSONArray("units").objects().map(::SizeUnit)
        }
        return response
    }
}

/**
 * Throws when any element of the array is not an object.
 */
private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
