/*
 * Draws a round avatar: the oval is filled with the given colour, an optional white ring is drawn
 * inside its edge, and the text is centred on top. The constructor is private, so
 * Builder.buildRound creates it from the colours and border width collected on the builder. The
 * text size is worked out from the bounds on every draw, so the text scales with whatever size the
 * drawable is given.
 */
package ru.talrefen.protectednotes.custom

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape

/** A round avatar: a filled circle with the given text centred on it, and an optional border. */
class AvatarDrawable private constructor(
    private val text: String,
    color: Int,
    private val textColor: Int,
    private val borderWidth: Int
) : ShapeDrawable(OvalShape()) {

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = textColor
        textAlign = Paint.Align.CENTER
    }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = borderWidth.toFloat()
        this.color = Color.WHITE
    }

    init {
        // ShapeDrawable fills its oval with paint, so this colour becomes the circle's fill.
        paint.color = color
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        val r = bounds
        if (borderWidth > 0) {
            // A stroke is centred on its path, so insetting by half the width keeps the whole ring
            // inside the bounds; a width of 4 puts the oval 2 px in from each edge.
            val inset = borderWidth / 2f
            canvas.drawOval(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset, borderPaint)
        }
        // The text height is half the shorter side; 48x64 bounds give a size of 24.
        textPaint.textSize = minOf(r.width(), r.height()) / 2f
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs' middle sits on the centre.
        canvas.drawText(text, r.exactCenterX(), r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint)
    }

    class Builder {
        private var textColor = Color.WHITE
        private var borderWidth = 0

        /**
         * These four return the builder unchanged and only keep call chains going.
         */
        fun fontSettings() = this
        fun textSettings() = this
        fun colorSettings() = this
        fun forRound() = this

        fun defaultColor(color: Int): Builder {
            textColor = color
            return this
        }

        fun setBorderWidth(width: Int): Builder {
            borderWidth = width
            return this
        }

        /**
         * The colour given here fills the circle, while the one from defaultColor colours the
         * text.
         */
        fun buildRound(text: String, color: Int) = AvatarDrawable(text, color, textColor, borderWidth)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
