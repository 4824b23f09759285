package com.ixtatia.broadcast.claim.views

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that shows its drawable fit-center and zooms by pinch or double-tap through the
 * image matrix. While zoomed, a drag pans the image.
 */
class ZoomableImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    companion object {
        private const val MAX_SCALE = 4f
        private const val DOUBLE_TAP_SCALE = 2f
    }

    // Fit-center placement of the drawable, and the user's zoom and pan on top of it
    private val fitMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private var zoomed = false
    private var onZoomStateChanged: ((Boolean) -> Unit)? = null
    // False while the super constructor runs, before the fields above exist
    private var ready = false

    private val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    }

    private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (zoomed) resetZoom() else zoomBy(DOUBLE_TAP_SCALE, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (!zoomed) return false
            zoomMatrix.postTranslate(-dx, -dy)
            applyMatrix()
            return true
        }
    }

    // Double-tap toggles the zoom, so double-tap-and-drag scaling is turned off.
    private val scaleDetector = ScaleGestureDetector(context, scaleListener).apply { isQuickScaleEnabled = false }
    private val gestureDetector = GestureDetector(context, gestureListener)

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    fun setOnZoomStateChanged(listener: (Boolean) -> Unit) {
        onZoomStateChanged = listener
    }

    /** Back to fit-center; reports not-zoomed if it was zoomed. */
    fun resetZoom() {
        zoomMatrix.reset()
        applyMatrix()
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) updateFitMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateFitMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Keeps a parent from taking over the drag while the image is zoomed.
        parent?.requestDisallowInterceptTouchEvent(zoomed)
        return true
    }

    private fun updateFitMatrix() {
        fitMatrix.reset()
        val d = drawable
        if (d != null && width > 0 && height > 0 && d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            fitMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        applyMatrix()
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        // The total zoom stays between fit (1) and MAX_SCALE.
        val current = currentScale()
        val target = (current * factor).coerceIn(1f, MAX_SCALE)
        zoomMatrix.postScale(target / current, target / current, focusX, focusY)
        applyMatrix()
    }

    private fun currentScale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    private fun applyMatrix() {
        if (currentScale() <= 1.01f) zoomMatrix.reset() else keepInside()
        drawMatrix.set(fitMatrix)
        drawMatrix.postConcat(zoomMatrix)
        imageMatrix = drawMatrix
        val nowZoomed = !zoomMatrix.isIdentity
        if (nowZoomed != zoomed) {
            zoomed = nowZoomed
            onZoomStateChanged?.invoke(nowZoomed)
        }
    }

    /** Pans back so the zoomed area still covers the whole view (no empty margin). */
    private fun keepInside() {
        val area = RectF(0f, 0f, width.toFloat(), height.toFloat())
        zoomMatrix.mapRect(area)
        var dx = 0f
        var dy = 0f
        if (area.left > 0f) dx = -area.left
        if (area.right < width) dx = width - area.right
        if (area.top > 0f) dy = -area.top
        if (area.bottom < height) dy = height - area.bottom
        zoomMatrix.postTranslate(dx, dy)
    }
}
