package com.ixtatia.broadcast.camera

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixtatia.broadcast.R
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans a QR code with the back camera. The first decoded text ends the activity with
 * RESULT_SCANNED and the text in EXTRA_SCAN_RESULT; the close button, back and a refused camera
 * permission end it with RESULT_SCAN_CANCELLED (the codes CameraPlugin.handleQRScanResult reads).
 */
class QRScanActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "QRScanActivity"

        const val EXTRA_SCAN_RESULT = "scan_result"
        const val RESULT_SCANNED = 100
        const val RESULT_SCAN_CANCELLED = 101
    }

    private lateinit var previewView: PreviewView

    private var imageAnalysis: ImageAnalysis? = null
    /**
     * Frames are decoded one at a time off the main thread; shut down in onDestroy.
     */
    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val reader = QRCodeReader()
    private val decodeHints = mapOf(DecodeHintType.TRY_HARDER to true)

    /** Set once a result or a cancel is chosen, so later frames are ignored. */
    private val done = AtomicBoolean(false)

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan)

        previewView = findViewById(R.id.previewView)
        findViewById<Button>(R.id.closeButton).setOnClickListener { cancel() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                cancel()
            }
        })

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            // The activity may have been closed while the provider was coming.
            if (isFinishing || isDestroyed) return@addListener
            try {
                val provider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                val analysis = ImageAnalysis.Builder().build()
                analysis.setAnalyzer(analysisExecutor) { image -> analyze(image) }
                imageAnalysis = analysis

                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start camera", e)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Runs on analysisExecutor. The frame is closed in every case so the next one can come.
     */
    private fun analyze(image: ImageProxy) {
        val text = try {
            if (done.get()) null else decode(image.toBitmap())
        } catch (e: Exception) {
            Log.w(TAG, "Frame not analysed", e)
            null
        } finally {
            image.close()
        }
        if (text != null && done.compareAndSet(false, true)) {
            runOnUiThread {
                setResult(RESULT_SCANNED, Intent().putExtra(EXTRA_SCAN_RESULT, text))
                finish()
            }
        }
    }

    /** The text of the QR code in bitmap, or null when there is none. */
    private fun decode(bitmap: Bitmap): String? {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), decodeHints).text
        } catch (e: ReaderException) {
            null
        } finally {
            reader.reset()
        }
    }

    private fun cancel() {
        if (!done.compareAndSet(false, true)) return
        setResult(RESULT_SCAN_CANCELLED)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the frames before the executor goes away; the provider unbinds the use cases
        // itself when this activity is destroyed.
        imageAnalysis?.clearAnalyzer()
        analysisExecutor.shutdown()
    }
}
