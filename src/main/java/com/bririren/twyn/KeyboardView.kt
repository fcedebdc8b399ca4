package com.bririren.twyn

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.bririren.twyn.engine.OnScreenLayout
import com.bririren.twyn.engine.OnScreenLayout.Kind
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

class KeyboardView(context: Context, private val listener: Listener) : View(context) {

    interface Listener {
        fun onLetter(index: Int, near: Int, character: Char?)
        fun onDigit(text: String)
        fun onBackspace()
        fun onSwipe(xs: FloatArray, ys: FloatArray, n: Int)
        fun onKey(kind: OnScreenLayout.Kind)
        fun onLetterHeld(index: Int)
        fun onSymHeld()
        /** A key with a hold function of its own was held. */
        fun onKeyHeld(kind: OnScreenLayout.Kind) {}
        /** The keys were resized or moved in the resize frame. */
        fun onResized(height: Int, width: Int, side: Int) {}
    }

    /** The active layout. */
    var layout: OnScreenLayout? = null
        set(value) { field = value; requestLayout(); invalidate() }

    /** The next letter is capitalised: letter labels show in upper case. */
    var capitalNext = false
        set(value) { if (field != value) { field = value; invalidate() } }

    /** Shift state: 0 off; above 0 the shift key lights up, brighter at 2. */
    var shiftState = 0
        set(value) { if (field != value) { field = value; invalidate() } }

    /** The SYM key shows as armed. */
    var symPending = false
        set(value) { if (field != value) { field = value; invalidate() } }

    var accent: Int = 0xFF026FD7.toInt()
        set(value) { field = value; invalidate() }

    var haptics = true

    /** Key height, in percent of the base row height. */
    var heightPercent = 100
        set(value) { 
            val v = value.coerceIn(MIN_HEIGHT, MAX_HEIGHT)
            // Height changes the measured height, so it needs requestLayout. Width and side only
            // move keys within the same box, so they just redraw.
            if (field != v) { field = v; requestLayout(); invalidate() } 
        }

    /** Key-footprint width, in percent of the panel's content room. */
    var widthPercent = 100
        set(value) { 
            val v = value.coerceIn(MIN_WIDTH, 100)
            if (field != v) { field = v; invalidate() } 
        }

    /** Which side the keys sit on: 0 left, 50 centred, 100 right. */
    var sidePercent = 50
        set(value) { 
            val v = value.coerceIn(0, 100)
            if (field != v) { field = v; invalidate() } 
        }

    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    /** Base key height: four rows within 42% of the screen height, at most 50dp
     *  and never under 36dp. */
    private val baseRowPx = min(50 * density, resources.displayMetrics.heightPixels * 0.42f / 4)
        .coerceAtLeast(36 * density)
    /**
     * At heightPercent 120 and a base of 100px, rows are 120px.
     */
    private val rowPx get() = baseRowPx * heightPercent / 100f
    private val padPx = 4 * density
    private val roomPx get() = width - 2 * padPx
    /** A keypad at full width stops widening here; the spare width is left as margin. */
    private val keypadMaxPx get() = KEYPAD_MAX_DP * density
    /**
     * Example at density 2: a room of 1000px at 100% would give 1000px, but a keypad stops at
     * 880px. Any widthPercent under 100 skips the cap.
     */
    private val keysWidth get() = run {
        val full = roomPx * widthPercent / 100f
        val lay = layout
        if (lay != null && lay.map.isKeypad && widthPercent == 100 && full > keypadMaxPx) {
            keypadMaxPx
        } else {
            full
        }
    }
    /**
     * sidePercent spreads the unused room. With room 1000px, keys 800px and side 50, keysLeft is
     * padPx + 100.
     */
    private val keysLeft get() = padPx + (roomPx - keysWidth) * sidePercent / 100f
    private val keysRight get() = keysLeft + keysWidth
    /**
     * The layout is ten units wide.
     */
    private val unitPx get() = keysWidth / 10f
    /**
     * Four rows until a layout is set.
     */
    private val rows: Int get() = layout?.rows ?: 4

