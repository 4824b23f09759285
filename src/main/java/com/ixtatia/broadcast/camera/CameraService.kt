/*
 * Wraps CameraX so that one back camera has a preview and a still-capture use case bound to the
 * given lifecycle owner, and single photos come back as upright Bitmaps. The init block runs
 * setupCamera when the camera permission is already held; otherwise start or startWithPreview
 * triggers it. isRunning turns true only once binding succeeds. isCameraBusy lets only one capture
 * be in flight at a time. Captures are delivered on a single-thread executor, and the success path
 * is moved to the main thread through serviceScope. cleanup must be the last call, because after
 * it nothing launched in the scope runs.
 */
package com.ixtatia.broadcast.camera

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Log
import android.view.Surface
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CameraService(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) {
    companion object {
        private const val TAG = "CameraService"
        private const val CAMERA_PERMISSION = android.Manifest.permission.CAMERA
    }

    /**
     * These stay null until setupCamera first reaches each assignment, and they keep their last
     * values after stop or after a failed setup.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null

    /**
     * Set only by setupCamera and stop. It is still false while a launched setup is running, so
     * start called again before setup finishes launches a second setup.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    /**
     * Set just before takePicture and cleared in both capture callbacks, so a second takePhoto
     * made while the first is pending gets null.
     */
    private val _isCameraBusy = MutableStateFlow(false)
    val isCameraBusy: StateFlow<Boolean> = _isCameraBusy

    /**
     * A single thread means the capture callbacks run one at a time and off the main thread.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main means state
     * changes and success completions happen on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        checkPermissions()
    }

    fun start() {
        if (_isRunning.value) return
        serviceScope.launch {
            setupCamera()
        }
    }

    fun startWithPreview(previewView: PreviewView) {
        // A camera already set up (as init does when permission is granted) only needs the preview
        // attached.
        if (_isRunning.value) {
            preview?.setSurfaceProvider(previewView.surfaceProvider)
            return
        }
        serviceScope.launch {
            setupCamera()
            // This runs only after setupCamera returns. If setup threw before preview was built,
            // preview is null and no surface is attached.
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        }
    }

    fun stop() {
        if (!_isRunning.value) return
        // unbindAll releases the bound use cases but keeps the provider, camera and use-case
        // fields, so a later start binds fresh ones.
        cameraProvider?.unbindAll()
        _isRunning.value = false
    }

    private fun checkPermissions() {
        if (hasPermission()) {
            serviceScope.launch {
                setupCamera()
            }
        } else {
            Log.d(TAG, "Camera permission not granted")
        }
    }

    fun hasPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            CAMERA_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private suspend fun setupCamera() {
        // CameraX requires bindToLifecycle on the main thread. This keeps the whole setup there
        // even if it is called from another dispatcher.
        withContext(Dispatchers.Main) {
            try {
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
                // get() blocks until the provider future completes. If the future fails, the
                // exception is handled by the catch below.
                cameraProvider = cameraProviderFuture.get()

                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(Surface.ROTATION_0)
                    .build()

                preview = Preview.Builder().build()

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Unbinding first lets setup run again, for example after stop, without the old
                // use cases still being attached.
                cameraProvider?.unbindAll()
                camera = cameraProvider?.bindToLifecycle(
                    lifecycleOwner,
                    cameraSelector,
                    preview,
                    imageCapture
                )

                _isRunning.value = true
                Log.d(TAG, "Camera setup completed")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to setup camera", e)
                _isRunning.value = false
            }
        }
    }

    fun takePhoto(
        flashMode: FlashMode = FlashMode.AUTO,
        completion: (Bitmap?) -> Unit
    ) {
        // Before setup has run, or while a capture is in progress, completion gets null at once.
        val imageCapture = imageCapture ?: run {
            Log.e(TAG, "ImageCapture not initialized")
            completion(null)
            return
        }

        if (_isCameraBusy.value) {
            Log.w(TAG, "Camera is busy")
            completion(null)
            return
        }

        _isCameraBusy.value = true

        // The flash mode is written onto the shared use case before every capture, so each call's
        // mode replaces the previous one.
        imageCapture.flashMode = flashMode.toCameraXFlashMode()

        imageCapture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    // onCaptureSuccess runs on cameraExecutor. The launch moves decoding, the busy
                    // flag and completion onto the main thread.
                    serviceScope.launch {
                        val bitmap = imageProxyToBitmap(imageProxy)
                        // The bytes have already been copied out of the buffer, so closing the
                        // proxy here does not affect the bitmap.
                        imageProxy.close()
                        _isCameraBusy.value = false
                        completion(bitmap)
                    }
                }

                // Unlike the success path, this callback runs on cameraExecutor, so
                // completion(null) is called off the main thread.
                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed", exception)
                    _isCameraBusy.value = false
                    completion(null)
                }
            }
        )
    }

    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
        // For ImageCapture's in-memory JPEG output, plane 0 holds the whole encoded file. Its
        // remaining bytes are copied and then decoded.
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        // Handle rotation based on image info
        val rotation = imageProxy.imageInfo.rotationDegrees
        // rotationDegrees is 0, 90, 180 or 270. For example, 90 turns a 4000x3000 image into
        // 3000x4000.
        // Undecodable bytes give null, which is returned unrotated.
        if (rotation != 0 && bitmap != null) {
            bitmap = rotateBitmap(bitmap, rotation.toFloat())
        }

        return bitmap
    }

    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        // postRotate turns the image about the origin, and createBitmap shifts the result so that
        // it fits. filter=true smooths the resampled pixels.
        val matrix = Matrix().apply {
            postRotate(degrees)
        }
        return Bitmap.createBitmap(
            bitmap,
            0, 0,
            bitmap.width, bitmap.height,
            matrix,
            true
        )
    }

    /**
     * The torch is a continuous light, separate from the per-capture flashMode. The call does
     * nothing before a camera is bound.
     */
    fun toggleFlash(enabled: Boolean) {
        camera?.cameraControl?.enableTorch(enabled)
    }

    fun getPreview(): Preview? = preview

    fun getCameraInfo(): CameraInfo? {
        return camera?.cameraInfo
    }

    fun cleanup() {
        stop()
        // shutdown lets callbacks already queued on the executor finish. Cancelling the scope
        // afterwards means a success handler that has not started yet never calls completion.
        cameraExecutor.shutdown()
        serviceScope.cancel()
    }
}
