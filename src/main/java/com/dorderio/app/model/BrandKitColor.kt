package com.dorderio.app.model

import org.json.JSONObject

/**
 * A colour of a brand kit palette, as the API gives it in the palette's "colors".
 */
class BrandKitColor(val json: JSONObject) {
    /**
     * The id of the palette the colour belongs to.
     */
    var paletteId: Long = 0
}
