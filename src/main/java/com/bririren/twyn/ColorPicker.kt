/*
 * Shows a dialog for choosing an opaque colour: a wheel sets hue by angle and saturation by
 * distance from the centre, and a slider sets brightness. Each view keeps its own values and calls
 * back through onChange, which rebuilds the slider's gradient from the wheel and refills the round
 * swatch. Only OK hands the combined HSV colour to the caller.
 */
package com.bririren.twyn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * In-app colour wheel: the whole colour (hue + saturation) on a wheel, brightness on a
 * second slider, a live swatch below. Returns one packed ARGB int via [onPick].
 */
object ColorPicker {

    fun show(context: Context, initial: Int, onPick: (Int) -> Unit) {
        val d = context.resources.displayMetrics.density
        val pad = (24 * d).toInt()

        val hsv = FloatArray(3)
        Color.colorToHSV(initial, hsv)

        val wheel = WheelView(context, hsv[0], hsv[1])
        // Brightness starts no lower than 0.15, the same floor the slider enforces on touch.
        val shade = ShadeView(context, hsv[0], hsv[1], hsv[2].coerceAtLeast(0.15f))
        val swatch = View(context)
        val swatchBg = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        swatch.background = swatchBg

        fun refresh() {
            // The slider's gradient must track the wheel, so it is rebuilt before the swatch takes
            // the combined colour.
            shade.setHueSat(wheel.hue, wheel.sat)
            swatchBg.setColor(current(wheel, shade))
        }
        wheel.onChange = { refresh() }
        shade.onChange = { refresh() }
        // Runs once up front so the swatch shows the starting colour; the slider has no width yet
        // and skips its shader.
        refresh()

        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            gravity = Gravity.CENTER_HORIZONTAL
            addView(wheel, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(shade, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (44 * d).toInt()).apply {
                topMargin = (12 * d).toInt()
            })
            addView(swatch, LinearLayout.LayoutParams((40 * d).toInt(), (40 * d).toInt()).apply {
                topMargin = (16 * d).toInt()
            })
        }