    private var colors = Theme.colors(context)

    private val handler = Handler(Looper.getMainLooper())
    /** How long a key must be held before its second function fires. */
    var holdMs: Long = ViewConfiguration.getLongPressTimeout().toLong()
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val hintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.RIGHT }
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val rect = RectF()
    private val trail = Path()

    // One in-progress stroke. Tracked by pointer so a second finger landing mid-swipe
    // can't steal or steer it.
    private var pointerId = -1
    private var downKey: OnScreenLayout.Key? = null
    private var swiping = false
    private var heldDone = false
    private var xs = FloatArray(512)
    private var ys = FloatArray(512)
    private var count = 0
    private var downX = 0f
    private var downY = 0f

    /** True while the resize frame is up; touches then move the frame instead of typing. */
    var resizing = false
        private set

    // Which handle is being dragged, where, and at what size. `resizing` is what
    // keeps taps out of the keys while the frame is up.
    private enum class Grab { NONE, TOP, LEFT, RIGHT, MOVE, RESET, DONE }
    private var grab = Grab.NONE
    private var grabX = 0f
    private var grabRawY = 0f
    private var grabHeight = 100
    private var grabMoved = false
    /** Key edges at the grab, so the far edge holds still while one side drags. */
    private var grabLeft = 0f
    private var grabRight = 0f
    private val resetRect = RectF()
    private val doneRect = RectF()
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val buttonPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height follows the rows and the key height. Width is whatever the parent gives, and
        // widthPercent works within it.
        val height = (rows * rowPx + 2 * padPx).toInt()
        setMeasuredDimension(width, height)
    }

    private fun buzz(kind: Int) {
        if (haptics) performHapticFeedback(kind)
    }

    fun refreshColors() {
        colors = Theme.colors(context)
        invalidate()
    }

    /** Screen x/y into the layout's 0..10 / 0..rows coordinate space. */
    private fun unitX(px: Float) = (px - keysLeft) / unitPx
    private fun unitY(py: Float) = (py - padPx) / rowPx

    // The key strip is the box the keys are drawn in, not just the keys: padPx sits in
    // each side margin, and tapping there is tapping a key.
    private fun onKeys(x: Float) = x >= keysLeft - padPx && x <= keysRight + padPx

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no layout, touches are still consumed but do nothing.
        val l = layout ?: return true
        if (resizing) {
            resizeTouch(event)
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (onKeys(event.x)) start(l, event, 0)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // A second finger on the keys ends the first touch, then starts its own.
                if (onKeys(event.getX(event.actionIndex))) {
                    if (!swiping) finish(l, commit = true)   // tap: the key fires
                    else finish(l, commit = false)           // swipe: dropped
                    start(l, event, event.actionIndex)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Follow only the touch that started the key; the rest are ignored.
                val index = event.findPointerIndex(pointerId)
                if (index >= 0) {
                    move(l, event.getX(index), event.getY(index))
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                if (event.getPointerId(event.actionIndex) == pointerId) {
                    finish(l, commit = true)
                }
            }
            MotionEvent.ACTION_UP -> {
                // After a second finger has taken over, the last finger up may not be the tracked
                // one; only the tracked one commits.
                if (event.getPointerId(event.actionIndex) == pointerId) {
                    finish(l, commit = true)
                }
            }
            MotionEvent.ACTION_CANCEL -> finish(l, commit = false)
        }
        return true
    }

    /**
     * Sets up a new stroke. count goes to 0 before the press point is stored, so xs[0]/ys[0] are
     * always the press point, which the trail and nearKey read later.
     */
    private fun start(l: OnScreenLayout, event: MotionEvent, index: Int) {
        pointerId = event.getPointerId(index)
        downX = event.getX(index)
        downY = event.getY(index)
        // keyAt may find no key. With downKey null, moves are ignored, the hold does nothing and
        // release fires nothing.
        downKey = l.keyAt(unitX(downX), unitY(downY))
        swiping = false
        heldDone = false
        count = 0
        addPoint(downX, downY)
        trail.reset()
        buzz(HapticFeedbackConstants.KEYBOARD_TAP)
        if (downKey?.kind == Kind.BACKSPACE) {
            // Backspace fires on press, then repeats once held.
            listener.onBackspace()
            handler.postDelayed(repeatRunnable, holdMs)
        } else {
            // Only one of the hold and repeat runnables is posted per press; finish removes both.
            handler.postDelayed(holdRunnable, holdMs)
        }
        invalidate()
    }

    private val repeatRunnable = object : Runnable {
        override fun run() {
            // Repeats backspace every 60 ms while the backspace key is down.
            if (downKey?.kind != Kind.BACKSPACE) return
            heldDone = true
            listener.onBackspace()
            // Reposts itself. It stops only when finish or cancelKey removes it, or when downKey
            // stops being backspace.
            handler.postDelayed(this, 60)
        }
    }

    private fun move(l: OnScreenLayout, x: Float, y: Float) {
        val key = downKey ?: return
        // A stroke becomes a swipe only on a swipeable layout, only from a letter key, only before
        // any hold fired, and only once the finger is more than half a letter width from the press
        // point. With letterWidth 1 and unitPx 80, that is 40px.
        if (!swiping && hypot((x - downX).toDouble(), (y - downY).toDouble()) >
            l.letterWidth * 0.5 * unitPx && l.swipeable && key.kind == Kind.LETTER && !heldDone
        ) {
            swiping = true
            // Cancelling the hold here keeps a long press from firing mid-swipe.
            handler.removeCallbacks(holdRunnable)
            // The trail starts at the press point, turned back from layout units into screen
            // pixels.
            trail.moveTo(xs[0] * unitPx + keysLeft, ys[0] * rowPx + padPx)
        }
        if (swiping) {
            addPoint(x, y)
            trail.lineTo(x, y)
            invalidate()
        }
    }

    private fun addPoint(x: Float, y: Float) {
        // A full buffer doubles (512, then 1024, and so on), so a long swipe is never cut short.
        // Points are stored in layout units, not pixels.
        if (count == xs.size) {
            xs = xs.copyOf(count * 2)
            ys = ys.copyOf(count * 2)
        }
        xs[count] = unitX(x)
        ys[count] = unitY(y)
        count++
    }

    private val holdRunnable = Runnable { onHold() }

    private fun onHold() {
        val key = downKey ?: return
        if (swiping) return
        when (key.kind) {
            // A letter key with text of its own has no hold function; only one without text fires
            // onLetterHeld.
            Kind.LETTER -> if (key.text.isEmpty()) {
                heldDone = true
                buzz(HapticFeedbackConstants.LONG_PRESS)
                listener.onLetterHeld(key.index)
            }
            Kind.SYM -> {
                heldDone = true
                buzz(HapticFeedbackConstants.LONG_PRESS)
                // SYM with no text goes to onSymHeld; one with text reports as an ordinary held
                // key.
                if (key.text.isEmpty()) listener.onSymHeld() else listener.onKeyHeld(key.kind)
            }
            Kind.STAR, Kind.POUND -> {
                heldDone = true
                buzz(HapticFeedbackConstants.LONG_PRESS)
                listener.onKeyHeld(key.kind)
            }
            Kind.SPACE -> if (key.text.isNotEmpty()) {
                // Only a labelled space has a hold function.
                heldDone = true
                buzz(HapticFeedbackConstants.LONG_PRESS)
                listener.onKeyHeld(key.kind)
            }
            else -> Unit
        }
    }

    private fun finish(l: OnScreenLayout, commit: Boolean) {
        // Both runnables are removed first, so no hold or repeat can fire after release or cancel.
        handler.removeCallbacks(holdRunnable)
        handler.removeCallbacks(repeatRunnable)
        val key = downKey
        // Touch state is cleared before the listener is called, so every path ends with no key
        // down.
        downKey = null
        pointerId = -1
        if (key != null && commit) {
            // Keys fire on release, unless a hold already fired.
            when {
                // The listener gets arrays trimmed to count. The buffers stay with the view and
                // are reused by the next stroke.
                swiping -> listener.onSwipe(xs.copyOf(count), ys.copyOf(count), count)
                heldDone -> Unit
                key.kind == Kind.LETTER -> {
                    // -1 is passed when nearKey finds no key, and character is null for a key with
                    // no text.
                    val near = l.nearKey(key, xs[0], ys[0])
                    listener.onLetter(key.index, near?.index ?: -1, key.text.firstOrNull())
                }
                key.kind == Kind.DIGIT -> listener.onDigit(key.text)
                key.kind == Kind.BACKSPACE -> Unit // fired on press, with repeat
                else -> listener.onKey(key.kind)
            }
        }
        swiping = false
        heldDone = false
        trail.reset()
        invalidate()
    }

    override fun onDetachedFromWindow() {
        // Drops any pending hold or repeat, so none fires after the view leaves the window.
        handler.removeCallbacksAndMessages(null)
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        keyPaint.color = colors.background
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), keyPaint)

        val unit = unitPx
        val origin = keysLeft
        val gap = 3 * density

        // Worked out once per draw, so every letter and digit key shares one size.
        letterSize = letterTextSize(l)
        for (key in l.keys) {
            rect.set(
                origin + key.x * unit + gap,
                padPx + key.y * rowPx + gap,
                origin + (key.x + key.w) * unit - gap,
                padPx + (key.y + 1) * rowPx - gap,
            )
            // While swiping, the press key is not shown as down.
            val down = key == downKey && !swiping
            // On a keypad, keys that carry text are drawn as character keys, not function keys.
            val function = !(key.kind == Kind.LETTER || key.kind == Kind.DIGIT ||
                key.kind == Kind.SPACE ||
                key.kind == Kind.PERIOD || key.kind == Kind.COMMA ||
                (l.map.isKeypad && key.text.isNotEmpty()))
            keyPaint.color = when {
                down -> Theme.withAlpha(accent, 90)
                key.kind == Kind.SHIFT && shiftState > 0 ->
                    Theme.withAlpha(accent, if (shiftState == 2) 120 else 60)
                key.kind == Kind.SYM && symPending -> Theme.withAlpha(accent, 60)
                key.kind == Kind.ENTER -> Theme.withAlpha(accent, 50)
                function -> colors.divider
                else -> colors.chip
            }
            canvas.drawRoundRect(rect, 7 * density, 7 * density, keyPaint)

            drawLabel(canvas, l, key)
        }

        if (swiping && !trail.isEmpty) {
            trailPaint.color = Theme.withAlpha(accent, 170)
            trailPaint.strokeWidth = 5 * density
            canvas.drawPath(trail, trailPaint)
        }
        if (resizing) drawFrame(canvas)
    }

    private var letterSize = 0f

    /**
     * Finds the largest size, up to 20sp times labelScale, at which every letter and digit label
     * fits its key less 6dp on each side, never below 9sp. Example: a key 60px wide at density 2
     * leaves 36px, so a label 48px wide at size 40 brings the size down to 30.
     */
    private fun letterTextSize(l: OnScreenLayout): Float {
        labelPaint.typeface = Typeface.DEFAULT
        labelPaint.textSize = 20 * scaled * labelScale
        var size = labelPaint.textSize
        for (key in l.keys) {
            if (key.kind != Kind.LETTER && key.kind != Kind.DIGIT) continue
            val room = key.w * unitPx - 6 * density - 6 * density
            val wide = labelPaint.measureText(labelOf(l, key))
            // wide > 0 skips empty labels, which would divide by zero.
            if (wide > room && wide > 0) {
                size = min(size, labelPaint.textSize * room / wide)
            }
        }
        return size.coerceAtLeast(9 * scaled)
    }

    private fun labelOf(l: OnScreenLayout, key: OnScreenLayout.Key): String = when (key.kind) {
        // A letter key with no text of its own shows the map's cap for its index.
        Kind.LETTER -> key.text.ifEmpty { l.map.cap(key.index) }
            .let { if (capitalNext || shiftState > 0) it.uppercase() else it }
        Kind.SYM -> "SYM"
        Kind.STAR -> "*"
        Kind.POUND -> "#"
        Kind.SPACE -> ""
        Kind.DIGIT -> key.text
        Kind.BACKSPACE -> "⌫"
        Kind.SHIFT -> "⇧"
        Kind.COMMA -> ","
        Kind.PERIOD -> "."
        Kind.ENTER -> "↵"
        Kind.NUMBERS -> "123"
        Kind.LETTERS -> "ABC"
        Kind.LEFT -> "◀"
        Kind.RIGHT -> "▶"
    }

    /** The small legend under a keypad function key. */
    private fun keypadLegend(kind: Kind): String = when (kind) {
        Kind.SYM -> ".,?!"
        Kind.STAR -> "next"
        Kind.POUND -> "⇧"
        else -> ""
    }

    private fun drawLabel(canvas: Canvas, l: OnScreenLayout, key: OnScreenLayout.Key) {
        var text = labelOf(l, key)
        val wide = key.kind == Kind.SYM || key.kind == Kind.NUMBERS || key.kind == Kind.LETTERS
        val isLetter = key.kind == Kind.LETTER || key.kind == Kind.DIGIT
        labelPaint.textSize = when {
            isLetter -> letterSize
            wide -> 13 * scaled * labelScale
            else -> 20 * scaled * labelScale
        }
        labelPaint.typeface = if (wide) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        labelPaint.color = when {
            key.kind == Kind.SHIFT && shiftState > 0 -> accent
            key.kind == Kind.SYM && symPending -> accent
            key.kind == Kind.ENTER -> accent
            else -> colors.text
        }
        // Other labels shrink 1sp at a time until they fit the key less 6dp, stopping at 9sp.
        if (!isLetter) while (labelPaint.measureText(text) > rect.width() - 6 * density &&
            labelPaint.textSize > 9 * scaled
        ) {
            labelPaint.textSize -= scaled
        }
        if (l.map.isKeypad && (key.kind == Kind.LETTER || (key.text.isNotEmpty() && key.kind != Kind.DIGIT))) {
            // Keypad keys show their printed face large, with a small legend beneath.
            labelPaint.textSize = letterSize
            labelPaint.typeface = Typeface.DEFAULT
            labelPaint.color = if (key.kind == Kind.SYM && symPending) accent else colors.text
            val face = if (key.kind == Kind.LETTER) l.map.printed[key.index] else key.text
            canvas.drawText(face, rect.centerX(),
                rect.centerY() + labelPaint.textSize * (drop(face) - 0.02f), labelPaint)
            labelPaint.textSize = min(11 * scaled * labelScale, letterSize * 0.6f)
            labelPaint.color = if (key.kind == Kind.POUND && shiftState > 0) accent else colors.secondary
            text = if (key.kind != Kind.LETTER) keypadLegend(key.kind) else text
            if (text.isNotEmpty()) {
                canvas.drawText(text, rect.centerX(), rect.centerY() + labelPaint.textSize * 1.35f, labelPaint)
            }
            if (key.kind == Kind.SPACE) {
                keyPaint.color = colors.secondary
                val w = min(rect.width() * 0.3f, 40 * density)
                canvas.drawRoundRect(rect.centerX() - w / 2, rect.bottom - 9 * density,
                    rect.centerX() + w / 2, rect.bottom - 7 * density, density, density, keyPaint)
            }
        } else {
            val grammar = key.kind == Kind.LETTER && (key.text.isNotEmpty() || l.map.printed[key.index].isNotEmpty())
            canvas.drawText(text, rect.centerX(),
                rect.centerY() + labelPaint.textSize * ((if (grammar) 0.48f else 0.36f) + drop(text)), labelPaint)
            if (key.kind == Kind.SPACE) {
                // A short bar marks the space key.
                keyPaint.color = colors.secondary
                val w = min(rect.width() * 0.3f, 40 * density)
                canvas.drawRoundRect(rect.centerX() - w / 2, rect.bottom - 10 * density,
                    rect.centerX() + w / 2, rect.bottom - 8 * density, density, density, keyPaint)
            }
            if (key.kind == Kind.LETTER && key.text.isEmpty()) {
                // The printed symbol sits small in the top-right corner.
                val hint = l.map.printed[key.index]
                if (hint.isNotEmpty()) {
                    hintPaint.textSize = 9 * scaled
                    hintPaint.color = colors.secondary
                    canvas.drawText(hint, rect.right - 3 * density, rect.top + hintPaint.textSize, hintPaint)
                }
            }
        }
    }

    /**
     * Labels grow with key height, but only between 85% and 120%: heightPercent 70 gives 0.85 and
     * 150 gives 1.2.
     */
    private val labelScale get() = (heightPercent / 100f).coerceIn(0.85f, 1.2f)

    // The asterisk sits high in its em, so it is drawn lower.
    private fun drop(text: String): Float = when (text) {
        "*" -> 0.28f
        else -> 0f
    }

    // ---------------------------------------------------------------- resize
    //
    // A frame around the keys with handles on the top, left and right edges,
    // plus reset and done buttons in the middle.

    fun startResize() {
        // Repeated calls do nothing, and a touch in progress is dropped first so no key stays
        // down.
        if (resizing) return
        cancelKey()
        resizing = true
        invalidate()
    }

    fun stopResize() {
        if (!resizing) return
        resizing = false
        grab = Grab.NONE
        invalidate()
        // Leaving the frame always reports the final size, whether or not anything moved.
        listener.onResized(heightPercent, widthPercent, sidePercent)
    }

    /** Entering resize mid-touch must not leave a key stuck down. */
    private fun cancelKey() {
        handler.removeCallbacks(holdRunnable)
        handler.removeCallbacks(repeatRunnable)
        downKey = null
        pointerId = -1
        swiping = false
        heldDone = false
        trail.reset()
    }

    /** Reset and done buttons, side by side in the middle of the keys. */
    private fun placeButtons() {
        // Each button is at most 88dp wide, and no wider than half the strip less 36dp. It is at
        // most 38dp tall, and no taller than 30% of the key area. The two buttons sit 12dp apart
        // around the centre. Example at density 2 with a 300px strip: width is min(176, 114) =
        // 114px.
        val w = min(88 * density, (keysWidth - 36 * density) / 2)
        val h = min(38 * density, rows * rowPx * 0.3f)
        val cx = (keysLeft + keysRight) / 2
        val cy = padPx + rows * rowPx / 2
        resetRect.set(cx - 6 * density - w, cy - h / 2, cx - 6 * density, cy + h / 2)
        doneRect.set(cx + 6 * density, cy - h / 2, cx + 6 * density + w, cy + h / 2)
    }

    private fun grabAt(x: Float, y: Float): Grab {
        // Button places are worked out here too, so the hit test uses the current geometry even
        // before a draw.
        placeButtons()
        val slop = 24 * density
        val top = padPx
        // Buttons sit inside the frame, so they win the hit test.
        if (resetRect.contains(x, y)) return Grab.RESET
        if (doneRect.contains(x, y)) return Grab.DONE
        // Edges follow the key strip, not the view.
        return when {
            // Order matters. The top edge away from the corners goes to TOP, then the side edges
            // take the corners, then any other point near the top line, and then a touch anywhere
            // inside the strip moves it.
            abs(y - top) < slop && x > keysLeft + slop && x < keysRight - slop -> Grab.TOP
            abs(x - keysLeft) < slop -> Grab.LEFT
            abs(x - keysRight) < slop -> Grab.RIGHT
            abs(y - top) < slop -> Grab.TOP
            x > keysLeft && x < keysRight -> Grab.MOVE
            else -> Grab.NONE
        }
    }

    private fun resizeTouch(event: MotionEvent) {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                grab = grabAt(event.x, event.y)
                grabX = event.x
                // rawY is in screen coordinates, so it stays steady during a top-edge drag even as
                // the view's own height changes with heightPercent. event.y is relative to the
                // view and would move with it.
                grabRawY = event.rawY
                grabHeight = heightPercent
                // The key edges at the grab.
                grabLeft = keysLeft
                grabRight = keysRight
                grabMoved = false
                if (grab != Grab.NONE) buzz(HapticFeedbackConstants.CLOCK_TICK)
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - grabX
                // For TOP, the drag is measured against the base height of all rows. With 4 rows
                // of 100px, moving 100px up from 100% gives 125%. The setter then clamps to
                // MIN_HEIGHT..MAX_HEIGHT.
                when (grab) {
                    // Drag up to grow, down to shrink: key height.
                    Grab.TOP -> heightPercent = Math.round(
                        grabHeight - (event.rawY - grabRawY) * 100f / (rows * baseRowPx)
                    )
                    // The far edge holds still while one side drags.
                    Grab.LEFT -> setKeysEdges(
                        event.x.coerceIn(padPx, grabRight - roomPx * MIN_WIDTH / 100f),
                        grabRight, keepRight = true,
                    )
                    // A side drag keeps the strip at least MIN_WIDTH percent of the room wide and
                    // within the padding.
                    Grab.RIGHT -> setKeysEdges(
                        grabLeft,
                        event.x.coerceIn(grabLeft + roomPx * MIN_WIDTH / 100f, width - padPx),
                        keepRight = false,
                    )
                    // Moving keeps the span from the grab and clamps it within the padding on both
                    // sides.
                    Grab.MOVE -> {
                        val span = grabRight - grabLeft
                        val left = (grabLeft + dx).coerceIn(padPx, width - padPx - span)
                        setKeysEdges(left, left + span, keepRight = false)
                    }
                    else -> Unit
                }
                // Any move event on a drag handle counts, even with no distance, so release will
                // report a resize.
                if (grab != Grab.NONE && grab != Grab.RESET && grab != Grab.DONE) grabMoved = true
            }
            MotionEvent.ACTION_UP -> {
                val g = grab
                grab = Grab.NONE
                // Buttons act on release, and only if the finger is still on the same button.
                if (g == Grab.RESET && resetRect.contains(event.x, event.y)) {
                    heightPercent = 100; widthPercent = 100; sidePercent = 50
                    // Reset reports at once but leaves the frame up.
                    listener.onResized(heightPercent, widthPercent, sidePercent)
                } else if (g == Grab.DONE && doneRect.contains(event.x, event.y)) {
                    stopResize()
                } else if (grabMoved) {
                    listener.onResized(heightPercent, widthPercent, sidePercent)
                }
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag keeps whatever size it reached, and nothing is reported.
                grab = Grab.NONE
                invalidate()
            }
        }
    }

    /** Turns the key strip's edges back into width and side, as percentages of the
     *  room the strip may sit in. A strip within 3% of full width snaps to full width. */
    private fun setKeysEdges(left: Float, right: Float, keepRight: Boolean) {
        // Example with room 1000px and padPx 4: edges 104 and 804 give width 70%, span 700 and
        // slack 300, so side is (104 - 4) / 300 = 33%. With keepRight, the side is taken from
        // right - span, so rounding the width shifts the dragged edge and not the held one.
        val room = roomPx
        if (room <= 0) return
        val ww = Math.round((right - left) / room * 100f)
        // The setter clamps to MIN_WIDTH..100, and span below uses the clamped value.
        widthPercent = if (ww >= 97) 100 else ww
        val span = widthPercent * room / 100f
        val slack = room - span
        // At full width there is no slack to divide by, so the side falls back to centred.
        sidePercent = if (slack < 1f) 50
            else Math.round(((if (keepRight) right - span else left) - padPx) / slack * 100f)
    }

    private fun drawFrame(canvas: Canvas) {
        // Dim the keys behind the frame.
        keyPaint.color = Theme.withAlpha(colors.background, 150)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), keyPaint)

        val top = padPx
        val bottom = padPx + rows * rowPx
        framePaint.color = accent
        framePaint.strokeWidth = 2 * density
        rect.set(keysLeft, top, keysRight, bottom)
        canvas.drawRoundRect(rect, 8 * density, 8 * density, framePaint)

        // Handles: a bar on the top, left and right edges.
        keyPaint.color = accent
        val bar = 6 * density
        val cx = (keysLeft + keysRight) / 2
        val cy = (top + bottom) / 2
        val len = 44 * density
        canvas.drawRoundRect(cx - len / 2, top - bar / 2 + density, cx + len / 2, top + bar / 2 + density, bar, bar, keyPaint)
        canvas.drawRoundRect(keysLeft - bar / 2, cy - len / 2, keysLeft + bar / 2, cy + len / 2, bar, bar, keyPaint)
        canvas.drawRoundRect(keysRight - bar / 2, cy - len / 2, keysRight + bar / 2, cy + len / 2, bar, bar, keyPaint)

        // The two buttons: reset in the chip colour, done in the accent.
        placeButtons()
        val pill = resetRect.height() / 2
        keyPaint.color = colors.chip
        canvas.drawRoundRect(resetRect, pill, pill, keyPaint)
        keyPaint.color = accent
        canvas.drawRoundRect(doneRect, pill, pill, keyPaint)
        buttonPaint.textSize = 14 * scaled
        // Shrink the labels until both fit their buttons.
        val resetLabel = context.getString(R.string.resize_reset)
        val doneLabel = context.getString(R.string.resize_done)
        while ((buttonPaint.measureText(resetLabel) > resetRect.width() - 8 * density ||
                buttonPaint.measureText(doneLabel) > doneRect.width() - 8 * density) &&
            buttonPaint.textSize > 9 * scaled
        ) {
            buttonPaint.textSize -= scaled
        }
        val drop = buttonPaint.textSize * 0.36f
        buttonPaint.color = colors.text
        canvas.drawText(resetLabel, resetRect.centerX(), resetRect.centerY() + drop, buttonPaint)
        buttonPaint.color = Theme.onAccent(accent)
        canvas.drawText(doneLabel, doneRect.centerX(), doneRect.centerY() + drop, buttonPaint)
    }

    /** Where a key's centre sits on screen, for callers that need to put something there. */
    fun centreOf(key: OnScreenLayout.Key): Pair<Float, Float> =
        (keysLeft + key.cx * unitPx) to (padPx + key.cy * rowPx)

    /** Screen points of the resize frame's handles and buttons. */
    fun resizeSpots(): Map<String, Pair<Float, Float>> {
        placeButtons()
        val top = padPx
        val mid = padPx + rows * rowPx / 2
        return mapOf(
            "top" to ((keysLeft + keysRight) / 2 to padPx),
            "left" to (keysLeft to mid),
            "right" to (keysRight to mid),
            "middle" to (keysLeft + keysWidth / 4 to top + rowPx * 1.5f),
            "reset" to (resetRect.centerX() to resetRect.centerY()),
            "done" to (doneRect.centerX() to doneRect.centerY()),
        )
    }

    private fun now() = SystemClock.uptimeMillis()

    companion object {
        /** Narrowest key strip, in percent of the room. */
        const val MIN_WIDTH = 60
        /** Tallest key height, in percent. */
        const val MAX_HEIGHT = 150
        /** Shortest key height, in percent. */
        const val MIN_HEIGHT = 70

        /** The widest a full-width keypad's key strip gets, in dp. */
        const val KEYPAD_MAX_DP = 440f
    }
}
