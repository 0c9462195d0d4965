/*
 * Serializes a QR editor state into a JSON string for a create-QR request. The payload is either a
 * URL or a vCard object, followed by styling options and an optional preview flag. The map
 * function reads texts and colors from the state's url, vcard and design field maps. It does this
 * work on the background dispatcher.
 */
package com.dorderio.app.viewmodel.qrcode

import com.dorderio.app.utilities.newJsonObject
import com.dorderio.core.base.colorToHexRgb
import com.dorderio.core.util.backgroundDispatcher

import kotlinx.coroutines.withContext

import n8.e_2

import org.json.JSONObject

import tb.a_2

@e_2
class QrStateToCreateQrMapper @a_2 constructor() {
    /**
     * Every field read with !! must exist in its map, otherwise the call throws instead of
     * returning JSON.
     */
    suspend fun map(state: QrState, forPreview: Boolean = false): String = withContext(backgroundDispatcher) {
        newJsonObject().apply {
            // Any mode other than QrLink is serialized as a vCard.
            if (state.mode == QrViewMode.QrLink) {
                put("type", "url")
                put("data", state.urlFields[QrViewField.Url]!!.text)
            } else {
                put("type", "vcard")
                put("data", JSONObject().apply {
                    put("firstName", state.vcardFields[QrViewField.FirstName]!!.text)
                    put("lastName", state.vcardFields[QrViewField.LastName]!!.text)
                    put("phone", state.vcardFields[QrViewField.Phone]!!.text)
                    put("email", state.vcardFields[QrViewField.Email]!!.text)
                    put("jobTitle", state.vcardFields[QrViewField.JobTitle]!!.text)
                    put("company", state.vcardFields[QrViewField.Company]!!.text)
                    put("address", JSONObject().apply {
                        put("house", state.vcardFields[QrViewField.Address]!!.text)
                        put("type", "HOME")
                    })
                    put("website", state.vcardFields[QrViewField.WebsiteLink]!!.text)
                    // Slashes become dashes, so "aa/bb/cccc" is sent as "aa-bb-cccc".
                    put("dateOfBirth", state.vcardFields[QrViewField.Birthday]!!.text.replace("/","-"))
                })
            }

            put("options", JSONObject().apply {
                put("foreground", state.designFields[QrViewField.BarcodeColorPicker]!!.color.colorToHexRgb())
                // An absent background picker falls back to 0xFFFFFFFF, opaque white in ARGB. The
                // literal exceeds Int, so toInt() is needed.
                put("background", (state.designFields[QrViewField.BackgroundColorPicker]?.color ?: 0xFFFFFFFF.toInt()).colorToHexRgb())
                put("padding", state.designFields[QrViewField.MarginAdjuster]!!.color)

                // A logo is added only when its text is non-null and non-empty, at a fixed 20%
                // width and height.
                state.designFields[QrViewField.AddLogo]?.text
                    ?.takeIf { it.isNotEmpty() }?.let { logoUrl ->
                        put("image", JSONObject().apply {
                            put("url", logoUrl)
                            put("width", "20%")
                            put("height", "20%")
                        })
                    }
            })

            // The key is written only for previews, so other requests omit it entirely.
            if (forPreview) put("preview", true)
        }.toString()
    }
}