        // Only OK reports a colour, read from the views when pressed; Cancel dismisses without
        // calling onPick.
        val alert = AlertDialog.Builder(context)
            .setTitle(R.string.pref_highlight)
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> onPick(current(wheel, shade)) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(alert, Theme.accent(context))
    }

    /**
     * HSVToColor with three components yields a fully opaque colour, so any alpha in the starting
     * value is dropped.
     */
    private fun current(wheel: WheelView, shade: ShadeView): Int =
        Color.HSVToColor(floatArrayOf(wheel.hue, wheel.sat, shade.value))

    /** Hue around the wheel, saturation from the centre outwards. */
    class WheelView(context: Context, var hue: Float, var sat: Float) : View(context) {

        var onChange: (() -> Unit)? = null
        private val density = resources.displayMetrics.density
        private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val satPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3 * density; color = 0xFFFFFFFF.toInt()
        }
        private val ringShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 5 * density; color = 0x55000000
        }
        private var cx = 0f; private var cy = 0f; private var radius = 0f

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val w = MeasureSpec.getSize(widthMeasureSpec)
            // Height is 260dp but never more than the width; e.g. density 2 and width 400px give
            // 520, capped to 400.
            val h = (260 * density).toInt().coerceAtMost(w)
            setMeasuredDimension(w, h)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            cx = w / 2f; cy = h / 2f
            // The 14dp margin leaves room for the thumb at the rim; e.g. a 400px square at density
            // 2 gives radius 200 − 28 = 172.
            radius = minOf(w, h) / 2f - 14 * density
            // The list begins and ends on the same colour so the sweep has no seam where 360°
            // meets 0°.
            val colors = intArrayOf(
                0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(),
                0xFF00FFFF.toInt(), 0xFF0000FF.toInt(), 0xFFFF00FF.toInt(),
                0xFFFF0000.toInt()
            )
            huePaint.shader = SweepGradient(cx, cy, colors, null)
            // White at the centre fading to transparent at the rim, drawn over the hue sweep, so
            // saturation rises from the middle outwards.
            satPaint.shader = RadialGradient(
                cx, cy, radius, 0xFFFFFFFF.toInt(), 0x00FFFFFF, Shader.TileMode.CLAMP
            )
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawCircle(cx, cy, radius, huePaint)
            canvas.drawCircle(cx, cy, radius, satPaint)
            val rad = Math.toRadians(hue.toDouble())
            val tx = cx + (cos(rad) * sat * radius).toFloat()
            val ty = cy + (sin(rad) * sat * radius).toFloat()
            // The wider translucent dark stroke goes first so the white ring sits on it and stays
            // visible over light colours.
            canvas.drawCircle(tx, ty, 11 * density, ringShadow)
            canvas.drawCircle(tx, ty, 11 * density, ring)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - cx; val dy = event.y - cy
                    // Screen y grows downward, so angles run clockwise from the right like the
                    // sweep: straight below gives 90°, straight above −90°, shifted to 270°.
                    hue = (Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()).let {
                        if (it < 0) it + 360f else it
                    }
                    // Distance over radius, capped at 1 so touches outside the wheel pick the rim;
                    // e.g. 86px out with radius 172 gives 0.5.
                    sat = (hypot(dx.toDouble(), dy.toDouble()).toFloat() / radius).coerceAtMost(1f)
                    // Keeps ancestors from intercepting the rest of the gesture, so a scrolling
                    // container does not take over the drag.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    onChange?.invoke(); invalidate(); return true
                }
                MotionEvent.ACTION_UP -> return true
            }
            return false
        }
    }

    /** Brightness of the current hue/saturation, black to full. */
    class ShadeView(context: Context, private var hue: Float, private var sat: Float, var value: Float) :
        View(context) {

        var onChange: (() -> Unit)? = null
        private val density = resources.displayMetrics.density
        private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
        private val thumb = Paint(Paint.ANTI_ALIAS_FLAG)
        private val thumbRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 3 * density; color = 0xFFFFFFFF.toInt()
        }
        private val thumbShadow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 5 * density; color = 0x55000000
        }
        private val rect = RectF()
        private val inset = 14 * density

        fun setHueSat(h: Float, s: Float) {
            hue = h; sat = s; updateShader(); invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = updateShader()

        private fun updateShader() {
            // Before layout the width is zero; onSizeChanged builds the shader once a size is
            // known.
            if (width == 0) return
            bar.shader = LinearGradient(
                inset, 0f, width - inset, 0f,
                0xFF000000.toInt(), Color.HSVToColor(floatArrayOf(hue, sat, 1f)),
                Shader.TileMode.CLAMP
            )
        }

        override fun onDraw(canvas: Canvas) {
            val y = height / 2f
            rect.set(inset, y - 7 * density, width - inset, y + 7 * density)
            canvas.drawRoundRect(rect, 7 * density, 7 * density, bar)
            // Value 0 maps to the left inset and 1 to the right; e.g. width 600 and inset 28 give
            // a 544px track, so 0.5 sits at x 300.
            val tx = inset + value * (width - 2 * inset)
            thumb.color = Color.HSVToColor(floatArrayOf(hue, sat, value))
            canvas.drawCircle(tx, y, 12 * density, thumb)
            canvas.drawCircle(tx, y, 12 * density, thumbShadow)
            canvas.drawCircle(tx, y, 12 * density, thumbRing)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Inverse of the drawing mapping, clamped to 0.15..1 so the pick never reaches
                // black; x 300 on that track gives 0.5.
                value = ((event.x - inset) / (width - 2 * inset)).coerceIn(0.15f, 1f)
                parent?.requestDisallowInterceptTouchEvent(true)
                onChange?.invoke(); invalidate(); true
            }
            MotionEvent.ACTION_UP -> true
            else -> false
        }
    }
}
