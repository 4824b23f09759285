/*
 * Runs a step-by-step claim photo flow. It reads a parameter map from the launching intent into
 * ClaimCameraViewModel, then takes a picture from a square CameraX preview or from the gallery
 * picker, crops it to a centered square JPEG in the cache directory, and hands that file to
 * ClaimPhotoEditActivity. The editor's answer comes back through handleEditPhotoResult, which
 * decodes the returned file and passes the bitmap to the view model with flags for appending and
 * advancing. View-model flows drive the screen: the camera mode switches between the capture and
 * confirm layouts, and the flat step index refreshes the step text, example image, description and
 * progress tabs. The view model ends the flow through its onConfirm and onCancel callbacks, which
 * set the activity result and finish.
 */
package com.ixtatia.broadcast.claim

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.camera.FlashMode
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.HashMap
import java.util.concurrent.Executors

class ClaimCameraFlowActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key read by parseParams; its value must be a serializable map of String to
         * Any, and any other value is ignored.
         */
        const val EXTRA_PARAMS = "extra_params"
        /**
         * Result extra key under which onConfirm returns the view model's result map.
         */
        const val RESULT_DATA = "result_data"
        private const val TAG = "ClaimCamera"

        /**
         * Checked by allPermissionsGranted and requested as a batch by permissionLauncher; the
         * gallery path does not consult this list.
         */
        private val REQUIRED_PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA
        )
    }

    private val viewModel: ClaimCameraViewModel by viewModels()

    /**
     * Rebuilt on every bind in setupCamera and read by takePhoto and updateFlashButton; it stays
     * null until the provider future first completes, so a capture tap before then shows a
     * not-ready toast.
     */
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * One background thread receives the capture callback, so bitmap conversion and rotation run
     * off the main thread before the result is posted back with runOnUiThread; it is shut down in
     * onDestroy.
     */
    private val cameraExecutor = Executors.newSingleThreadExecutor()
    /**
     * Blocks overlapping captures: set just before takePicture, cleared on the main thread in both
     * the success and the error callback, and reset by setupCamera whenever the camera is rebound.
     */
    private var isTakingPhoto = false

    private lateinit var cameraContainer: FrameLayout
    private lateinit var previewView: PreviewView
    private lateinit var overlayImageView: ImageView
    private lateinit var photoPreviewContainer: FrameLayout
    private lateinit var photoPreview: ImageView
    private lateinit var infoSection: LinearLayout
    private lateinit var progressContainer: LinearLayout
    private lateinit var ivExampleImage: ImageView
    private lateinit var tvExampleDescription: TextView
    private lateinit var captureButton: ImageButton
    private lateinit var selectImageButton: ImageButton
    private lateinit var captureControls: LinearLayout
    private lateinit var confirmControls: LinearLayout
    private lateinit var descriptionContainer: LinearLayout
    private lateinit var flashButton: ImageButton
    private lateinit var closeButton: ImageButton
    private lateinit var confirmButton: Button
    private lateinit var retakeButton: Button
    private lateinit var addMoreButton: Button
    private lateinit var stepIndicatorText: TextView
    private lateinit var descriptionInput: EditText

    /**
     * Every requested permission must be granted; otherwise the activity shows a toast and
     * finishes without setting a result, so the caller sees RESULT_CANCELED.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        Log.d(TAG, "Permissions result: $permissions, allGranted=$allGranted")
        if (allGranted) {
            setupCamera()
        } else {
            Toast.makeText(this, "需要相机权限才能拍照", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * A null uri means the picker was dismissed, and nothing happens.
     */
    private val imagePickerLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            Log.d(TAG, "Image selected: $it")
            handleSelectedImage(it)
        }
    }

    /**
     * Every editor outcome, including the editor's own retake and add-more codes, is routed to
     * handleEditPhotoResult.
     */
    private val editPhotoLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleEditPhotoResult(result.resultCode, result.data)
    }

    /**
     * Written by launchPhotoEditor and read once by handleEditPhotoResult, which clears it for
     * each of the four codes it handles; true means the editor was opened on a photo already
     * stored, so its result is passed with appendAsNewPhoto false.
     */
    private var editUpdatesExistingPhoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_camera_flow)

        initViews()
        setupCallbacks()

        parseParams()

        observeViewModel()
    }

    private fun initViews() {
        cameraContainer = findViewById(R.id.cameraContainer)
        previewView = findViewById(R.id.previewView)
        overlayImageView = findViewById(R.id.overlayImageView)
        photoPreviewContainer = findViewById(R.id.photoPreviewContainer)
        infoSection = findViewById(R.id.infoSection)
        progressContainer = findViewById(R.id.progressContainer)
        ivExampleImage = findViewById(R.id.ivExampleImage)
        tvExampleDescription = findViewById(R.id.tvExampleDescription)
        captureButton = findViewById(R.id.captureButton)
        selectImageButton = findViewById(R.id.selectImageButton)
        captureControls = findViewById(R.id.captureControls)
        confirmControls = findViewById(R.id.confirmControls)
        descriptionContainer = findViewById(R.id.descriptionContainer)
        flashButton = findViewById(R.id.flashButton)
        closeButton = findViewById(R.id.closeButton)
        confirmButton = findViewById(R.id.confirmButton)
        retakeButton = findViewById(R.id.retakeButton)
        addMoreButton = findViewById(R.id.addMoreButton)
        stepIndicatorText = findViewById(R.id.stepIndicatorText)
        descriptionInput = findViewById(R.id.descriptionInput)
        photoPreview = findViewById(R.id.photoPreview)

        // Make the camera and preview areas square
        cameraContainer.post {
            val width = cameraContainer.width
            val cameraParams = cameraContainer.layoutParams
            cameraParams.height = width
            cameraContainer.layoutParams = cameraParams
            val previewParams = photoPreviewContainer.layoutParams
            previewParams.height = width
            photoPreviewContainer.layoutParams = previewParams
        }

        captureButton.setOnClickListener { takePhoto() }
        selectImageButton.setOnClickListener { selectImageFromGallery() }
        flashButton.setOnClickListener { viewModel.cycleFlashMode() }
        closeButton.setOnClickListener {
            viewModel.goBackOrCancel(filesDir)
        }
        confirmButton.setOnClickListener { viewModel.confirmPhoto(this) }
        retakeButton.setOnClickListener { viewModel.retake() }
        addMoreButton.setOnClickListener { viewModel.addMorePhoto(this) }
    }

    private fun setupCallbacks() {
        // The result is copied into a HashMap so it can be put as a Serializable extra, then
        // returned with RESULT_OK.
        viewModel.onConfirm = { result ->
            val intent = Intent()
            intent.putExtra(RESULT_DATA, HashMap(result))
            setResult(RESULT_OK, intent)
            finish()
        }
        viewModel.onCancel = {
            setResult(RESULT_CANCELED)
            finish()
        }
        // Reopens the editor on a stored photo, prefilled with the description of the current
        // step's last photo, or empty when the step has none, and marks the launch as an update.
        viewModel.onBackToEdit = { photoPath ->
            val currentStep = viewModel.flowManager.getCurrentStep()
            val description = currentStep?.photos?.lastOrNull()?.description ?: ""
            launchPhotoEditor(
                photoPath = photoPath,
                description = description,
                canAddMore = viewModel.isMultiple && viewModel.canAddMorePhotos,
                isUpdate = true
            )
        }
    }

    /**
     * isUpdate is not sent to the editor; it is kept in editUpdatesExistingPhoto until the result
     * arrives, while the three extras are the editor's inputs.
     */
    private fun launchPhotoEditor(
        photoPath: String,
        description: String = "",
        canAddMore: Boolean,
        isUpdate: Boolean
    ) {
        editUpdatesExistingPhoto = isUpdate
        val intent = Intent(this, ClaimPhotoEditActivity::class.java).apply {
            putExtra("photo_path", photoPath)
            putExtra("photo_description", description)
            putExtra("extra_can_add_more", canAddMore)
        }
        editPhotoLauncher.launch(intent)
    }

    private fun parseParams() {
        // API 33 added the typed getSerializableExtra; older releases use the deprecated untyped
        // form.
        val serializable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(EXTRA_PARAMS, HashMap::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(EXTRA_PARAMS)
        }

        @Suppress("UNCHECKED_CAST")
        val params = serializable as? Map<String, Any>
        // A missing extra or a value that is not a map leaves parseData uncalled.
        params?.let { viewModel.parseData(it) }
    }

    /**
     * Each collector runs in lifecycleScope until the activity is destroyed; a change of step
     * index refreshes every step-dependent view at once, while a new claim record rebuilds only
     * the progress tabs.
     */
    private fun observeViewModel() {
        lifecycleScope.launch {
            viewModel.cameraMode.collect { mode ->
                when (mode) {
                    // Entering either capture mode goes through showCaptureMode, which rebinds the
                    // camera; other modes leave the layout unchanged.
                    CameraMode.TAKE_PHOTO,
                    CameraMode.RE_TAKE -> showCaptureMode()
                    CameraMode.CONFIRM -> showConfirmMode()
                    else -> {}
                }
            }
        }

        lifecycleScope.launch {
            viewModel.flashMode.collect { mode: FlashMode ->
                updateFlashButton(mode)
            }
        }

        lifecycleScope.launch {
            // A null photo leaves the previous preview image in place.
            viewModel.currentPhoto.collect { bitmap ->
                if (bitmap != null) {
                    photoPreview.setImageBitmap(bitmap)
                }
            }
        }

        lifecycleScope.launch {
            viewModel.flowManager.currentFlatIndex.collect { _ ->
                updateStepIndicator()
                loadExampleImage()
                updateExampleDescription()
                setupProgressBar()
            }
        }

        lifecycleScope.launch {
            viewModel.flowManager.claimRecord.collect { record ->
                if (record != null) {
                    setupProgressBar()
                }
            }
        }
    }

    /**
     * Called on every return to a capture mode, so each retake gets a fresh camera binding;
     * without the permission it asks first and binds from the permission callback.
     */
    private fun showCaptureMode() {
        cameraContainer.visibility = View.VISIBLE
        infoSection.visibility = View.VISIBLE
        captureControls.visibility = View.VISIBLE
        flashButton.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
        photoPreviewContainer.visibility = View.GONE
        confirmControls.visibility = View.GONE
        descriptionContainer.visibility = View.GONE

        if (allPermissionsGranted()) {
            setupCamera()
        } else {
            Log.d(TAG, "Requesting camera permission")
            permissionLauncher.launch(REQUIRED_PERMISSIONS)
        }
    }

    /**
     * The close button keeps the visibility set in capture mode, so it stays usable here; add-more
     * is shown only when the view model allows multiple photos.
     */
    private fun showConfirmMode() {
        cameraContainer.visibility = View.GONE
        infoSection.visibility = View.GONE
        captureControls.visibility = View.GONE
        flashButton.visibility = View.GONE
        photoPreviewContainer.visibility = View.VISIBLE
        confirmControls.visibility = View.VISIBLE
        descriptionContainer.visibility = View.VISIBLE
        addMoreButton.visibility = if (viewModel.isMultiple) View.VISIBLE else View.GONE
    }

    private fun setupCamera() {
        Log.d(TAG, "setupCamera called")
        // Resets the guard so a flag left over from an earlier binding cannot block taps on the
        // new one.
        isTakingPhoto = false

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor because bindToLifecycle must be called on the
        // main thread.
        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                Log.d(TAG, "Got camera provider")

                // Unbinding first makes repeated calls replace the previous use cases instead of
                // adding to them.
                cameraProvider?.unbindAll()

                // Each rebind keeps the flash mode that the button shows.
                imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(viewModel.flashMode.value.toCameraXFlashMode())
                    .build()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

                // Binding to this activity's lifecycle starts and stops the camera with it;
                // imageCapture was assigned just above, so the non-null assertion holds.
                camera = cameraProvider?.bindToLifecycle(
                    this,
                    cameraSelector,
                    preview,
                    imageCapture!!
                )
                Log.d(TAG, "Camera setup complete")

            } catch (e: Exception) {
                // Failures are only logged; no toast is shown and the screen stays in capture
                // mode.
                Log.e(TAG, "Camera setup failed", e)
                e.printStackTrace()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun takePhoto() {
        Log.d(TAG, "takePhoto called, isTakingPhoto=$isTakingPhoto")

        if (isTakingPhoto) {
            Log.w(TAG, "Already taking photo, ignore this request")
            return
        }

        // A non-null local shadows the field; a tap before the first successful bind stops here.
        val imageCapture = imageCapture ?: run {
            Log.e(TAG, "ImageCapture is null")
            Toast.makeText(this, "相机未准备好", Toast.LENGTH_SHORT).show()
            return
        }

        isTakingPhoto = true
        Log.d(TAG, "Starting takePicture")

        // The in-memory callback is used instead of a file output, so the frame can be rotated and
        // cropped before anything is written.
        imageCapture.takePicture(
            cameraExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(imageProxy: ImageProxy) {
                    Log.d(TAG, "Capture success")

                    // The bitmap is built before the proxy is closed, because closing frees the
                    // image buffer that toBitmap reads from. It is turned upright by the frame's
                    // rotation, as the editor applies only the EXIF orientation.
                    val raw = imageProxy.toBitmap()
                    val rotation = imageProxy.imageInfo.rotationDegrees.toFloat()
                    val bitmap = if (rotation == 0f) raw else Bitmap.createBitmap(
                        raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(rotation) }, true
                    )
                    imageProxy.close()

                    runOnUiThread {
                        // The guard is cleared on the main thread, which is where takePhoto and
                        // setupCamera read and write it.
                        isTakingPhoto = false

                        // Example: a 4000x3000 frame becomes a 3000x3000 bitmap, which is then
                        // encoded as JPEG at quality 90.
                        val croppedBitmap = cropToSquare(bitmap)
                        // A millisecond timestamp keeps successive temp names apart; the file
                        // stays in the cache directory so the editor can open it by path.
                        val file = File(cacheDir, "temp_photo_${System.currentTimeMillis()}.jpg")
                        FileOutputStream(file).use { out: FileOutputStream ->
                            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        }

                        val photoPath = file.absolutePath

                        // isUpdate is false, so the editor's result will be stored as a new photo.
                        launchPhotoEditor(
                            photoPath = photoPath,
                            description = "",
                            canAddMore = viewModel.isMultiple && viewModel.canAddMorePhotos,
                            isUpdate = false
                        )
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e(TAG, "Capture error", exception)
                    runOnUiThread {
                        // Clearing the guard lets the user try again after a failed capture.
                        isTakingPhoto = false
                        Toast.makeText(
                            this@ClaimCameraFlowActivity,
                            "拍照失败: ${exception.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )
    }

    /**
     * Takes the largest centered square. Example: for 4000x3000, size is 3000, x = (4000 - 3000) /
     * 2 = 500 and y = 0, so 500 pixels are cut from each side; a square image keeps its full
     * frame.
     */
    private fun cropToSquare(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2

        return Bitmap.createBitmap(bitmap, x, y, size, size)
    }

    private fun selectImageFromGallery() {
        Log.d(TAG, "selectImageFromGallery called")
        imagePickerLauncher.launch("image/*")
    }

    /**
     * Decodes the picked image at full size, then crops, saves and opens it in the editor the same
     * way a camera capture is handled, as a new photo.
     */
    private fun handleSelectedImage(uri: Uri) {
        try {
            val inputStream = contentResolver.openInputStream(uri)
            val originalBitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            // decodeStream returns null for data it cannot decode, for example a uri that does not
            // point to an image.
            if (originalBitmap == null) {
                Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
                return
            }

            val croppedBitmap = cropToSquare(originalBitmap)
            val file = File(cacheDir, "temp_photo_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out: FileOutputStream ->
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            val photoPath = file.absolutePath

            launchPhotoEditor(
                photoPath = photoPath,
                description = "",
                canAddMore = viewModel.isMultiple && viewModel.canAddMorePhotos,
                isUpdate = false
            )

        } catch (e: Exception) {
            // A failure while opening, decoding or writing is reported in a toast, and the editor
            // is not launched.
            Log.e(TAG, "Failed to load image", e)
            Toast.makeText(this, "图片处理失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps the editor's result code to a view model action: OK stores the photo and advances,
     * add-more stores it as a new entry and stays on the step, and cancel and retake only clear
     * the update flag. Any other code leaves the flag set.
     */
    private fun handleEditPhotoResult(resultCode: Int, data: Intent?) {
        when (resultCode) {
            RESULT_OK -> {
                val photoPath = data?.getStringExtra("result_photo_path")
                val description = data?.getStringExtra("result_description") ?: ""

                // Read and then cleared, so a later launch cannot inherit this value.
                val isUpdate = editUpdatesExistingPhoto
                editUpdatesExistingPhoto = false

                // A missing path, a missing file or an image that cannot be decoded stores
                // nothing, although the flag has already been cleared.
                if (photoPath != null) {
                    val file = File(photoPath)
                    if (file.exists()) {
                        val bitmap = BitmapFactory.decodeFile(photoPath)
                        if (bitmap != null) {
                            // Example: after onBackToEdit the flag was true, so appendAsNewPhoto
                            // is false; after a fresh capture or pick it is true.
                            viewModel.onPhotoConfirmed(
                                bitmap = bitmap,
                                description = description,
                                context = this,
                                appendAsNewPhoto = !isUpdate,
                                advanceToNextStep = true
                            )
                        }
                        // The returned file is deleted once it has been read, whether or not
                        // decoding produced a bitmap.
                        file.delete()
                    }
                }
            }
            RESULT_CANCELED -> {
                editUpdatesExistingPhoto = false
            }
            // A retake carries no photo; it only clears the update flag.
            ClaimPhotoEditActivity.RESULT_CODE_RETAKE -> {
                editUpdatesExistingPhoto = false
            }
            // Add-more always stores the edited photo as a new entry (appendAsNewPhoto true,
            // advanceToNextStep false), whatever the flag said at launch.
            ClaimPhotoEditActivity.RESULT_CODE_ADD_MORE -> {
                val photoPath = data?.getStringExtra("result_photo_path")
                val description = data?.getStringExtra("result_description") ?: ""

                editUpdatesExistingPhoto = false

                if (photoPath != null) {
                    val file = File(photoPath)
                    if (file.exists()) {
                        val bitmap = BitmapFactory.decodeFile(photoPath)
                        if (bitmap != null) {
                            viewModel.onPhotoConfirmed(
                                bitmap = bitmap,
                                description = description,
                                context = this,
                                appendAsNewPhoto = true,
                                advanceToNextStep = false
                            )
                        }
                        file.delete()
                    }
                }
            }
        }
    }

    /**
     * Keeps the icon and the bound ImageCapture in step with the view model; while imageCapture is
     * still null, the next setupCamera takes the flash mode from the view model instead.
     */
    private fun updateFlashButton(mode: FlashMode) {
        val iconRes = when (mode) {
            FlashMode.OFF -> R.drawable.ic_flash_off
            FlashMode.ON -> R.drawable.ic_flash_on
            FlashMode.AUTO -> R.drawable.ic_flash_auto
        }
        flashButton.setImageResource(iconRes)
        imageCapture?.flashMode = when (mode) {
            FlashMode.OFF -> ImageCapture.FLASH_MODE_OFF
            FlashMode.ON -> ImageCapture.FLASH_MODE_ON
            FlashMode.AUTO -> ImageCapture.FLASH_MODE_AUTO
        }
    }

    /**
     * The index is shown as it is, and setupProgressBar treats the same value as one-based; an
     * index of 2 with 5 steps reads 2 of 5.
     */
    private fun updateStepIndicator() {
        val currentStep = viewModel.currentStepIndex
        val totalSteps = viewModel.totalSteps
        stepIndicatorText.text = "$currentStep of $totalSteps"
    }

    /**
     * A null or empty name hides the view. Otherwise Glide loads the resolved URL with a grey
     * placeholder and error image, and caches both the source and the transformed image on disk.
     */
    private fun loadExampleImage() {
        val imageName = viewModel.exampleImageName
        if (!imageName.isNullOrEmpty()) {
            val imageUrl = resolveExampleImageUrl(imageName)
            Log.d(TAG, "Loading example image: $imageUrl")

            Glide.with(this)
                .load(imageUrl)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(android.R.color.darker_gray)
                .error(android.R.color.darker_gray)
                .into(ivExampleImage)

            ivExampleImage.visibility = View.VISIBLE
        } else {
            ivExampleImage.visibility = View.GONE
        }
    }

    private fun resolveExampleImageUrl(imageName: String): String {
        if (imageName.startsWith("http://") || imageName.startsWith("https://")) {
            return imageName
        }
        val apiBaseUrl = "https://portal.example/mobile"
        // The comma list is trimmed and blank entries are dropped before a base is chosen by
        // position.
        val webUrls = "https://images-uat.example,https://images.example".split(",").map { it.trim() }.filter { it.isNotEmpty() }
        // Test environments use the first web URL, production the second
        val baseUrl = when {
            apiBaseUrl.contains("qa", ignoreCase = true) -> webUrls.firstOrNull()
            apiBaseUrl.contains("uat", ignoreCase = true) -> webUrls.firstOrNull()
            else -> webUrls.getOrNull(1) ?: webUrls.firstOrNull()
        } ?: ""
        // An empty list gives a blank base, and the bare name is returned for Glide to load as it
        // is.
        if (baseUrl.isBlank()) return imageName
        return baseUrl + "/static/claim-cam/examplephotos/" + imageName.removePrefix("/")
    }

    private fun updateExampleDescription() {
        tvExampleDescription.text = viewModel.exampleDescription
    }

    /**
     * Rebuilds the whole tab row on every call. With n titles it adds n tabs and n - 1 connector
     * lines, so 3 titles give 5 child views; an empty title list just clears the row.
     */
    private fun setupProgressBar() {
        val stepTitles = viewModel.stepTitles
        if (stepTitles.isEmpty()) {
            progressContainer.removeAllViews()
            return
        }

        val currentStepIndex = viewModel.currentStepIndex

        progressContainer.removeAllViews()

        for (i in stepTitles.indices) {
            val tabView = TextView(this).apply {
                text = stepTitles[i]
                textSize = 14f
                setTextColor(Color.WHITE)
                setPadding(32, 16, 32, 16)
                background = createRoundedBackground(
                    if (i == currentStepIndex - 1) Color.parseColor("#2196F3") else Color.parseColor("#80808080")
                )
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            progressContainer.addView(tabView)

            if (i < stepTitles.size - 1) {
                val line = View(this).apply {
                    setBackgroundColor(Color.parseColor("#80808080"))
                    // Each connector is 40 by 4 pixels and is placed only between two tabs, never
                    // after the last one.
                    layoutParams = LinearLayout.LayoutParams(40, 4)
                }
                progressContainer.addView(line)
            }
        }
    }

    /**
     * Builds a rectangle with a 50-pixel corner radius, filled with the given color, as a tab
     * background.
     */
    private fun createRoundedBackground(color: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 50f
            setColor(color)
        }
    }

    /**
     * Runs the check against baseContext; since the list holds only the camera permission, that
     * permission alone decides the result.
     */
    private fun allPermissionsGranted() = REQUIRED_PERMISSIONS.all {
        ContextCompat.checkSelfPermission(baseContext, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unbinding releases the camera, and shutdown stops the capture thread once any task already
     * queued on it has finished.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraProvider?.unbindAll()
        cameraExecutor.shutdown()
    }
}
