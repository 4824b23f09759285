package com.ixtatia.broadcast.camera

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ixtatia.broadcast.R
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One claim photo: shows the step title and description from the params, previews and captures
 * through CameraService, saves the photo as a JPEG in filesDir and reports it to the delegate.
 */
class ClaimCameraFragment : Fragment() {

    companion object {
        private const val TAG = "ClaimCameraFragment"
        private const val ARG_PARAMS = "params"

        const val PARAM_STEP_TITLE = "stepTitle"
        const val PARAM_STEP_DESCRIPTION = "stepDescription"

        /**
         * The params travel in the arguments as a HashMap, so their values must be Serializable.
         */
        fun newInstance(params: Map<String, Any?>): ClaimCameraFragment {
            return ClaimCameraFragment().apply {
                arguments = Bundle().apply { putSerializable(ARG_PARAMS, HashMap(params)) }
            }
        }
    }

    /**
     * Set by the host; after a recreation the host activity is used when it is a delegate.
     */
    var delegate: ClaimCameraDelegate? = null

    private lateinit var previewView: PreviewView
    private lateinit var captureButton: ImageButton
    private lateinit var flashButton: ImageButton

    /** Created with the view and cleaned up with it: the service cannot be restarted. */
    private var cameraService: CameraService? = null

    private var flashMode: FlashMode = FlashMode.AUTO

    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            cameraService?.startWithPreview(previewView)
        } else {
            Toast.makeText(requireContext(), "Camera permission is required", Toast.LENGTH_SHORT).show()
            delegate?.didCancel()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (delegate == null) {
            delegate = context as? ClaimCameraDelegate
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_claim_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewView = view.findViewById(R.id.previewView)
        captureButton = view.findViewById(R.id.captureButton)
        flashButton = view.findViewById(R.id.flashButton)

        val params = readParams()
        showText(view.findViewById(R.id.stepTitleText), params[PARAM_STEP_TITLE] as? String)
        showText(view.findViewById(R.id.stepDescriptionText), params[PARAM_STEP_DESCRIPTION] as? String)

        view.findViewById<ImageButton>(R.id.closeButton).setOnClickListener { delegate?.didCancel() }
        flashButton.setOnClickListener { cycleFlash() }
        captureButton.setOnClickListener { capture() }
        updateFlashButton()

        // With the permission already granted, CameraService sets the camera up in its init;
        // startWithPreview then attaches the preview.
        val service = CameraService(requireContext(), viewLifecycleOwner)
        cameraService = service
        if (service.hasPermission()) {
            service.startWithPreview(previewView)
        } else {
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun readParams(): Map<String, Any?> {
        val args = arguments ?: return emptyMap()
        val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getSerializable(ARG_PARAMS, HashMap::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getSerializable(ARG_PARAMS)
        }
        return value as? Map<String, Any?> ?: emptyMap()
    }

    private fun showText(textView: TextView, text: String?) {
        textView.text = text.orEmpty()
        textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun cycleFlash() {
        // AUTO -> ON -> OFF -> AUTO; the mode is applied at each capture.
        flashMode = when (flashMode) {
            FlashMode.AUTO -> FlashMode.ON
            FlashMode.ON -> FlashMode.OFF
            FlashMode.OFF -> FlashMode.AUTO
        }
        updateFlashButton()
    }

    private fun updateFlashButton() {
        val iconRes = when (flashMode) {
            FlashMode.ON -> R.drawable.ic_flash_on
            FlashMode.OFF -> R.drawable.ic_flash_off
            FlashMode.AUTO -> R.drawable.ic_flash_auto
        }
        flashButton.setImageResource(iconRes)
    }

    private fun capture() {
        val service = cameraService ?: return
        captureButton.isEnabled = false
        // The completion runs on the main thread after a capture and on the camera thread after
        // an error, so the result is handled in the view's scope (taken here, on the main
        // thread), which also drops it once the view is gone.
        val viewScope = viewLifecycleOwner.lifecycleScope
        service.takePhoto(flashMode) { bitmap ->
            viewScope.launch {
                if (bitmap == null) {
                    Toast.makeText(requireContext(), "Failed to take photo", Toast.LENGTH_SHORT).show()
                    captureButton.isEnabled = true
                } else {
                    savePhoto(bitmap)
                }
            }
        }
    }

    private suspend fun savePhoto(bitmap: Bitmap) {
        val filesDir = requireContext().filesDir
        val file = try {
            withContext(Dispatchers.IO) {
                File(filesDir, "claim_${System.currentTimeMillis()}.jpg").also { file ->
                    FileOutputStream(file).use { out ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save photo", e)
            Toast.makeText(requireContext(), "Failed to save photo", Toast.LENGTH_SHORT).show()
            captureButton.isEnabled = true
            return
        }
        delegate?.didTakePhoto(
            mapOf(
                "path" to file.absolutePath,
                "width" to bitmap.width,
                "height" to bitmap.height,
                "size" to file.length()
            )
        )
    }

    override fun onDestroyView() {
        cameraService?.cleanup()
        cameraService = null
        super.onDestroyView()
    }
}
