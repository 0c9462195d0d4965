/*
 * Fills an editor element from a response whose "content" field holds base64 SVG. On a successful
 * decode, the SVG is stored and url is cleared; otherwise url falls back to thumbUrl. The size is
 * replaced only when the body has both width and height.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Size
import com.dorderio.app.network.ApiResponse
import android.util.Base64
import com.dorderio.core.util.Logs
import com.dorderio.core.util.optStringOrNull
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Loads an element's SVG content, falling back to its thumbnail URL.
 */
class SvgElementLoader(private val item: EditableMedia, private val response: ApiResponse<JSONObject>) {

    fun run() {
        val svg = try {
            response.body.optStringOrNull("content")?.let {
                String(Base64.decode(it, Base64.DEFAULT), Charsets.UTF_8)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A decode failure is logged and handled like absent content.
            Logs.log(6, e)
            null
        }

        item.url = if (svg != null) {
            (item as EditorElement).svgString = svg
            null
        } else item.thumbUrl

        // Both keys are checked first, so the 200 defaults apply only to values that are not
        // numbers.
        if (response.body.has("width") && response.body.has("height")) {
            (item as EditorElement).size = Size(
                response.body.optInt("width", 200),
                response.body.optInt("height", 200)
            )
        }
    }
}
