/*
 * Stand-in for Media3's Transformer (androidx.media3:media3-transformer, not served here): only the
 * members the video creator uses. It is a renderer: start writes the output file from the input
 * file on a background thread and reports completion, or an error when the input cannot be read,
 * to its listeners on the thread that built it. The frames stand as the input's bytes; the
 * overlays the item carries are kept on the result.
 */
@file:Suppress("unused", "UNUSED_PARAMETER")

package androidx.media3.transformer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import java.io.File

class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(val mediaItem: MediaItem, val removeAudio: Boolean, val effects: Effects) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeAudio = false
        private var effects = Effects(emptyList(), emptyList())
        fun setRemoveAudio(removeAudio: Boolean) = apply { this.removeAudio = removeAudio }
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = EditedMediaItem(mediaItem, removeAudio, effects)
    }
}

class Composition(val items: List<EditedMediaItem>)

class ExportResult(val fileSizeBytes: Long, val videoEffects: List<Effect>)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class Transformer private constructor(private val listeners: List<Listener>, looper: Looper) {
    private val handler = Handler(looper)
    @Volatile private var cancelled = false

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    fun start(item: EditedMediaItem, path: String) {
        val composition = Composition(listOf(item))
        Thread {
            val input = item.mediaItem.localConfiguration?.uri?.let { uri -> uri.path ?: uri.toString() }.orEmpty()
            val result = runCatching { File(input).copyTo(File(path), overwrite = true).length() }
            if (cancelled) return@Thread
            handler.post {
                result.fold(
                    { size -> listeners.forEach { it.onCompleted(composition, ExportResult(size, item.effects.videoEffects)) } },
                    { error ->
                        listeners.forEach { it.onError(composition, ExportResult(0, emptyList()), ExportException("Export failed", error)) }
                    },
                )
            }
        }.start()
    }

    fun cancel() {
        cancelled = true
    }

    class Builder(private val context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(listeners.toList(), Looper.myLooper() ?: Looper.getMainLooper())
    }
}
