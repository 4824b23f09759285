package com.ixtatia.broadcast.claim.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * The photo, shown fit-center, with a [DrawingCanvasView] over it for marks.
 */
class ImageAnnotateView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    val canvas = DrawingCanvasView(context)
    private var image: Bitmap? = null

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(canvas, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The photo at its own pixel size with the committed marks drawn on it, or null before an
     * image is set. Marks are mapped from view coordinates to the photo's pixels.
     */
    val annotatedBitmap: Bitmap?
        get() {
            val source = image ?: return null
            val result = source.copy(Bitmap.Config.ARGB_8888, true)
            val out = Canvas(result)
            out.concat(viewToImageMatrix(source))
            canvas.drawMarks(out)
            return result
        }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
        imageView.setImageBitmap(bitmap)
    }

    fun setPenColor(color: Int) {
        canvas.penColor = color
    }

    fun setPenWidth(width: Float) {
        canvas.penWidth = width
    }

    fun setDrawMode(mode: DrawingCanvasView.DrawMode) {
        canvas.drawMode = mode
    }

    fun undo() = canvas.undo()

    fun canUndo(): Boolean = canvas.canUndo()

    /** Inverse of the fit-center placement; identity while the view has no size. */
    private fun viewToImageMatrix(bitmap: Bitmap): Matrix {
        val matrix = Matrix()
        if (width == 0 || height == 0) return matrix
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val dx = (width - bitmap.width * scale) / 2f
        val dy = (height - bitmap.height * scale) / 2f
        matrix.postTranslate(-dx, -dy)
        matrix.postScale(1f / scale, 1f / scale)
        return matrix
    }
}
