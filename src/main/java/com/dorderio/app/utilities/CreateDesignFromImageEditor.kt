/*
 * Starts the design editor activity for a design made from an image, passing project, folder,
 * preview and licence data as intent extras. A destroy-editor command is posted first. The
 * caller's own blank preview size argument is re-decoded through previewBlankSizeJson, so
 * unreadable JSON is logged and dropped rather than passed on. A dialog caller is dismissed after
 * the launch.
 */
package com.dorderio.app.utilities

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dorderio.app.AppLog
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.CommandEvent
import com.dorderio.app.model.License
import com.dorderio.app.model.Media
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.core.base.gson
import com.dorderio.core.util.createIntent
import com.dorderio.core.util.logException
import com.dorderio.core.util.toJson
import com.google.gson.JsonElement
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

@Suppress("RemoveExplicitTypeArguments")
fun openDesignEditorFromImage(
    fragment: Fragment,
    projectId: String?,
    project: Project?,
    folderId: Long,
    backRemoverFlow: Boolean,
    url: String?,
    item: License,
    previewSize: Ref.ObjectRef<Size>
) {
    CommandEvent("cmdDestroyEditor").post()
    fragment.run {
        // An explicit projectId wins over project?.id, and an explicit url wins over the item's
        // fileUrl, which is read only when the item is a Media.
        val pairs = arrayOf<Pair<String, Any?>>(
            Pair("argProjectId", projectId ?: project?.id),
            Pair("argProject", project?.json()),
            Pair("argFolderId", folderId),
            Pair("argBackRemoverFlow", backRemoverFlow),
            Pair("argPreviewUrl", url ?: (item as? Media)?.fileUrl),
            Pair(
                "argPreviewBlankSize",
                with(fragment.arguments) {
                    // Null when the fragment has no arguments or the stored size can't be decoded.
                    this?.let { arguments -> previewBlankSizeJson(arguments) }
                }
            ),
            Pair("argPreviewRealSize", previewSize.element.toJson()),
            Pair("argLicenseable", item.toJson())
        )
        // If the fragment has no activity, nothing is started, yet a DialogFragment is still
        // dismissed below.
        activity?.let { it.createIntent(DesignEditorActivity::class.java, *pairs) }?.let { startActivity(it) }
        (this as? DialogFragment)?.dismiss()
    }
}

/** Reads the blank preview size extra, retrying once without duplicate JSON keys if Gson rejects them. */
private fun previewBlankSizeJson(arguments: Bundle): String? {
    val token = object : TypeToken<Size>() {}
    val string = arguments.getString("argPreviewBlankSize")
    val size: Size? = if (string != null) {
        val type = token.type
        // Decoding errors are kept as a Result so they can be checked by type and message, while
        // cancellation is rethrown so it still propagates.
        val result = try {
            Result.success<Size?>(gson.fromJson(string, type))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        val error = result.exceptionOrNull()
        when {
            error == null -> result.getOrNull()
            // A JsonSyntaxException whose message mentions duplicate key takes this branch: the
            // text is read as a generic JsonElement tree, written back to JSON and decoded to Size
            // with gson.
            error is JsonSyntaxException && error.message?.contains("duplicate key") == true -> {
                AppLog.warn("Duplicate JSON key, falling back to remove duplicates and retry", error)
                val retry = try {
                    val deduplicated = gson.fromJson(string, object : TypeToken<JsonElement>() {})
                    Result.success<Size?>(
                        if (deduplicated != null) gson.fromJson(deduplicated.toJson(), type) else null
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                val retryError = retry.exceptionOrNull()
                if (retryError != null) {
                    // A failed retry is reported with the original string and the retry's cause,
                    // and the size becomes null.
                    logException(Exception("Extra $type cannot be deserialized from $string", retryError))
                    null
                } else {
                    retry.getOrNull()
                }
            }
            else -> {
                logException(Exception("Extra $type cannot be deserialized from $string", error))
                null
            }
        }
    } else {
        null
    }
    // The extra holds a freshly serialised Size, not the raw argument string.
    return size?.toJson()
}
