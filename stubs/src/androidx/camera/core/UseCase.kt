// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

/** Base of Preview, ImageCapture and ImageAnalysis; ProcessCameraProvider binds and unbinds it. */
abstract class UseCase {
    @Volatile
    internal var isBound = false
        private set

    internal open fun onBound() {
        isBound = true
    }

    internal open fun onUnbound() {
        isBound = false
    }
}
