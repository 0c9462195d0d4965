/*
 * Stand-in for CameraX's video capture (androidx.camera:camera-video, not served here): a recorder
 * that records to the file it is given. start reports Start; stop writes the file (the frames a
 * device would give stand as one line of text) and reports Finalize with the file's uri.
 */
@file:Suppress("unused", "UNUSED_PARAMETER")

package androidx.camera.video

import android.content.Context
import android.net.Uri
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

/**
 * The file travels from FileOutputOptions through prepareRecording and start into Recording, whose
 * first stop or close writes it and posts Finalize on start's executor, error 1 on failure.
 */
class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

class Recorder private constructor() {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options)

    class Builder {
        fun build() = Recorder()
    }
}

class VideoCapture<T> private constructor(val output: T, val mirrorMode: Int) : UseCase() {
    class Builder<T>(private val output: T) {
        private var mirrorMode = 0
        fun setMirrorMode(mode: Int) = apply { mirrorMode = mode }
        fun build() = VideoCapture(output, mirrorMode)
    }
}

class PendingRecording internal constructor(private val options: FileOutputOptions) {
    var audioEnabled = false
        private set

    /**
     * Unlike CameraX, which throws SecurityException here without the RECORD_AUDIO permission,
     * this stub only sets the flag.
     */
    fun withAudioEnabled() = apply { audioEnabled = true }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        val recording = Recording(options, executor, listener)
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return recording
    }
}

class Recording internal constructor(
    private val options: FileOutputOptions,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) : AutoCloseable {
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        val error = runCatching {
            options.file.parentFile?.mkdirs()
            options.file.writeText("recording ${System.currentTimeMillis()}\n")
        }.exceptionOrNull()
        val event = VideoRecordEvent.Finalize(OutputResults(Uri.fromFile(options.file)), if (error == null) 0 else 1, error)
        executor.execute { listener.accept(event) }
    }

    override fun close() = stop()
}

class OutputResults(val outputUri: Uri)

open class VideoRecordEvent {
    class Start : VideoRecordEvent()

    class Finalize(val outputResults: OutputResults, val error: Int, val cause: Throwable?) : VideoRecordEvent() {
        fun hasError() = error != 0
    }
}
