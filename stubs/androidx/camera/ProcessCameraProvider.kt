/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here):
 * the provider is ready at once; binding keeps the use cases and the selector until unbound.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    /**
     * The use cases bound now, with the camera they are bound to.
     */
    val boundUseCases = mutableListOf<UseCase>()
    var cameraSelector: CameraSelector? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        cameraSelector = selector
        boundUseCases += useCases
        return object : Camera {}
    }

    fun unbindAll() {
        boundUseCases.clear()
        cameraSelector = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
