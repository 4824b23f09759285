// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

import android.graphics.Bitmap

/** Shows the stand-in frame on its surface provider (a PreviewView) while bound. */
class Preview private constructor() : UseCase() {

    /** Receives the frame to show, on the thread that binds or sets the provider. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        show()
    }

    override fun onBound() {
        super.onBound()
        show()
    }

    private fun show() {
        val provider = surfaceProvider ?: return
        if (isBound) provider.onFrame(StandInFrame.bitmap())
    }
}
