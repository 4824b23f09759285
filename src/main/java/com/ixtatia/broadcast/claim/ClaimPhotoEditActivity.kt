/*
 * Shows one photo from a file path in an annotation view, lets the user draw shapes on it and type
 * a description, then reports back to the caller. onCreate runs initViews, then loadPhoto, then
 * setupListeners, because the later two use the view references that initViews assigns. Confirm
 * and Add More write the annotated bitmap to a new JPEG in the cache directory and return its path
 * and the description. Retake and Back finish with only a result code. Tool buttons map the
 * activity's ToolMode onto the canvas draw mode, and canvas touches keep the undo button in step
 * with the canvas history.
 */
package com.ixtatia.broadcast.claim

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.exifinterface.media.ExifInterface
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.claim.views.DrawingCanvasView
import com.ixtatia.broadcast.claim.views.ImageAnnotateView
import java.io.File
import java.io.FileOutputStream

/**
 * Activity for editing a claim photo (annotation + description).
 */
class ClaimPhotoEditActivity : AppCompatActivity() {

    /**
     * Extra keys are read from the launching intent, and result keys are written into the intent
     * returned to the caller.
     */
    companion object {
        // Extras (intent keys)
        const val EXTRA_PHOTO_PATH = "photo_path"
        const val EXTRA_PHOTO_DESCRIPTION = "photo_description"
        /**
         * When this extra is absent it defaults to false, so the Add More button is hidden.
         */
        const val EXTRA_CAN_ADD_MORE = "extra_can_add_more"

        // Result keys
        const val RESULT_PHOTO_PATH = "result_photo_path"
        const val RESULT_DESCRIPTION = "result_description"

        /**
         * These codes let the caller tell the two extra actions apart from RESULT_OK (-1) and
         * RESULT_CANCELED (0).
         */
        const val RESULT_CODE_RETAKE = 100
        const val RESULT_CODE_ADD_MORE = 101
        // Standard result code is RESULT_OK (-1)
    }

    /** Tool selection mode for annotation drawing */
    enum class ToolMode { PEN, RECT, CIRCLE, LINE, NONE }

    // --- View refs ---
    private lateinit var imageAnnotateView: ImageAnnotateView
    private lateinit var toolbarContainer: LinearLayout
    private var currentToolMode = ToolMode.PEN

    private lateinit var btnRect: ImageButton
    private lateinit var btnCircle: ImageButton
    private lateinit var btnLine: ImageButton
    private lateinit var btnUndo: ImageButton

    private lateinit var btnRetake: Button
    private lateinit var btnAddMore: Button
    private lateinit var btnConfirm: Button

    // Description input
    private lateinit var etDescription: EditText
    private lateinit var ivEditIcon: ImageView

