/*
 * Stand-in for CameraX (androidx.camera core, lifecycle, video and view; not served here): only the
 * members the video creator uses. It is a device that records to the file it is given: a started
 * recording reports Start, and on stop writes the file and reports Finalize with its uri.
 */
@file:Suppress("unused", "UNUSED_PARAMETER")

package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector

/**
 * Which camera to use: the lens facing (0 front, 1 back).
 */
class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = 1
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }
}

object MirrorMode {
    const val MIRROR_MODE_ON_FRONT_ONLY = 2
}

/**
 * A use case of a bound camera.
 */
abstract class UseCase

/**
 * The camera preview: it shows on the surface provider it is given.
 */
class Preview private constructor(val targetRotation: Int) : UseCase() {
    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested()
    }

    class Builder {
        private var rotation = 0
        fun setTargetRotation(rotation: Int) = apply { this.rotation = rotation }
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun build() = Preview(rotation)
    }
}

interface Camera
