package com.bririren.twyn

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import com.bririren.twyn.engine.StripState
import kotlin.math.abs
import kotlin.math.max

/**
 * The words strip: mode chip on the left, suggestion slots (or a scrollable row) in the middle,
 * and an edge chip plus an optional mic key on the right.
 *
 * Draggable: long-pressing a word lifts it; dropping it on the trash key that replaces the edge
 * column while dragging forgets it.
 */
class StripView(context: Context, private val listener: Listener) : View(context) {

    interface Listener {
        fun onItemTapped(index: Int)
        fun onAddWord()
        fun onExpand()
        fun onModeChipTapped()
        fun onModeChipHeld()
        fun onEmojiTapped()
        fun onForget(index: Int) {}
        fun onMicTapped() {}
    }

    private var colors: Theme.Colors = Theme.colors(context)
    var accent: Int = Theme.ACCENTS.getValue("blue")
        set(value) { field = value; invalidate() }
    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    private val heightPx = (44 * density).toInt()
    private val leftPx = 62f * density
    private val chipPx = 62f * density
    private val micPx = 40 * density
    // mic key shown in the edge column, next to the edge chip
    var micShown = false
        set(value) { field = value; invalidate() }
    var panelTab: PanelView.Tab? = null
        set(value) { field = value; invalidate() }
    private val panelOpen: Boolean get() = panelTab != null
    // Scrollable single-line row of all words instead of the three slots.
    var row = false
        set(value) { if (field != value) { field = value; rowScroll = 0f; shownHi = -1; invalidate() } }
    private var rowScroll = 0f
    // the highlight the row last scrolled into view, so a pan is not snapped back while it stays
    private var shownHi = -1
    // natural (unscrolled) width of the word row, for deciding when the ends are hidden
    private var rowWidth = 0f
    private val edgePx: Float get() = chipPx + (if (micShown) micPx else 0f)
    private var rowItems: List<String> = emptyList()
    // (item index, bounds) of the currently drawn row words, for tap/drag hit-tests
    private val rowBounds = ArrayList<Pair<Int, RectF>>()
    // Every buzz in this surface goes through one guard honouring the haptics setting.
    var haptics = true
    private fun buzz(kind: Int) { if (haptics) performHapticFeedback(kind) }

    /** Pan the word row under the finger, clamped to its content. */
    private fun scrollRow(to: Float) {
        // The maximum pan is the natural width minus the visible span, floored at 0. For example,
        // with density 1 and width 400 the span is 276, so a 500 px row pans up to 224.
        val max = (rowWidth - ((width - leftPx - edgePx))).coerceAtLeast(0f)
        val s = to.coerceIn(0f, max)
        if (s != rowScroll) { rowScroll = s; invalidate() }
    }

    /** Partial transcript while dictating: empty shows "Listening…", null leaves listening mode. */
    var listening: String? = null
        set(value) { field = value; invalidate() }

