package com.ixtatia.broadcast.claim.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Transparent layer over the photo. A drag draws one mark in the current mode: ACTION_DOWN sets
 * the start, ACTION_MOVE previews the mark and ACTION_UP commits it. Committed marks are kept in
 * order so that undo removes the newest.
 */
class DrawingCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    enum class DrawMode { RECTANGLE, CIRCLE, LINE, NONE }

    /** One mark in view coordinates, with the pen it was drawn with. */
    private class Mark(
        val mode: DrawMode,
        val startX: Float,
        val startY: Float,
        var endX: Float,
        var endY: Float,
        val color: Int,
        val width: Float
    )

    var drawMode = DrawMode.NONE
    var penColor = Color.RED
    var penWidth = 10f

    private val marks = mutableListOf<Mark>()
    private var current: Mark? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    fun canUndo(): Boolean = marks.isNotEmpty()

    /** Removes the newest committed mark; does nothing when there is none. */
    fun undo() {
        if (marks.isEmpty()) return
        marks.removeAt(marks.size - 1)
        invalidate()
    }

    /** Draws the committed marks (not the one being dragged) on the given canvas. */
    fun drawMarks(canvas: Canvas) {
        marks.forEach { drawMark(canvas, it) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no tool chosen, touches pass through and nothing is drawn.
        if (drawMode == DrawMode.NONE) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                current = Mark(drawMode, event.x, event.y, event.x, event.y, penColor, penWidth)
            }
            MotionEvent.ACTION_MOVE -> {
                current?.apply { endX = event.x; endY = event.y }
            }
            MotionEvent.ACTION_UP -> {
                current?.let { mark ->
                    mark.endX = event.x
                    mark.endY = event.y
                    // A tap without a drag leaves no mark.
                    if (mark.endX != mark.startX || mark.endY != mark.startY) marks.add(mark)
                }
                current = null
            }
            MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawMarks(canvas)
        current?.let { drawMark(canvas, it) }
    }

    private fun drawMark(canvas: Canvas, mark: Mark) {
        paint.color = mark.color
        paint.strokeWidth = mark.width
        val left = minOf(mark.startX, mark.endX)
        val top = minOf(mark.startY, mark.endY)
        val right = maxOf(mark.startX, mark.endX)
        val bottom = maxOf(mark.startY, mark.endY)
        when (mark.mode) {
            DrawMode.RECTANGLE -> canvas.drawRect(left, top, right, bottom, paint)
            // The oval fills the dragged box.
            DrawMode.CIRCLE -> canvas.drawOval(left, top, right, bottom, paint)
            DrawMode.LINE -> canvas.drawLine(mark.startX, mark.startY, mark.endX, mark.endY, paint)
            DrawMode.NONE -> Unit
        }
    }
}
