/*
 * Runs a back-camera capture flow that hands one JPEG photo back to the activity that launched it.
 * onCreate reads the intent extras, shows the optional guide text and faded reference image, wires
 * the buttons, then starts the camera once the CAMERA permission is held, either at once or after
 * the prompt. startCamera binds a Preview and an ImageCapture to this activity's lifecycle.
 * takePicture turns the captured frame into an upright Bitmap, and returnResult writes it to app
 * storage and finishes with RESULT_OK plus the file URI, dimensions and size. The capture button
 * is disabled while a shot is in flight and re-enabled on each failure path.
 */
package com.ixtatia.broadcast.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.ixtatia.broadcast.R
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 相机拍照 Activity
 *
 * 功能：
 * - 使用 CameraX 预览和拍照
 * - 支持闪光灯控制
 * - 可选半透明参考图（overlay）
 * - 拍照后返回文件路径（调用方从文件读取 base64 数据）
 */
class CameraActivity : AppCompatActivity() {

    /**
     * These keys form the contract with the caller: the first four are read from the launching
     * intent, and the rest except EXTRA_IMAGE_BASE64 are written to the result. The photo itself
     * stays in the file: a result travels through a binder transaction of about 1 MB at most.
     */
    companion object {
        private const val TAG = "CameraActivity"

        // Intent extras
        const val EXTRA_STEP_TITLE = "step_title"
        const val EXTRA_STEP_DESCRIPTION = "step_description"
        const val EXTRA_OVERLAY_URL = "overlay_url"
        const val EXTRA_USE_SQUARE_PREVIEW = "use_square_preview"

        // Result extras
        const val EXTRA_IMAGE_BASE64 = "image_base64"
        const val EXTRA_IMAGE_URI = "image_uri"
        const val EXTRA_IMAGE_WIDTH = "image_width"
        const val EXTRA_IMAGE_HEIGHT = "image_height"
        const val EXTRA_FILE_SIZE = "file_size"
    }

    // ── Views ──
    private lateinit var previewView: PreviewView
    private lateinit var captureButton: ImageButton
    private lateinit var flashButton: ImageButton
    private lateinit var closeButton: ImageButton
    /**
     * The guide and overlay views are only touched through safe calls, so a null from findViewById
     * skips them instead of crashing.
     */
    private var guideText: TextView? = null
    private var overlayImageView: ImageView? = null

    // ── Camera ──
    private var imageCapture: ImageCapture? = null
    private var preview: Preview? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Single background thread on which ImageCapture delivers its capture callbacks; shut down in
     * onDestroy.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // ── State ──
    private var currentFlashMode: FlashMode = FlashMode.OFF
    private var useSquarePreview: Boolean = false
    private var overlayUrl: String? = null

    // Camera permission request
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Toast.makeText(this, "需要相机权限", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        // 初始化 Views
        previewView = findViewById(R.id.previewView)
        captureButton = findViewById(R.id.captureButton)
        flashButton = findViewById(R.id.flashButton)
        closeButton = findViewById(R.id.closeButton)
        guideText = findViewById(R.id.guideText)
        overlayImageView = findViewById(R.id.overlayImageView)

        // 读取配置
        overlayUrl = intent.getStringExtra(EXTRA_OVERLAY_URL)
        useSquarePreview = intent.getBooleanExtra(EXTRA_USE_SQUARE_PREVIEW, false)

        // 设置引导文字
        val stepTitle = intent.getStringExtra(EXTRA_STEP_TITLE)
        val stepDescription = intent.getStringExtra(EXTRA_STEP_DESCRIPTION)
        // The guide appears only when a title is given; a missing description becomes an empty
        // second line, e.g. title "Front" alone gives "Front\n".
        if (stepTitle != null) {
            guideText?.text = "$stepTitle\n${stepDescription ?: ""}"
            guideText?.visibility = View.VISIBLE
        }

        // 加载 overlay 参考图
        overlayUrl?.takeIf { it.isNotEmpty() }?.let { url ->
            overlayImageView?.let {
                Glide.with(this)
                    .load(url)
                    .into(it)
                it.alpha = 0.3f // 半透明
                it.visibility = View.VISIBLE
            }
        }

        // 设置 Listeners
        setupListeners()

        // 检查权限
        checkPermissionAndStart()
    }