    var state: StripState = StripState.EMPTY
        private set

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 18 * scaled
        textAlign = Paint.Align.CENTER
    }
    private val chipPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12 * scaled
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density }
    private val rect = RectF()

    /** Slot → item index and its tappable bounds (slot 0 = middle, 1 = left, 2 = right). */
    private val slotIndex = IntArray(3) { -1 }
    private val slotBounds = Array(3) { RectF() }

    /** Active long-press drag: the dragged item's index and its current touch position. */
    private var dragIndex = -1
    private var dragText = ""
    /** True while a word is being dragged. */
    private val dragging get() = dragIndex >= 0
    private var dragX = 0f
    /** The finger is over the trash key in the edge column. */
    private val overTrash get() = dragging && dragX > width - edgePx

    /** The row replaces the slots when enabled, not dictating, and showing words, next words or punctuation. */
    private val rowShown: Boolean
        get() = row && listening == null && (state.kind == StripState.Kind.WORDS ||
            state.kind == StripState.Kind.NEXT_WORDS || state.kind == StripState.Kind.PUNCTUATION)

    private val path = Path()

    private val trashColor = 0xFFE5484D.toInt()

    /** Show a new state; a changed item list resets the row scroll. */
    fun render(state: StripState) {
        // A mid-drag rotation can put a different word under the held slot; the ghost has no
        // business borrowing its neighbour's identity, so it lets go instead of following.
        if (dragging && state.items.getOrNull(dragIndex) != dragText) { dragIndex = -1; dragText = "" }
        // Lists compare by content, so an identical list keeps the current pan.
        if (state.items != rowItems) { rowItems = state.items; rowScroll = 0f; shownHi = -1 }
        // Colours are re-read on every render, not only at construction.
        this.state = state; colors = Theme.colors(context); invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always 44 dp whatever the parent offers.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heightPx)
    }

    // Taps, long-presses, the expand flick and row panning.
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapUp(e: MotionEvent): Boolean { tap(e.x, e.y); return true }
        // A long-press falls back to hold only when no word was lifted.
        override fun onLongPress(e: MotionEvent) { if (!startDrag(e.x, e.y)) hold(e.x) }
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Screen y grows downward, so this is an upward flick of more than 24 dp.
            if (e1 != null && e1.y - e2.y > 24 * density &&
                state.kind == StripState.Kind.WORDS) { listener.onExpand(); return true }
            return false
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // Only pan the word row itself; the corner chips are not a drag surface.
            if (!rowShown || e1 == null || e1.x < leftPx || e1.x > width - edgePx) return false
            // Vertical movement is left to the expand flick, not a sideways pan.
            if (abs(distanceX) < abs(distanceY)) return false
            // distanceX is the previous position minus the current one, so a finger moving left
            // gives a positive value and reveals words further right.
            scrollRow(rowScroll + distanceX)
            return true
        }
    }).apply { setOnDoubleTapListener(null) }   // a quick second tap is a tap of its own

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A word being dragged out: the finger owns the gesture until the drop.
        if (dragging) {
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    val was = overTrash
                    dragX = event.x
                    // Ticks once on entering the trash key, not on every move inside it.
                    if (overTrash && !was) buzz(HapticFeedbackConstants.CLOCK_TICK)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    // Index and drop target are read before endDrag, which resets dragIndex to -1
                    // and so also turns overTrash false.
                    val idx = dragIndex
                    val dropped = overTrash
                    endDrag()
                    if (dropped) listener.onForget(idx)
                }
                MotionEvent.ACTION_CANCEL -> endDrag()
            }
            return true
        }
        gestures.onTouchEvent(event)
        // The whole touch stream is always claimed so later moves and ups keep arriving.
        return true
    }

    /** Lift the word pressed at x into a drag, if it is a word. */
    private fun startDrag(x: Float, y: Float): Boolean {
        // no dragging while dictating
        if (listening != null) return false
        // Only words and next words can be lifted, so punctuation in the row cannot.
        if (state.kind != StripState.Kind.WORDS && state.kind != StripState.Kind.NEXT_WORDS) return false
        val item = itemAt(x, y)
        if (item < 0) return false
        // Guards against bounds left from a draw made before the item list shrank.
        val word = state.items.getOrNull(item) ?: return false
        // only items containing a letter can be dragged out
        if (word.none { it.isLetter() }) return false
        dragIndex = item; dragText = word; dragX = x
        buzz(HapticFeedbackConstants.LONG_PRESS)
        invalidate()
        return true
    }

    /** The tappable item under (x, y): a row word when the row is out, else a slot. */
    private fun itemAt(x: Float, y: Float): Int {
        // Hit-testing reads rowBounds, slotIndex and slotBounds, which only onDraw fills, so a tap
        // resolves against the layout as last drawn.
        if (rowShown) {
            if (x < leftPx || x > width - edgePx) return -1
            for ((i, b) in rowBounds) if (b.contains(x, y)) return i
            return -1
        }
        for (s in 0..2) {
            if (slotBounds[s].contains(x, y) && slotIndex[s] >= 0) return slotIndex[s]
        }
        return -1
    }

    private fun endDrag() { dragIndex = -1; dragText = ""; invalidate() }

    private fun tap(x: Float, y: Float) {
        val w = width.toFloat()
        when {
            x < leftPx -> listener.onModeChipTapped()
            // The edge chip is tested before the wider edge column, so the mic band is only the
            // strip between w - edgePx and w - chipPx. With the mic hidden the two edges coincide
            // and the mic branch cannot fire.
            x > w - chipPx -> {
                // The edge chip adds the word when it can, otherwise it goes to the emoji/panel action.
                if (state.canAddWord && !panelOpen && listening == null) {
                    listener.onAddWord()
                } else {
                    listener.onEmojiTapped()
                }
            }
            x > w - edgePx -> listener.onMicTapped()
            // Checked before any item lookup, so while dictating a tap anywhere in the middle
            // stops dictation rather than picking a word.
            listening != null -> listener.onMicTapped() // tap still stops dictation
            state.kind == StripState.Kind.SYMBOLS -> {
                val cellW = (w - leftPx - edgePx) / 9f
                val col = (((x - leftPx) / cellW).toInt()).coerceIn(0, 8)
                val idx = symbolsFirst() + col
                // The column is clamped to 0..8, but the item index is checked again because the
                // window can reach past either end of the list.
                if (idx in state.items.indices) listener.onItemTapped(idx)
            }
            else -> {
                val idx = itemAt(x, y)
                if (idx >= 0) listener.onItemTapped(idx)
            }
        }
    }

    private fun hold(x: Float) {
        val w = width.toFloat()
        when {
            x < leftPx -> listener.onModeChipHeld()
            // A hold on the edge column does nothing.
            x > w - edgePx -> Unit
            state.kind == StripState.Kind.WORDS -> listener.onExpand()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        fill.color = colors.background
        canvas.drawRect(0f, 0f, w, h, fill)
        line.color = colors.divider
        canvas.drawLine(0f, 0.5f * density, w, 0.5f * density, line)

        // mode chip
        val predict = state.modeChip.startsWith("Predict")
        fill.color = if (predict) colors.chip else Theme.withAlpha(accent, 40)
        rect.set(5 * density, 8 * density, leftPx - 5 * density, h - 8 * density)
        canvas.drawRoundRect(rect, 6 * density, 6 * density, fill)
        chipPaint.color = if (predict) colors.secondary else accent
        chipPaint.textSize = 12 * scaled
        var chipSize = chipPaint.textSize
        // Shrinks in 0.5 sp steps but not below 8 sp, so a very long label can still overflow at
        // the floor.
        while (chipPaint.measureText(state.modeChip) > rect.width() - 4 * density && chipSize > 8 * scaled) {
            chipSize -= 0.5f * scaled; chipPaint.textSize = chipSize
        }
        // drawText places the baseline, so shifting it down by 0.36 of the text size puts the
        // glyphs near the rect's vertical centre.
        canvas.drawText(state.modeChip, rect.centerX(), rect.centerY() + chipPaint.textSize * 0.36f, chipPaint)
        // The size is restored because chipPaint is shared with the edge chip drawn next.
        chipPaint.textSize = 12 * scaled

        // edge chip. Accent means "on": a panel is open, or a word can be added.
        val chipOn = panelOpen || (state.canAddWord && listening == null)
        fill.color = if (chipOn) Theme.withAlpha(accent, 40) else colors.chip
        rect.set(w - chipPx + 5 * density, 8 * density, w - 5 * density, h - 8 * density)
        canvas.drawRoundRect(rect, 6 * density, 6 * density, fill)
        chipPaint.color = if (chipOn) accent else colors.secondary
        val chipGlyph = if (panelTab != null) when (panelTab) {
            PanelView.Tab.EMOJI -> context.getString(R.string.tab_emoji)
            PanelView.Tab.SYMBOLS -> context.getString(R.string.tab_symbols)
            else -> context.getString(R.string.tab_library)
        } else if (state.canAddWord && listening == null) "+" else "\u263A"
        // A single-character glyph is drawn larger than a word label.
        chipPaint.textSize = if (chipGlyph.length == 1) 16 * scaled else 12 * scaled
        // the label gets the same squeeze to fit as the mode chip
        var csize = chipPaint.textSize
        while (chipPaint.measureText(chipGlyph) > rect.width() - 4 * density && csize > 8 * scaled) { csize -= 0.5f * scaled; chipPaint.textSize = csize }
        canvas.drawText(chipGlyph, rect.centerX(), rect.centerY() + chipPaint.textSize * 0.36f, chipPaint)
        chipPaint.textSize = 12 * scaled

        // voice key
        if (micShown) drawMic(canvas, w - edgePx, w - chipPx, h)
        line.color = colors.divider
        canvas.drawLine(leftPx, 8 * density, leftPx, h - 8 * density, line)
        canvas.drawLine(w - edgePx, 8 * density, w - edgePx, h - 8 * density, line)

        val dictation = listening
        when {
            dictation != null -> drawListening(canvas, w, h, dictation)
            state.kind == StripState.Kind.EMPTY -> { // blank strip: no tappable slots
                // Slot indices from an earlier words layout are cleared so taps cannot hit words
                // no longer drawn.
                for (i in 0..2) slotIndex[i] = -1
            }
            state.kind == StripState.Kind.SYMBOLS -> drawSymbols(canvas, w, h)
            rowShown -> drawRow(canvas, w, h)
            else -> drawWords(canvas, w, h)
        }
        // Drawn last so the trash key covers the mic and edge chip and the pill floats over the
        // words.
        if (dragging) drawDrag(canvas, w, h)
    }

    /** One cell per word, panned sideways; fades at whichever end the row is cut off. */
    private fun drawRow(canvas: Canvas, w: Float, h: Float) {
        for (i in 0..2) slotIndex[i] = -1
        rowBounds.clear()
        val items = state.items
        val hi = state.highlighted
        // next-word suggestions are drawn muted and none of them bold
        val nextWords = state.kind == StripState.Kind.NEXT_WORDS
        val left = leftPx
        val right = w - edgePx
        val visible = right - left
        val cellPad = 12 * density
        val minCell = 44 * density
        textPaint.textSize = 18 * scaled
        // natural widths: padded text with a finger-sized floor
        val cells = FloatArray(items.size)
        var natural = 0f
        for (i in items.indices) {
            // This is the same typeface choice as when drawing, so measured widths match the drawn
            // text.
            textPaint.typeface = if (i == 0 && !nextWords) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            // For example, a word measuring 16 px plus 24 px of padding is 40, which is raised to
            // the 44 dp floor.
            cells[i] = max(minCell, textPaint.measureText(items[i]) + 2 * cellPad)
            natural += cells[i]
        }
        // Kept for scrollRow, which runs between draws and needs the last measured width.
        rowWidth = natural
        // Bring a newly highlighted word on screen.
        if (hi in items.indices && hi != shownHi) {
            var inset = 0f
            for (i in 0 until hi) inset += cells[i]
            val end = inset + cells[hi]
            if (inset - rowScroll < 0f) rowScroll = inset
            else if (end - rowScroll > visible) rowScroll = end - visible
        }
        shownHi = hi
        // Clamped after the highlight adjustment so a shorter list or a late highlight never
        // leaves the row scrolled past its content.
        rowScroll = rowScroll.coerceIn(0f, (natural - visible).coerceAtLeast(0f))

        canvas.save()
        canvas.clipRect(left, 0f, right, h)
        var x = left - rowScroll
        line.color = colors.divider
        for (i in items.indices) {
            // This is a fresh RectF per cell because it is stored in rowBounds. Reusing the shared
            // rect would make every entry alias the last cell.
            val cell = RectF(x, 0f, x + cells[i], h)
            x += cells[i]
            // Cells fully outside the clip get no bounds and cannot be tapped. Partly visible
            // cells keep bounds past the clip, which itemAt trims with its own edge check.
            if (cell.right < left || cell.left > right) continue   // off the cut ends
            rowBounds.add(i to cell)
            if (i > 0) canvas.drawLine(cell.left, 10 * density, cell.left, h - 10 * density, line)
            val hit = i == hi
            if (hit) { // the same lozenge the three-slot strip uses for the held word
                fill.color = Theme.withAlpha(accent, 36)
                rect.set(cell.left + 3 * density, 6 * density, cell.right - 3 * density, h - 6 * density)
                canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
            }
            textPaint.typeface = if (i == 0 && !nextWords) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.color = if (hit) accent else if (nextWords) colors.secondary else colors.text
            // The lifted word is dimmed in place while the pill shows it under the finger.
            if (i == dragIndex) textPaint.color = Theme.withAlpha(textPaint.color, 70)
            textPaint.textSize = 18 * scaled
            canvas.drawText(items[i], cell.centerX(), h / 2 + textPaint.textSize * 0.36f, textPaint)
        }
        canvas.restore()
        // a fade says "there is more that way" where a hard edge cannot
        if (rowScroll > 0f) drawFade(canvas, left, h, true)
        // The one-density slack keeps float rounding from drawing a right fade when the row is
        // already scrolled to its end.
        if (natural - rowScroll > visible + density) drawFade(canvas, right, h, false)
    }

    /** A soft shadow-edge where the row is cut, lying on the side the words run under. */
    private fun drawFade(canvas: Canvas, edge: Float, h: Float, right: Boolean) {
        val w = 14 * density
        // For a left edge the band runs inward from edge to edge + w. For a right edge it runs
        // from edge - w to edge. Either way the gradient is opaque at the cut edge.
        val x0 = if (right) edge else edge - w
        val x1 = if (right) edge + w else edge
        fill.shader = LinearGradient(
            if (right) x0 else x1, 0f, if (right) x1 else x0, 0f,
            colors.background, Theme.withAlpha(colors.background, 0),
            Shader.TileMode.CLAMP)
        // Starts 2 dp down so the top divider line stays visible.
        canvas.drawRect(x0, 2 * density, x1, h, fill)
        // The fill paint is shared, so the shader must be cleared before the next solid fill.
        fill.shader = null
    }

    private fun drawDrag(canvas: Canvas, w: Float, h: Float) {
        val trash = w - edgePx
        // Blank the edge column to make room for the trash key.
        fill.color = colors.background
        canvas.drawRect(trash, 0f, w, h, fill)
        // The trash key darkens while the finger is over it.
        fill.color = Theme.withAlpha(trashColor, if (overTrash) 70 else 28)
        rect.set(trash + 5 * density, 6 * density, w - 5 * density, h - 6 * density)
        canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
        // the bucket, drawn in place of the mic/chip icon
        val cx = (trash + w) / 2f
        val cy = h / 2f
        val s = if (overTrash) 1.2f else 1f
        line.color = trashColor
        line.style = Paint.Style.STROKE
        line.strokeWidth = 1.8f * density
        line.strokeCap = Paint.Cap.ROUND
        canvas.drawLine(cx - 7 * density * s, cy - 6 * density * s, cx + 7 * density * s, cy - 6 * density * s, line)
        canvas.drawRect(cx - 2.5f * density * s, cy - 8.5f * density * s, cx + 2.5f * density * s, cy - 6 * density * s, line)
        path.reset()
        path.moveTo(cx - 5.5f * density * s, cy - 4 * density * s)
        path.lineTo(cx - 4.5f * density * s, cy + 8 * density * s)
        path.lineTo(cx + 4.5f * density * s, cy + 8 * density * s)
        path.lineTo(cx + 5.5f * density * s, cy - 4 * density * s)
        canvas.drawPath(path, line)
        // Restores the shared line paint to the fill style, 1 density width and butt cap the
        // dividers expect.
        line.style = Paint.Style.FILL
        line.strokeWidth = density
        line.strokeCap = Paint.Cap.BUTT

        // floating pill under the finger
        textPaint.typeface = Typeface.DEFAULT_BOLD
        textPaint.textSize = 18 * scaled
        val textW = textPaint.measureText(dragText)
        val halfW = textW / 2f + 12 * density
        // the pill follows the finger, kept clear of the trash key while over it; a pill wider
        // than the room keeps its left end at the strip's edge
        val cxRaw = dragX.coerceIn(halfW, ((if (overTrash) trash else w) - halfW).coerceAtLeast(halfW))
        rect.set(cxRaw - halfW, 5 * density, cxRaw + halfW, h - 5 * density)
        fill.color = colors.background
        canvas.drawRoundRect(rect, 10 * density, 10 * density, fill)
        fill.color = Theme.withAlpha(if (overTrash) trashColor else accent, 60)
        canvas.drawRoundRect(rect, 10 * density, 10 * density, fill)
        textPaint.color = if (overTrash) trashColor else accent
        canvas.drawText(dragText, cxRaw, h / 2 + textPaint.textSize * 0.36f, textPaint)
    }

    /** Mic key in the edge column: filled capsule while listening (tap again to stop). */
    private fun drawMic(canvas: Canvas, left: Float, right: Float, h: Float) {
        val live = listening != null
        val cx = (left + right) / 2
        val cy = h / 2
        fill.color = if (live) accent else colors.secondary
        val bw = 7 * density; val bh = 13 * density
        rect.set(cx - bw / 2, cy - bh / 2 - 3 * density, cx + bw / 2, cy + bh / 2 - 3 * density)
        canvas.drawRoundRect(rect, bw / 2, bw / 2, fill)
        line.color = fill.color; line.strokeWidth = 1.8f * density; line.style = Paint.Style.STROKE
        rect.set(cx - 6.5f * density, cy - 7 * density, cx + 6.5f * density, cy + 5 * density)
        // Android angles run clockwise from three o'clock, so 20° through 160° is the cup under
        // the capsule.
        canvas.drawArc(rect, 20f, 140f, false, line)
        canvas.drawLine(cx, cy + 5 * density, cx, cy + 9 * density, line)
        canvas.drawLine(cx - 4 * density, cy + 9 * density, cx + 4 * density, cy + 9 * density, line)
        line.style = Paint.Style.FILL; line.strokeWidth = density
    }

    private fun drawListening(canvas: Canvas, w: Float, h: Float, heard: String) {
        for (i in 0..2) slotIndex[i] = -1
        textPaint.typeface = Typeface.DEFAULT
        textPaint.color = if (heard.isEmpty()) colors.secondary else accent
        textPaint.textSize = 18 * scaled
        var shown = if (heard.isEmpty()) context.getString(R.string.voice_listening) else heard
        val fit = w - leftPx - edgePx - 16 * density
        // Right-anchor overflowing hypotheses so the freshest words stay visible.
        if (textPaint.measureText(shown) > fit) {
            // Characters are dropped from the front until the ellipsis plus the text fits, always
            // keeping at least two characters.
            while (shown.length > 2 && textPaint.measureText("…$shown") > fit) shown = shown.drop(1)
            shown = "…$shown"
        }
        canvas.drawText(shown, leftPx + (w - leftPx - edgePx) / 2, h / 2 + textPaint.textSize * 0.36f, textPaint)
    }

    private fun drawWords(canvas: Canvas, w: Float, h: Float) {
        val items = state.items
        val hi = state.highlighted
        // center slot is the wide one
        val slots = state.slots()
        slots.copyInto(slotIndex)
        val span = w - leftPx - edgePx
        // For example, a 300 px span gives a 108 px middle slot and two 96 px side slots.
        val midW = span * 0.36f
        val sideW = (span - midW) / 2f
        slotBounds[StripState.LEFT].set(leftPx, 0f, leftPx + sideW, h)
        slotBounds[StripState.CENTRE].set(leftPx + sideW, 0f, leftPx + sideW + midW, h)
        slotBounds[StripState.RIGHT].set(leftPx + sideW + midW, 0f, w - edgePx, h)
        line.color = colors.divider
        canvas.drawLine(slotBounds[StripState.CENTRE].left, 10 * density, slotBounds[StripState.CENTRE].left, h - 10 * density, line)
        canvas.drawLine(slotBounds[StripState.CENTRE].right, 10 * density, slotBounds[StripState.CENTRE].right, h - 10 * density, line)
        val nextWords = state.kind == StripState.Kind.NEXT_WORDS
        for (s in 0..2) {
            val item = slotIndex[s]
            if (item < 0) continue
            val b = slotBounds[s]
            val hit = item == hi
            if (hit) { // highlighted word = what would be typed: lozenge cue
                fill.color = Theme.withAlpha(accent, 36)
                rect.set(b.left + 3 * density, 6 * density, b.right - 3 * density, h - 6 * density)
                canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
            }
            // Only the middle slot is bold, and never for next-word suggestions.
            textPaint.typeface = if (s == StripState.CENTRE && !nextWords) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            textPaint.color = if (hit) accent else if (nextWords) colors.secondary else colors.text
            if (item == dragIndex) textPaint.color = Theme.withAlpha(textPaint.color, 70)
            textPaint.textSize = 18 * scaled
            var label = items[item]
            val fit = b.width() - 10f * density
            var ts = 18f
            // Shrinks in 1 sp steps from 18 sp, stopping at 11 sp.
            while (textPaint.measureText(label) > fit && ts > 11f) {
                ts -= 1f; textPaint.textSize = ts * scaled
            }
            // a word still too long at the smallest size gets an ellipsis in place of the end rather than being cut
            if (textPaint.measureText(label) > fit) {
                while (label.length > 2 && textPaint.measureText("$label…") > fit) label = label.dropLast(1)
                label += "…"
            }
            canvas.drawText(label, b.centerX(), h / 2 + textPaint.textSize * 0.36f, textPaint)
        }
    }

    private fun symbolsFirst(): Int =
        if (state.items.size <= 9) 0 else state.highlighted - 4

    // Symbols mode: nine equal cells across the strip, windowed around the highlighted one.
    private fun drawSymbols(canvas: Canvas, w: Float, h: Float) {
        for (i in 0..2) slotIndex[i] = -1
        val items = state.items
        val span = w - leftPx - edgePx
        val cellW = span / 9f
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = 18 * scaled
        val first = symbolsFirst()
        for (col in 0..8) {
            val idx = first + col
            if (idx !in items.indices) continue
            val left = leftPx + col * cellW
            val cx = left + cellW / 2
            if (idx == state.highlighted) {
                fill.color = Theme.withAlpha(accent, 36)
                rect.set(cx - cellW / 2 + 2 * density, 6 * density, cx + cellW / 2 - 2 * density, h - 6 * density)
                canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
                textPaint.color = accent
            } else {
                textPaint.color = colors.text
            }
            canvas.drawText(items[idx], cx, h / 2 + textPaint.textSize * 0.36f, textPaint)
        }
    }
}
