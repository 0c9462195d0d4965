package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Asset
import com.dorderio.app.model.Event
import com.dorderio.core.util.backgroundDispatcher
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/*
 * Stock media licences: the stock provider the config names ("stock": provider, million_images,
 * business_million_images), the kit licensed media go to, handing licensed media to the design and
 * checking that a licensed file is there.
 */

private val stock get() = Dorderio.config?.optJSONObject("stock")

/**
 * Whether the stock images come from Shutterstock.
 */
fun usesShutterstock(): Boolean = stock?.optString("provider") == "shutterstock"

/**
 * How many million stock images a plan unlocks: Pro+'s, or a business plan's; 0 when unknown.
 */
fun stockImageMillionCount(business: Boolean): Int = stock?.optInt(if (business) "business_million_images" else "million_images") ?: 0

/**
 * Keeps the user's choice of kit (BrandKitContext.preferenceValue) for licensed media.
 */
fun setBrandKitContextPreference(value: String) = userPrefs.edit().putString("brandKitContext", value).apply()

/**
 * Puts the licensed media into the design in place of their watermarked previews: cmdUseLicensedMedia
 * with them as media (LicensedToPhoto).
 */
fun Activity.handleLicensedAssets(assets: List<Asset>) =
    Event("cmdUseLicensedMedia", items = assets.map(LicensedToPhoto)).send()

/**
 * Whether the URL answers (true) or answers with an error (false); null when it could not be
 * reached, after onFailure has the reason.
 */
suspend fun ping(url: String, onFailure: (Exception) -> Unit): Boolean? = withContext(backgroundDispatcher) {
    try {
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        onFailure(e)
        null
    }
}