    /**
     * Close sets RESULT_CANCELED explicitly before finishing, matching the result of a denied
     * permission.
     */
    private fun setupListeners() {
        captureButton.setOnClickListener {
            takePicture()
        }

        flashButton.setOnClickListener {
            toggleFlash()
        }

        closeButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    /**
     * Already granted starts the camera directly; otherwise the launcher's callback decides
     * between startCamera and finish.
     */
    private fun checkPermissionAndStart() {
        val cameraPermission = Manifest.permission.CAMERA
        val granted = ContextCompat.checkSelfPermission(this, cameraPermission) ==
                PackageManager.PERMISSION_GRANTED

        if (granted) {
            startCamera()
        } else {
            requestPermissionLauncher.launch(cameraPermission)
        }
    }

    /**
     * lifecycleScope dispatches on the main thread, so the button update and toasts here run on
     * the UI thread. Any exception from the provider lookup or the binding is caught, logged and
     * shown as a toast, and the activity stays open.
     */
    private fun startCamera() {
        lifecycleScope.launch {
            try {
                // get() waits on the provider future before the use cases are built.
                val cameraProvider = ProcessCameraProvider.getInstance(this@CameraActivity).get()
                this@CameraActivity.cameraProvider = cameraProvider

                // 配置 ImageCapture (JPEG, HighQuality)
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(getFlashMode(currentFlashMode))
                    .build()

                // 配置 Preview
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                this@CameraActivity.preview = preview

                // 选择后置摄像头
                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // 取消之前的绑定
                cameraProvider.unbindAll()

                // 绑定到生命周期
                camera = cameraProvider.bindToLifecycle(
                    this@CameraActivity,
                    cameraSelector,
                    preview,
                    imageCapture
                )

                // The button becomes usable only after binding succeeds.
                captureButton.isEnabled = true
                Log.d(TAG, "Camera started successfully")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to start camera", e)
                Toast.makeText(this@CameraActivity, "相机启动失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps the activity's own flash state onto the ImageCapture integer constants; the when covers
     * ON, OFF and AUTO.
     */
    private fun getFlashMode(flashMode: FlashMode): Int {
        return when (flashMode) {
            FlashMode.ON -> ImageCapture.FLASH_MODE_ON
            FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
            FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
        }
    }

    /**
     * Disabling the button before the call keeps a second tap from starting another capture while
     * this one is pending.
     */
    private fun takePicture() {
        val imageCapture = imageCapture ?: run {
            Log.e(TAG, "ImageCapture not initialized")
            return
        }

        // 禁用按钮防止重复点击
        captureButton.isEnabled = false

        imageCapture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                // Runs on cameraExecutor; the work is launched on lifecycleScope so that the
                // bitmap handling, views and returnResult run on the main thread.
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    lifecycleScope.launch {
                        try {
                            // 转换为 Bitmap
                            val bitmap = imageProxyToBitmap(imageProxy)
                            // Closed once the bytes have been copied out, which frees the buffer
                            // for later captures.
                            imageProxy.close()

                            // A null bitmap means the bytes could not be decoded; the user can
                            // then retry.
                            if (bitmap != null) {
                                returnResult(bitmap)
                            } else {
                                showError("处理图片失败")
                                captureButton.isEnabled = true
                            }

                        } catch (e: Exception) {
                            Log.e(TAG, "Error processing photo", e)
                            showError("处理图片失败: ${e.message}")
                            captureButton.isEnabled = true
                        }
                    }
                }

                // Also arrives on cameraExecutor, so the toast and button change are moved to the
                // main thread.
                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed", exception)
                    lifecycleScope.launch {
                        showError("拍照失败")
                        captureButton.isEnabled = true
                    }
                }
            }
        )
    }

    /**
     * Plane 0 holds the encoded JPEG bytes of the capture; they are copied into an array and
     * decoded. rotationDegrees gives how far the frame must turn to appear upright.
     */
    private fun imageProxyToBitmap(imageProxy: ImageProxy): Bitmap? {
        val buffer = imageProxy.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)

        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null

        // 处理旋转
        val rotation = imageProxy.imageInfo.rotationDegrees
        // For example, rotation 90 on a 4000x3000 decode yields a 3000x4000 bitmap, and those
        // rotated dimensions are what the result reports.
        return if (rotation != 0) {
            rotateBitmap(bitmap, rotation.toFloat())
        } else {
            bitmap
        }
    }

