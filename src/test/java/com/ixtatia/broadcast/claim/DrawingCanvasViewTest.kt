/*
 * Checks the drawing rules of ImageAnnotateView by reading pixels back from annotatedBitmap after
 * touch events sent to its canvas. setUp gives every test a laid-out 100x100 view holding a white
 * 100x100 photo, with a red 4-pixel pen. That makes view and photo coordinates equal. The drag
 * helper sends down, move and up events through touch. The tests then check which marks are
 * committed, previewed or undone. assertColor is top-level so the screen tests in this package
 * reuse it.
 */
package com.ixtatia.broadcast.claim

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.ixtatia.broadcast.claim.views.DrawingCanvasView.DrawMode
import com.ixtatia.broadcast.claim.views.ImageAnnotateView
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import kotlin.math.abs

/** Fails unless each channel of actual is within 60 of expected (antialiasing, JPEG). */
fun assertColor(expected: Int, actual: Int) {
    // Shifts of 16, 8 and 0 take the red, green and blue bytes, and alpha is never compared. For
    // example, expected 0xFFFF0000 against 0xFFE03030 differs by 31, 48 and 48, so it passes.
    val close = listOf(16, 8, 0).all { abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 60 }
    assertTrue("expected #%06X, got #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF), close)
}

/** Drawing and undo rules of the annotation layer, read back from annotatedBitmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingCanvasViewTest {

    /**
     * Assigned fresh in setUp before each test.
     */
    private lateinit var view: ImageAnnotateView

    @Before
    fun setUp() {
        // A 100x100 white photo in a 100x100 view: view and photo coordinates are the same.
        view = ImageAnnotateView(RuntimeEnvironment.getApplication())
        // The view is measured and laid out before setImage, so the image is placed in a view that
        // already has its size.
        view.measure(exactly(100), exactly(100))
        view.layout(0, 0, 100, 100)
        view.setImage(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        view.setPenColor(Color.RED)
        view.setPenWidth(4f)
    }

    @Test
    fun noToolOrTapDrawsNothingAndMovePreviewsWithoutCommitting() {
        // A view that was never given an image has no annotated bitmap.
        assertNull(ImageAnnotateView(RuntimeEnvironment.getApplication()).annotatedBitmap)
        // No tool chosen: the canvas does not take the drag.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 20f, 20f))
        drag(20f, 20f, 80f, 80f)
        assertFalse(view.canUndo())

        view.setDrawMode(DrawMode.RECTANGLE)
        // A drag that starts and ends on the same point adds no mark.
        drag(30f, 30f, 30f, 30f)
        assertFalse(view.canUndo())

        touch(MotionEvent.ACTION_DOWN, 20f, 20f)
        touch(MotionEvent.ACTION_MOVE, 80f, 80f)
        assertFalse(view.canUndo())
        // During a move the shape is only previewed and is left out of annotatedBitmap. The pixel
        // on the rectangle's left edge stays white until the up event commits it.
        assertColor(Color.WHITE, view.annotatedBitmap!!.getPixel(20, 50))
        touch(MotionEvent.ACTION_UP, 80f, 80f)
        assertTrue(view.canUndo())
        assertColor(Color.RED, view.annotatedBitmap!!.getPixel(20, 50))
    }

    @Test
    fun eachToolDrawsItsShapeWithThePenOfItsDrag() {
        view.setDrawMode(DrawMode.RECTANGLE)
        drag(10f, 10f, 40f, 40f)
        view.setDrawMode(DrawMode.CIRCLE)
        view.setPenColor(Color.GREEN)
        drag(50f, 10f, 90f, 50f)
        view.setDrawMode(DrawMode.LINE)
        view.setPenColor(Color.BLUE)
        drag(10f, 60f, 90f, 95f)

        val b = view.annotatedBitmap!!
        // Rectangle: red outline, white inside
        assertColor(Color.RED, b.getPixel(10, 25))
        assertColor(Color.WHITE, b.getPixel(25, 25))
        // Oval in its box: green at the left middle, the box corner untouched
        assertColor(Color.GREEN, b.getPixel(50, 30))
        // This pixel sits just inside the corner of the bounding box (50..90, 10..50), which the
        // oval does not reach.
        assertColor(Color.WHITE, b.getPixel(51, 11))
        // Line: blue on its middle, white beside it
        assertColor(Color.BLUE, b.getPixel(50, 78))
        assertColor(Color.WHITE, b.getPixel(50, 65))
    }

    @Test
    fun undoRemovesTheNewestMarkFirst() {
        view.setDrawMode(DrawMode.RECTANGLE)
        drag(10f, 10f, 40f, 40f)
        view.setDrawMode(DrawMode.LINE)
        drag(10f, 60f, 90f, 60f)

        // The line drawn last goes first, and the rectangle stays.
        view.undo()
        assertColor(Color.WHITE, view.annotatedBitmap!!.getPixel(50, 60))
        assertColor(Color.RED, view.annotatedBitmap!!.getPixel(10, 25))
        view.undo()
        assertFalse(view.canUndo())
        assertColor(Color.WHITE, view.annotatedBitmap!!.getPixel(10, 25))
        // Undo with nothing left does nothing, and canUndo stays false.
        view.undo()
        assertFalse(view.canUndo())
    }

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    private fun touch(action: Int, x: Float, y: Float): Boolean {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        // The result of dispatchTouchEvent is returned and the event recycled in the same
        // expression.
        return view.canvas.dispatchTouchEvent(event).also { event.recycle() }
    }

    private fun drag(x1: Float, y1: Float, x2: Float, y2: Float) {
        touch(MotionEvent.ACTION_DOWN, x1, y1)
        touch(MotionEvent.ACTION_MOVE, x2, y2)
        touch(MotionEvent.ACTION_UP, x2, y2)
    }
}
