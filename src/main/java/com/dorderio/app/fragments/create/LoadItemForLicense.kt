/*
 * Loads a licensed item from the fragment's arguments into the image viewer. The item is
 * deserialized from JSON on the background dispatcher, then loaded only when its license id
 * matches the requested one. deserializeExtra does the parsing. It retries once when the JSON has
 * duplicate keys, logs failures, and reports any failure as null instead of throwing.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.EditableMedia
import com.dorderio.app.model.Media
import com.dorderio.core.base.gson
import com.dorderio.core.util.Logs
import com.dorderio.core.util.backgroundDispatcher
import com.dorderio.core.util.toJson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun ImageViewer.loadItemForLicense(id: String) {
    val item: EditableMedia? = withContext(backgroundDispatcher) {
        // The "item" argument is tried only when "argLicenseable" is missing, fails to parse or
        // parses to null, because deserializeExtra returns null in each of those cases.
        getArguments()?.getString("argLicenseable")?.let {
            deserializeExtra(it, LicensedItemTypeToken())
        } ?: getArguments()?.getString("item")?.let {
            deserializeExtra(it, object : TypeToken<Media>() {})
        }
    }

    // A missing item or a mismatched license id leaves the viewer untouched.
    if (item != null && item.licenseId == id) {
        // The stored preview URL is taken first only while "argWaitForUpload" is true.
        val previewUrl: String? = if (getArguments()?.getBoolean("argWaitForUpload", false) == true)
            getArguments()?.getString("argPreviewUrl")
        else
            null

        // Fallback order: preview URL, thumbUrl, best thumbnail for thumbSize, then
        // "argPreviewUrl" even without the wait flag. For example, with the flag false and no
        // thumbnails, the stored preview URL is still used.
        loadItem(
            item,
            previewUrl
                ?: item.thumbUrl
                ?: item.getBestThumbVersion(thumbSize)?.url
                ?: getArguments()?.getString("argPreviewUrl"),
            true
        )
    }
}

private fun <T> deserializeExtra(json: String, token: TypeToken<T>): T? {
    val type = token.type
    val result: Result<T?> = try {
        Result.success(gson.fromJson<T>(json, type))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    // A successful parse returns here, even when the value is null.
    val error = result.exceptionOrNull() ?: return result.getOrNull()
    val message = error.message
    // Only syntax errors whose message mentions "duplicate key" get the retry. Every other error
    // is logged once and gives null.
    if (error is JsonSyntaxException && message != null && message.contains("duplicate key")) {
        Logs.log(5, Exception("Duplicate JSON key, falling back to remove duplicates and retry", error))
        val retried: Result<T?> = try {
            // Parse into an intermediate form, write it back out and parse that again
            val withoutDuplicates = gson.fromJson(json, object : TypeToken<JsonElement>() {})
            // A null intermediate element gives null without a second parse.
            Result.success(
                if (withoutDuplicates != null) gson.fromJson<T>(withoutDuplicates.toJson(), type) else null
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val retryError = retried.exceptionOrNull() ?: return retried.getOrNull()
        Logs.log(6, Exception("Extra $type cannot be deserialized from $json", retryError))
    } else {
        Logs.log(6, Exception("Extra $type cannot be deserialized from $json", error))
    }
    // Every failure path ends here.
    return null
}