    // --- State ---
    private var photoPath: String? = null
    private var canAddMore = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_claim_photo_edit)

        // The content draws edge to edge with the navigation bar hidden, and a swipe brings the
        // bars back only for a moment.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // This order matters: loadPhoto and setupListeners touch lateinit views that would throw
        // if initViews had not run first.
        initViews()
        loadPhoto()
        setupListeners()

        // Handle back press
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back finishes with no data intent, so any drawing and typed description are
                // discarded.
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        })
    }

    private fun initViews() {
        imageAnnotateView = findViewById(R.id.imageAnnotateView)
        toolbarContainer = findViewById(R.id.toolbarContainer)
        btnRect = findViewById(R.id.btnRect)
        btnCircle = findViewById(R.id.btnCircle)
        btnLine = findViewById(R.id.btnLine)
        btnUndo = findViewById(R.id.btnUndo)
        btnRetake = findViewById(R.id.btnRetake)
        btnAddMore = findViewById(R.id.btnAddMore)
        btnConfirm = findViewById(R.id.btnConfirm)
        etDescription = findViewById(R.id.etDescription)
        ivEditIcon = findViewById(R.id.ivEditIcon)

        // Make the image view square once it has been laid out
        imageAnnotateView.post {
            // post defers this until after layout, so width holds the measured value. For example,
            // a view 1080 px wide gets a height of 1080.
            val w = imageAnnotateView.width
            val lp = imageAnnotateView.layoutParams
            lp.height = w
            imageAnnotateView.layoutParams = lp
        }

        // Toggle edit icon visibility based on text
        etDescription.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The icon shows only while the field is empty. The setText call in loadPhoto also
                // fires this.
                ivEditIcon.visibility = if (s.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun loadPhoto() {
        // If no path is given, no image is set, no toast appears, and the activity stays open.
        photoPath = intent.getStringExtra(EXTRA_PHOTO_PATH)
        val existingDescription = intent.getStringExtra(EXTRA_PHOTO_DESCRIPTION)
        canAddMore = intent.getBooleanExtra(EXTRA_CAN_ADD_MORE, false)

        // Show/hide Add More button
        btnAddMore.visibility = if (canAddMore) View.VISIBLE else View.GONE

        photoPath?.let { path ->
            val bitmap = loadBitmapWithCorrectOrientation(path)
            if (bitmap != null) {
                imageAnnotateView.setImage(bitmap)
            } else {
                Toast.makeText(this, "Failed to load photo", Toast.LENGTH_SHORT).show()
                // finish does not leave this method, so the description and pen defaults below are
                // still applied.
                finish()
            }
        }

        // A non-empty existing description fires the watcher and hides the edit icon.
        etDescription.setText(existingDescription ?: "")

        // Default pen: red, width 10
        imageAnnotateView.setPenColor(Color.RED)
        imageAnnotateView.setPenWidth(10f)
    }

    private fun loadBitmapWithCorrectOrientation(path: String): Bitmap? {
        return try {
            // decodeFile gives null for a missing or undecodable file, and loadPhoto then shows a
            // toast and finishes.
            val bitmap = BitmapFactory.decodeFile(path) ?: return null

            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            // Example of the applied turn: ROTATE_90 gives 90°, and NORMAL or a missing tag gives
            // 0°, an identity matrix.
            val matrix = Matrix()
            var degrees = 0f
            // Mirrored orientations such as FLIP_HORIZONTAL or TRANSPOSE fall to else, so they get
            // no rotation and no flip.
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270f
                else -> degrees = 0f
            }

            // Apply EXIF rotation
            matrix.postRotate(degrees)

            // A 90° or 270° turn swaps the dimensions, for example 4000x3000 becomes 3000x4000.
            // Passing true enables filtering while transforming.
            val rotated = Bitmap.createBitmap(
                bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
            )
            // createBitmap can hand back the source object itself. The source is recycled only
            // when a separate bitmap was made, so the returned bitmap is never recycled.
            if (rotated != bitmap) bitmap.recycle()
            rotated
        } catch (e: Exception) {
            // Any exception, such as a failure reading EXIF, yields null, which loadPhoto treats
            // the same as a failed decode.
            e.printStackTrace()
            null
        }
    }

    private fun setupListeners() {
        // Tool buttons
        btnRect.setOnClickListener { setToolMode(ToolMode.RECT) }
        btnCircle.setOnClickListener { setToolMode(ToolMode.CIRCLE) }
        btnLine.setOnClickListener { setToolMode(ToolMode.LINE) }

        // Undo
        btnUndo.setOnClickListener {
            imageAnnotateView.undo()
            // Refreshing after undo disables the button once the history is empty.
            updateUndoButton()
        }

        // Actions
        btnRetake.setOnClickListener {
            // Retake returns no intent, so the caller receives no path or description.
            setResult(RESULT_CODE_RETAKE)
            finish()
        }

        btnAddMore.setOnClickListener {
            saveAndFinish(RESULT_CODE_ADD_MORE)
        }

        btnConfirm.setOnClickListener {
            saveAndFinish(Activity.RESULT_OK)
        }

        // Refresh the undo button on canvas touches without consuming them
        imageAnnotateView.canvas.setOnTouchListener { view, _ ->
            view.post { updateUndoButton() }
            // Returning false lets the canvas still handle the event. The refresh is posted so
            // that it sees the stroke this event completes.
            false
        }
    }

    // Helper to toggle tools
    private fun setToolMode(mode: ToolMode) {
        currentToolMode = mode
        // Visual feedback for tools
        btnRect.alpha = if (mode == ToolMode.RECT) 1.0f else 0.5f
        btnCircle.alpha = if (mode == ToolMode.CIRCLE) 1.0f else 0.5f
        btnLine.alpha = if (mode == ToolMode.LINE) 1.0f else 0.5f

        // Connect to canvas view
        val toolMode = when (mode) {
            // PEN has no button here and falls to else, so it maps to DrawMode.NONE like NONE
            // does.
            ToolMode.RECT -> DrawingCanvasView.DrawMode.RECTANGLE
            ToolMode.CIRCLE -> DrawingCanvasView.DrawMode.CIRCLE
            ToolMode.LINE -> DrawingCanvasView.DrawMode.LINE
            else -> DrawingCanvasView.DrawMode.NONE
        }

        imageAnnotateView.setDrawMode(toolMode)
    }

    private fun updateUndoButton() {
        // Both the enabled state and the alpha follow canUndo: alpha is 1.0 when an undo is
        // possible and 0.3 otherwise.
        btnUndo.isEnabled = imageAnnotateView.canUndo()
        btnUndo.alpha = if (imageAnnotateView.canUndo()) 1.0f else 0.3f
    }

    private fun saveAndFinish(resultCode: Int) {
        try {
            // A null bitmap shows a toast and returns without setting a result, so the user stays
            // on this screen.
            val annotatedBitmap = imageAnnotateView.annotatedBitmap ?: run {
                Toast.makeText(this, "Failed to save photo", Toast.LENGTH_SHORT).show()
                return
            }

            // The timestamp gives each save a new file name, so a path returned earlier is not
            // overwritten by a later save.
            val outputFile = File(cacheDir, "edited_photo_${System.currentTimeMillis()}.jpg")
            // use closes the stream even if compress throws. Quality 90 is on JPEG's 0–100 scale.
            FileOutputStream(outputFile).use { out ->
                annotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }

            val resultIntent = Intent().apply {
                putExtra(RESULT_PHOTO_PATH, outputFile.absolutePath)
                // The description is sent as typed; an empty field sends an empty string, never
                // null.
                putExtra(RESULT_DESCRIPTION, etDescription.text.toString())
            }
            setResult(resultCode, resultIntent)
            finish()
        } catch (e: Exception) {
            // On failure no result is set and the activity stays open, and a partly written file
            // may remain in the cache directory.
            Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
