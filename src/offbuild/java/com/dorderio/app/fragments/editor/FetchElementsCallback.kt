/*
 * Passes the response data to the callback only if the given category still equals the picker's
 * current category; otherwise nothing is called.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.network.ApiResponse
import org.json.JSONObject

private fun ElementPicker.onElementsFetched(
    category: String,
    response: ApiResponse<JSONObject>,
    callback: (JSONObject?) -> Unit
) {
    if (category == this.category)
        callback(response.data)
}
