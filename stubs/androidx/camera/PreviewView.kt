/*
 * Stand-in for CameraX's PreviewView (androidx.camera:camera-view, not served here): the view the
 * camera preview shows in; its surface provider takes the preview's requests.
 */
package androidx.camera.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { }
}
