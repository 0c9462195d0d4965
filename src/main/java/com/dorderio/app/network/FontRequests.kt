package com.dorderio.app.network

import android.app.Activity
import com.dorderio.app.Credentials
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.GoogleFont
import com.dorderio.app.model.cacheBrandKitFonts
import com.dorderio.app.model.cachedBrandKitFonts
import com.dorderio.app.network.model.NetworkResult
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.mapObjectsTo
import org.json.JSONArray

/**
 * Loads the Google fonts into Fonts.googleFonts, unless they are loaded; false when they cannot be had.
 */
suspend fun Repository.fetchGoogleFonts(): Boolean {
    if (Fonts.googleFonts.isNotEmpty()) return true
    val response = api.request<JSONArray>("fonts/google", null, null)
    val fonts = response.result ?: return false
    Fonts.googleFonts = fonts.mapObjectsTo(mutableListOf()) { GoogleFont(it) }
    return true
}

/**
 * Loads the kit's fonts into the cache, unless they are cached and no refresh is asked for; the error
 * carries the server's message, empty when it gave none.
 */
suspend fun Repository.fetchBrandKitFonts(context: BrandKitContext, refresh: Boolean): NetworkResult<Unit, String> {
    if (!refresh && cachedBrandKitFonts(context) != null) return NetworkResult.Success(Unit)
    val response = api.request<JSONArray>(BrandKitAssetType.FONT.endpoint(context.isCompany), null, Credentials.token())
    val items = response.result ?: return NetworkResult.Error(response.status, response.message.orEmpty())
    cacheBrandKitFonts(context, items.mapObjectsTo(mutableListOf()) { BrandKitFont(it) })
    return NetworkResult.Success(Unit)
}

/**
 * The font picker's load: the kit's fonts, with the stock (Google) fonts too when they are shown.
 * Gives whether all loaded, and whether the kit's fonts (and the stock ones it shows) were cached
 * already, so the list is current.
 */
suspend fun Repository.fetchBrandKitFonts(
    context: BrandKitContext, activity: Activity?, refresh: Boolean, personalOnly: Boolean, withStock: Boolean
): Pair<Boolean, Boolean> {
    val cached = !refresh && cachedBrandKitFonts(context) != null && (!withStock || Fonts.googleFonts.isNotEmpty())
    val stock = !withStock || fetchGoogleFonts()
    return (stock && fetchBrandKitFonts(context, refresh) is NetworkResult.Success) to cached
}
