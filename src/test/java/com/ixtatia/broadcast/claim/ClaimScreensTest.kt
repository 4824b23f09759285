/*
 * Opens each native claim screen straight from an intent under Robolectric with native graphics
 * and drives it through its own views and back handling. Each test builds its activity with
 * setup(), then uses Shell.idle or Shell.waitFor before reading views that fill in later. The
 * photo editor is fed a JPEG written to the cache directory by writeJpeg, and touch gestures go
 * through the touch helper. Results are read back from the activity shadow, so the tests check
 * result codes, result extras and isFinishing rather than any caller.
 */
package com.ixtatia.broadcast.claim

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ixtatia.broadcast.R
import com.ixtatia.broadcast.Shell
import com.ixtatia.broadcast.claim.views.ImageAnnotateView
import com.ixtatia.broadcast.claim.views.ZoomableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.HashMap

/** Each native claim screen opened by intent, driven through its own views. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClaimScreensTest {

    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun grantCamera() {
        // Runs before every test; the claim screens here can reach camera code, which the granted
        // permission lets through.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    /**
     * Writes a solid-color ARGB_8888 bitmap as a JPEG at quality 95 and returns the file. A width
     * and height written this way come back unchanged when decoded.
     */
    private fun writeJpeg(name: String, width: Int, height: Int, color: Int): File {
        val file = File(app.cacheDir, name)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file
    }

    /**
     * All three extras are read by the editor; "Front bumper" is what the confirm test expects
     * back as RESULT_DESCRIPTION.
     */
    private fun editIntent(photo: File) = Intent(app, ClaimPhotoEditActivity::class.java)
        .putExtra(ClaimPhotoEditActivity.EXTRA_PHOTO_PATH, photo.absolutePath)
        .putExtra(ClaimPhotoEditActivity.EXTRA_PHOTO_DESCRIPTION, "Front bumper")
        .putExtra(ClaimPhotoEditActivity.EXTRA_CAN_ADD_MORE, true)

    /**
     * The event time defaults to the down time, so a single call is an instant event. Passing an
     * explicit downTime and a later time builds the multi-event timing a double tap needs. Each
     * event is recycled after dispatch.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, downTime: Long = SystemClock.uptimeMillis(), at: Long = downTime) {
        val event = MotionEvent.obtain(downTime, at, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    @Test
    fun photoEditDrawsUndoesAndConfirmsAnAnnotatedJpeg() {
        // 100x200 on disk with no EXIF orientation, so the editor shows and saves it as it is.
        val photo = writeJpeg("edit.jpg", 100, 200, Color.WHITE)
        // setup() runs the lifecycle through resume, and Shell.idle lets the layout settle so the
        // annotate view has a size.
        val activity = Robolectric.buildActivity(ClaimPhotoEditActivity::class.java, editIntent(photo)).setup().get()
        Shell.idle()
        // The editor runs with no action bar.
        assertNull(activity.supportActionBar)
        val annotate = activity.findViewById<ImageAnnotateView>(R.id.imageAnnotateView)
        val canvas = annotate.canvas
        assertTrue(annotate.width > 0 && annotate.height > 0)

        // Drags a rectangle in view coordinates from (100,100) to (200,200) on the drawing canvas.
        fun dragRect() {
            touch(canvas, MotionEvent.ACTION_DOWN, 100f, 100f)
            touch(canvas, MotionEvent.ACTION_MOVE, 200f, 200f)
            touch(canvas, MotionEvent.ACTION_UP, 200f, 200f)
        }
        // The rectangle tool has to be picked first, because the canvas draws nothing until a tool
        // is chosen.
        activity.findViewById<View>(R.id.btnRect).performClick()
        dragRect()
        Shell.idle()
        assertTrue(annotate.canUndo())
        assertTrue(activity.findViewById<View>(R.id.btnUndo).isEnabled)
        // Undo takes the only mark away, so canUndo turns false and the later confirm saves just
        // the second drag.
        activity.findViewById<View>(R.id.btnUndo).performClick()
        assertFalse(annotate.canUndo())
        dragRect()
        // Confirm ends with RESULT_OK and returns the saved path and the unchanged description.
        activity.findViewById<View>(R.id.btnConfirm).performClick()

        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals("Front bumper", shadow.resultIntent.getStringExtra(ClaimPhotoEditActivity.RESULT_DESCRIPTION))
        val saved = BitmapFactory.decodeFile(shadow.resultIntent.getStringExtra(ClaimPhotoEditActivity.RESULT_PHOTO_PATH))
        assertEquals(100, saved.width)
        assertEquals(200, saved.height)
        // The photo is shown fit-center; the rectangle's left edge (view x 100) maps back to it.
        val scale = minOf(annotate.width / 100f, annotate.height / 200f)
        // The offset term is the empty margin left by fit-center. For a 300x400 view, scale =
        // min(3, 2) = 2, the photo spans x 50..250, so left = (100 - 50) / 2 = 25 and middle =
        // (150 - 0) / 2 = 75.
        val left = ((100f - (annotate.width - 100 * scale) / 2f) / scale).toInt()
        val middle = ((150f - (annotate.height - 200 * scale) / 2f) / scale).toInt()
        // The pixel on the rectangle's left edge is red. Fifteen photo pixels to its right lie
        // inside the outline and stay white.
        assertColor(Color.RED, saved.getPixel(left, middle))
        assertColor(Color.WHITE, saved.getPixel(left + 15, middle))
    }

    @Test
    fun photoEditAddMoreRetakeAndBackReturnTheirCodes() {
        val photo = writeJpeg("codes.jpg", 120, 120, Color.GRAY)
        // A fresh editor is opened for each button, because every button finishes its own
        // activity.
        fun open() = Robolectric.buildActivity(ClaimPhotoEditActivity::class.java, editIntent(photo)).setup().get()

        val addMore = open()
        addMore.findViewById<Button>(R.id.btnAddMore).performClick()
        assertEquals(ClaimPhotoEditActivity.RESULT_CODE_ADD_MORE, shadowOf(addMore).resultCode)
        // Add-more also returns the saved photo path, and that file exists.
        assertTrue(File(shadowOf(addMore).resultIntent.getStringExtra(ClaimPhotoEditActivity.RESULT_PHOTO_PATH)!!).isFile)

        val retake = open()
        retake.findViewById<Button>(R.id.btnRetake).performClick()
        assertEquals(ClaimPhotoEditActivity.RESULT_CODE_RETAKE, shadowOf(retake).resultCode)
        assertTrue(retake.isFinishing)

        val back = open()
        // Back yields RESULT_CANCELED.
        back.onBackPressedDispatcher.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertTrue(back.isFinishing)
    }

    @Test
    fun imagePreviewGridDetailZoomFitAndBack() {
        val urls = arrayListOf(Color.RED, Color.GREEN, Color.BLUE).mapIndexed { i, c ->
            "file://" + writeJpeg("preview$i.jpg", 60, 40, c).absolutePath
        }
        val intent = Intent(app, ClaimImagePreviewActivity::class.java)
            .putStringArrayListExtra(ClaimImagePreviewActivity.EXTRA_URLS, ArrayList(urls))
        val activity = Robolectric.buildActivity(ClaimImagePreviewActivity::class.java, intent).setup().get()
        assertNull(activity.supportActionBar)
        val grid = activity.findViewById<RecyclerView>(R.id.gridRecyclerView)
        val pager = activity.findViewById<ViewPager2>(R.id.detailPager)
        // The lambda gives null until the third grid cell is an ImageView with a drawable. That
        // means all three thumbnails have loaded.
        Shell.waitFor { (grid.getChildAt(2) as? ImageView)?.drawable }
        assertEquals(3, grid.childCount)

        // Tapping the second thumbnail opens the detail pager at that page and hides the grid.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        Shell.idle()
        // The label is one-based, current over total.
        assertEquals("2 / 3", activity.findViewById<TextView>(R.id.pageLabel).text.toString())
        assertEquals(View.GONE, grid.visibility)
        // ViewPager2 keeps its pages in an internal RecyclerView, which is its first child.
        val pages = pager.getChildAt(0) as RecyclerView
        val image = pages.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ZoomableImageView>(R.id.detailImage)

        // Double-tap zooms in and locks paging.
        val t = SystemClock.uptimeMillis()
        // Two taps 150 ms apart, each 50 ms long, fall within the platform's double-tap timeout.
        touch(image, MotionEvent.ACTION_DOWN, 50f, 50f, t)
        touch(image, MotionEvent.ACTION_UP, 50f, 50f, t, t + 50)
        touch(image, MotionEvent.ACTION_DOWN, 50f, 50f, t + 150)
        touch(image, MotionEvent.ACTION_UP, 50f, 50f, t + 150, t + 200)
        // While zoomed in, swiping the pager is switched off, so drags pan the image.
        assertFalse(pager.isUserInputEnabled)

        // Fit resets the zoom and gives swiping back to the pager without closing the screen.
        activity.findViewById<View>(R.id.fitButton).performClick()
        assertTrue(pager.isUserInputEnabled)
        assertFalse(activity.isFinishing)

        // The first back press leaves the detail view for the grid. Only the second press finishes
        // the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, grid.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraFlowShowsStepIndicatorAndTabs() {
        // Builds the params the flow reads: a record with one group holding three titled steps.
        // HashMap keeps the extra Serializable.
        val steps = listOf("Front", "Side", "Rear").map { mapOf("title" to it) }
        val params = HashMap<String, Any>().apply {
            put("record", hashMapOf("id" to "rec-2", "groups" to listOf(mapOf("title" to "Car", "steps" to steps))))
        }
        val intent = Intent(app, ClaimCameraFlowActivity::class.java).putExtra(ClaimCameraFlowActivity.EXTRA_PARAMS, params)
        val activity = Robolectric.buildActivity(ClaimCameraFlowActivity::class.java, intent).setup().get()
        Shell.idle()

        // The step indicator starts at the first of the three steps.
        assertEquals("1 of 3", activity.findViewById<TextView>(R.id.stepIndicatorText).text.toString())
        val tabs = activity.findViewById<LinearLayout>(R.id.progressContainer)
        // Three tabs with a connector between each pair
        assertEquals(5, tabs.childCount)
        assertEquals("Front", (tabs.getChildAt(0) as TextView).text.toString())
        // Before any capture the capture controls show and the confirm controls are hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.captureControls).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.confirmControls).visibility)
    }
}
