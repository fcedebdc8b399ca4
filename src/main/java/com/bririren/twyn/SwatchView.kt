/*
 * Paints one colour as a filled circle centred in the padded area, then strokes a thin ring in the
 * theme's divider colour over its edge; setColor swaps the fill and requests a redraw.
 */
package com.bririren.twyn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A round swatch showing one colour, ringed so that a pale colour still shows. */
class SwatchView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = density
    }

    /** Shows [color]. */
    fun setColor(color: Int) {
        fill.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Half the smaller padded side, less one stroke width so the ring stays inside: 48 by 40
        // px at density 2 with no padding gives 18.
        val radius = minOf(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f - density
        if (radius <= 0f) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        canvas.drawCircle(cx, cy, radius, fill)
        // Read at each draw, so the ring follows the current day or night colours.
        ring.color = Theme.colors(context).divider
        canvas.drawCircle(cx, cy, radius, ring)
    }
}
