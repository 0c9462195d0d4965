/*
 * Stand-in for CameraX's ResolutionSelector (androidx.camera:camera-core, not served here): the
 * defaults only, as the video creator asks for none.
 */
package androidx.camera.core.resolutionselector

class ResolutionSelector private constructor() {
    class Builder {
        fun build() = ResolutionSelector()
    }
}
