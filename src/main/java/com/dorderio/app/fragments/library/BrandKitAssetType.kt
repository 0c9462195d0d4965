package com.dorderio.app.fragments.library

import com.dorderio.app.utilities.userCompany

/**
 * The kinds of brand kit assets, as the API names them in an item's "type".
 */
enum class BrandKitAssetType {
    TEXT, IMAGE, LOGO, VIDEO, ICON, PALETTE, COLOR, FONT, FOLDER, CONTENT;

    /**
     * The API path of the assets of this kind in the user's kit, or in the active company's.
     */
    fun endpoint(isCompany: Boolean): String {
        val path = "brand-kit/${name.lowercase()}s"
        return if (isCompany) "companies/${userCompany()?.data?.optLong("id")}/$path" else path
    }
}
