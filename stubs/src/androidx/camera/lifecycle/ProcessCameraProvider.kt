// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. The frame the stand-in camera sees is the image file named by the system
// property "camera.frame" (see androidx/camera/core/StandInFrame.kt).
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.WeakHashMap

/**
 * One provider per application. It binds use cases to a lifecycle owner's camera and unbinds them
 * on unbindAll or when the owner is destroyed. Call it on the main thread.
 */
class ProcessCameraProvider private constructor() {

    companion object {
        private val providers = WeakHashMap<Context, ProcessCameraProvider>()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val provider = synchronized(providers) {
                providers.getOrPut(context.applicationContext) { ProcessCameraProvider() }
            }
            return Futures.immediateFuture(provider)
        }
    }

    private class Binding(val camera: Camera, val observer: LifecycleEventObserver) {
        val useCases = LinkedHashSet<UseCase>()
    }

    private val bindings = LinkedHashMap<LifecycleOwner, Binding>()

    /** Null use cases are skipped; a use case already bound to owner stays bound once. */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase?
    ): Camera {
        require(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
            "Trying to bind use cases to a destroyed lifecycle"
        }
        val binding = bindings.getOrPut(lifecycleOwner) {
            val observer = LifecycleEventObserver { owner, event ->
                if (event == Lifecycle.Event.ON_DESTROY) unbind(owner)
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            Binding(Camera(), observer)
        }
        for (useCase in useCases.filterNotNull()) {
            if (binding.useCases.add(useCase)) useCase.onBound()
        }
        return binding.camera
    }

    fun unbindAll() {
        bindings.keys.toList().forEach(::unbind)
    }

    private fun unbind(owner: LifecycleOwner) {
        val binding = bindings.remove(owner) ?: return
        owner.lifecycle.removeObserver(binding.observer)
        binding.useCases.forEach { it.onUnbound() }
    }
}
