// Plain stand-in for CameraX (androidx.camera.*), which the Maven registry does not serve; the
// camera is a device. See StandInFrame.kt for the frame it sees.
package androidx.camera.core

import java.util.concurrent.Executor

/**
 * Still capture: each picture is a JPEG of the stand-in frame. Capture mode, flash mode and
 * target rotation are kept but change nothing in the picture (no sensor, no flash, upright frame).
 */
class ImageCapture private constructor(flashMode: Int) : UseCase() {

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1

        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
    }

    class Builder {
        private var captureMode = CAPTURE_MODE_MINIMIZE_LATENCY
        private var flashMode = FLASH_MODE_OFF
        private var targetRotation = 0

        fun setCaptureMode(captureMode: Int): Builder = apply { this.captureMode = captureMode }

        fun setFlashMode(flashMode: Int): Builder = apply { this.flashMode = flashMode }

        fun setTargetRotation(rotation: Int): Builder = apply { this.targetRotation = rotation }

        fun build(): ImageCapture = ImageCapture(flashMode)
    }

    abstract class OnImageCapturedCallback {
        /** The callee must close the image. */
        open fun onCaptureSuccess(imageProxy: ImageProxy) {}

        open fun onError(exception: ImageCaptureException) {}
    }

    @Volatile
    var flashMode: Int = flashMode

    /** Delivers the picture, or the error when this use case is not bound, on executor. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        if (!isBound) {
            executor.execute { callback.onError(ImageCaptureException("Not bound to a valid Camera")) }
            return
        }
        executor.execute {
            val image = try {
                ImageProxy(StandInFrame.jpeg())
            } catch (e: Exception) {
                callback.onError(ImageCaptureException("Capture failed", e))
                return@execute
            }
            callback.onCaptureSuccess(image)
        }
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
