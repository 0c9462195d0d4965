package com.dorderio.app.network

import android.app.Activity
import android.net.Uri
import java.io.File
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.core.util.logException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads the picked media (files on the device) to the API, one after the other, telling the
 * screens of the flow how far it got (cmdPhotoUploadProgressUpdate, in percent) and handing each on
 * as the server's copy once it is up (cmdPhotoUploaded), or that it failed
 * (cmdPhotoUploadCancelled). The context is the brand kit (or other target) the media is for.
 */
class EditorUploader(
    private val activity: Activity,
    private val media: List<Media>,
    private val resizingLogic: PhotoResizingLogic,
    private val editor: Any?,
    private val flowRef: MediaPickingFlow,
    private val context: Any?
) {
    /**
     * How a photo is sized before it goes up: Original sends it as it is.
     */
    enum class PhotoResizingLogic { Original }

    fun start() {
        scope.launch {
            media.forEach { item ->
                Event("cmdPhotoUploadProgressUpdate", number = 1, data = context, flow = flowRef).send()
                // A plain path (a fetched or gallery file) is read as a file, anything else by its URI.
                val uri = item.fileUrl.orEmpty().let { if (it.startsWith("/")) Uri.fromFile(File(it)) else Uri.parse(it) }
                val bytes = withContext(Dispatchers.IO) {
                    runCatching { activity.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                        .onFailure { logException(it) }.getOrNull()
                }
                val response = bytes?.let { Dorderio.repository.upload(uri.lastPathSegment, it) }
                val url = response?.result?.optString("url")?.takeIf { it.isNotEmpty() }
                if (url == null) {
                    Event("cmdPhotoUploadCancelled", data = context, media = item, flow = flowRef).send()
                } else {
                    Event("cmdPhotoUploadProgressUpdate", number = 100, data = context, flow = flowRef).send()
                    item.type = Media.typeOnlineUrl
                    item.url = url
                    Event("cmdPhotoUploaded", data = context, media = item, flow = flowRef).send()
                }
            }
        }
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    }
}
