/*
 * Collects a drawn unlock pattern and paints it. onTouchEvent adds the dot under the finger to
 * cells on down and move, then hands the joined digits to listener on release and clears them.
 * onDraw reads the same cells and finger position to mark the chosen dots, join them in order and
 * trail a line to the finger. Hit testing and drawing both place dots through cellSize, centerX
 * and centerY, so they agree on positions.
 */
package app.pattern

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 3 x 3 dots; a finger drawn across them connects each dot it reaches once. The pattern is the
 * dot numbers in order (0 top left .. 8 bottom right), e.g. "0125"; it is reported on release.
 */
class PatternView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    fun interface Listener {
        fun onPatternDrawn(pattern: String)
    }

    var listener: Listener? = null

    /**
     * Chosen dots in the order reached, with no duplicates; emptied on release and on cancel.
     */
    private val cells = ArrayList<Int>()
    /**
     * Last finger position, kept for the line from the last dot to the finger.
     */
    private var fingerX = 0f
    private var fingerY = 0f

    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(30, 136, 229)
        strokeWidth = 12f
    }

    /**
     * Square grid on the shorter side, anchored top left. Example: a 300 x 450 view gives 100 px
     * cells, and the lowest 150 px are never used.
     */
    private fun cellSize() = minOf(width, height) / 3f

    private fun centerX(cell: Int) = (cell % 3 + 0.5f) * cellSize()

    private fun centerY(cell: Int) = (cell / 3 + 0.5f) * cellSize()

    /**
     * The dot under (x, y), within a third of a cell from its centre, or -1.
     */
    private fun cellAt(x: Float, y: Float): Int {
        val size = cellSize()
        // Before layout the size is 0, and dividing by it must be avoided.
        if (size <= 0f) return -1
        // toInt truncates toward zero, so x just left of the view gives column 0. The distance
        // test below rejects such points.
        val column = (x / size).toInt()
        val row = (y / size).toInt()
        if (column !in 0..2 || row !in 0..2) return -1
        val cell = row * 3 + column
        val dx = x - centerX(cell)
        val dy = y - centerY(cell)
        // Example with size 100: touch (160, 40) is column 1, row 0, cell 1, centre (150, 50). 10
        // squared plus 10 squared is 200, within 33.3 squared, so cell 1 is returned.
        return if (dx * dx + dy * dy <= (size / 3f) * (size / 3f)) cell else -1
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        fingerX = event.x
        fingerY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val cell = cellAt(event.x, event.y)
                if (cell >= 0 && cell !in cells) cells.add(cell)
            }
            MotionEvent.ACTION_UP -> {
                val pattern = cells.joinToString("")
                cells.clear()
                // A release that touched no dot reports nothing.
                if (pattern.isNotEmpty()) listener?.onPatternDrawn(pattern)
            }
            MotionEvent.ACTION_CANCEL -> cells.clear()
        }
        invalidate()
        // Returning true on ACTION_DOWN is what keeps the move and up events coming.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Dots are drawn at an eighth of a cell, smaller than the third of a cell that counts as a
        // hit.
        val radius = cellSize() / 8f
        for (cell in 0..8) {
            canvas.drawCircle(centerX(cell), centerY(cell), radius, if (cell in cells) linePaint else dotPaint)
        }
        for (i in 1 until cells.size) {
            canvas.drawLine(centerX(cells[i - 1]), centerY(cells[i - 1]), centerX(cells[i]), centerY(cells[i]), linePaint)
        }
        if (cells.isNotEmpty()) {
            // After release cells is empty, so the trailing line disappears with the next draw.
            canvas.drawLine(centerX(cells.last()), centerY(cells.last()), fingerX, fingerY, linePaint)
        }
    }
}