    /**
     * filter = true smooths the resampling; createBitmap returns a new Bitmap whose bounds fit the
     * rotated image.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)

        return Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
        )
    }

    /**
     * Cycles OFF → ON → AUTO → OFF. Setting flashMode on the live ImageCapture makes the next shot
     * use it without rebinding; before the camera starts only currentFlashMode changes, and
     * startCamera reads it when building.
     */
    private fun toggleFlash() {
        currentFlashMode = when (currentFlashMode) {
            FlashMode.ON -> FlashMode.AUTO
            FlashMode.OFF -> FlashMode.ON
            FlashMode.AUTO -> FlashMode.OFF
        }
        updateFlashButton()

        // 更新 ImageCapture 的 flash mode
        imageCapture?.flashMode = getFlashMode(currentFlashMode)
    }

    /**
     * Keeps the icon in step with currentFlashMode; called after every toggle.
     */
    private fun updateFlashButton() {
        val iconRes = when (currentFlashMode) {
            FlashMode.ON -> R.drawable.ic_flash_on
            FlashMode.OFF -> R.drawable.ic_flash_off
            FlashMode.AUTO -> R.drawable.ic_flash_auto
        }
        flashButton.setImageResource(iconRes)
    }

    /**
     * runOnUiThread lets this be called from any thread; when the caller is already on the main
     * thread, the toast is shown immediately.
     */
    private fun showError(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Called only from the capture success path, with the already rotated bitmap. On success the
     * activity finishes; on an oversized file or any exception the button is re-enabled so the
     * user can retry.
     */
    private fun returnResult(bitmap: Bitmap) {
        // Compression and the file write run on IO. Every UI change and setResult switch back to
        // Main.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 保存到文件
                val filename = System.currentTimeMillis().toString() + ".jpg"
                // filesDir is the app's private internal storage, and the file is not deleted
                // here, so it stays for the caller to read through the returned URI.
                val file = File(filesDir, filename)

                // Encoded once at quality 90; the size check and EXTRA_FILE_SIZE read the file's
                // length.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
                }

                // 大小限制 20MB
                // The limit is 20 * 1024 * 1024 = 20,971,520 bytes of JPEG.
                if (file.length() > 20 * 1024 * 1024) {
                    // 图片过大
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@CameraActivity, "图片过大 (最大20MB)", Toast.LENGTH_SHORT).show()
                        captureButton.isEnabled = true
                    }
                    // The oversized file stays on disk and no result is set; the activity remains
                    // open for another attempt.
                    return@launch
                }

                // 返回结果
                val resultIntent = Intent().apply {
                    putExtra(EXTRA_IMAGE_URI, Uri.fromFile(file).toString())
                    putExtra(EXTRA_IMAGE_WIDTH, bitmap.width)
                    putExtra(EXTRA_IMAGE_HEIGHT, bitmap.height)
                    // The check above caps the length at 20,971,520 bytes, so toInt() keeps the
                    // exact value.
                    putExtra(EXTRA_FILE_SIZE, file.length().toInt())
                }

                withContext(Dispatchers.Main) {
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Failed to process image", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@CameraActivity, "处理图片失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    captureButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Unbinding releases the camera; shutdown lets tasks already queued finish but accepts no new
     * ones.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        cameraExecutor.shutdown()
    }
}
