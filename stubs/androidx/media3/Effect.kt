/*
 * Stand-in for Media3's effect library (androidx.media3:media3-effect, not served here): only the
 * members the video creator uses. An overlay effect carries the still bitmaps to draw on each frame.
 */
package androidx.media3.effect

import android.graphics.Bitmap
import androidx.media3.common.Effect
import com.google.common.collect.ImmutableList

abstract class TextureOverlay

class OverlaySettings private constructor() {
    class Builder {
        fun build() = OverlaySettings()
    }
}

abstract class BitmapOverlay : TextureOverlay() {
    abstract fun getBitmap(presentationTimeUs: Long): Bitmap

    companion object {
        @JvmStatic
        fun createStaticBitmapOverlay(bitmap: Bitmap, settings: OverlaySettings): BitmapOverlay = object : BitmapOverlay() {
            override fun getBitmap(presentationTimeUs: Long) = bitmap
        }
    }
}

class OverlayEffect(val overlays: ImmutableList<TextureOverlay>) : Effect
