// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

/** The camera a ProcessCameraProvider binds use cases to; one per lifecycle owner. */
class Camera internal constructor() {
    val cameraControl = CameraControl()
    val cameraInfo = CameraInfo()
}

/** The stand-in has no torch; it only keeps the state asked for. */
class CameraControl internal constructor() {
    @Volatile
    internal var torchEnabled = false
        private set

    fun enableTorch(torch: Boolean) {
        torchEnabled = torch
    }
}

class CameraInfo internal constructor()

/** There is one camera, the back one. */
class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
