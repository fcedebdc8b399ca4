package com.bririren.twyn

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.bririren.twyn.engine.EmojiTable
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.Symbols
import kotlin.math.abs
import kotlin.math.min

/**
 * The expanded panel above the strip: the words and mode choices, or the
 * EMOJI / SYMBOLS / LIBRARY grids laid out on the active keypad.
 *
 * Reports picks, slots and tab presses to the listener.
 */
class PanelView(context: Context, private val listener: Listener) : View(context) {

    enum class Kind { WORD, MODE, EMOJI, SYMBOL, LIBRARY }

    interface Listener {
        fun onPick(text: String, kind: Kind)
        /** A library slot was chosen: an empty one tapped or a filled one held. */
        fun onLibrarySlot(slot: Int)
        /** The panel's own EMOJI/SYMBOLS/LIBRARY tabs; null = the ABC cell. */
        fun onTab(tab: Tab?)
    }

    enum class Tab { EMOJI, SYMBOLS, LIBRARY }

    private val density = resources.displayMetrics.density
    private val scaled = resources.displayMetrics.scaledDensity
    private var colors = Theme.colors(context)

    private var kind = Kind.WORD
    private var items: List<String?> = emptyList()
    private var highlighted = -1
    private var columns = 3
    private var page = 0       // keys paging within an overflowing tab

    private val rowPx = 44 * density
    private val tabPx = 34 * density

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { textSize = 17 * scaled; textAlign = Paint.Align.CENTER }
    private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { textSize = 10 * scaled; textAlign = Paint.Align.LEFT }
    private val tabPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { textSize = 13 * scaled; textAlign = Paint.Align.CENTER;
            typeface = Typeface.DEFAULT_BOLD }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = density }
    private val rect = RectF()

    // Passed on to the symbol panel; set by the IME before showSymbols().
    var letters = ""
    var marks = ""

    /** Number of pick cells on the current view. */
    val itemCount get() = items.size

    /** The keypad the grid tabs are laid out on; a change starts at page 0. */
    var layout: KeyMap = KeyMap.TILE
        set(value) {
            // Only a real change resets the page; word and mode views aren't redrawn for it.
            if (field != value) {
                field = value
                page = 0
                if (tabbed) refresh()
            }
        }

    fun showWords(words: List<String>, highlighted: Int) {
        kind = Kind.WORD; items = words; this.highlighted = highlighted
        columns = 3; refresh()
    }

    fun showModes(current: Int, extra: List<String> = emptyList(), touchOffered: Boolean = true) {
        kind = Kind.MODE
        val base = modeNames(context)
        // Without touch only the first three modes are offered.
        items = (if (touchOffered) base else base.subList(0, TOUCH)) + extra
        // Every mode gets its own column in a single row.
        highlighted = current; columns = items.size; refresh()
    }

    fun showEmoji() {
        // Recent picks come first, at most one page of them, and the panel emoji follow without
        // repeating any of them. With 12 keys and 30 recents, the first page holds the 12 newest
        // picks.
        val list = ArrayList(recents.take(perPage))
        EmojiTable.panel.forEach { emoji -> if (emoji !in list) list.add(emoji) }
        showTab(Kind.EMOJI, list)
    }

    fun showSymbols() {
        showTab(Kind.SYMBOL, Symbols.panel(layout, letters, marks))
    }

    fun showLibrary(slots: List<String?>) { showTab(Kind.LIBRARY, slots) }

    /** The tab the panel is showing, or null for words and modes. */
    val tab: Tab? get() = when (kind) {
        Kind.EMOJI -> Tab.EMOJI
        Kind.SYMBOL -> Tab.SYMBOLS
        Kind.LIBRARY -> Tab.LIBRARY
        else -> null
    }

    private fun showTab(k: Kind, list: List<String?>) {
        // Reshowing the same tab keeps the current page, so a refresh doesn't jump back.
        if (kind != k) page = 0   // entering (or switching) a tab starts at page 0
        kind = k; items = list; highlighted = -1
        columns = gridColumns; refresh()
    }

    /**
     * Colors are re-read on each refresh, and the layout is redone because the row count sets the
     * height.
     */
    private fun refresh() { colors = Theme.colors(context); requestLayout(); invalidate() }

    /** Keys per view page: the layout's key count. */
    val perPage get() = layout.keyCount

    /** Pages of items on a tab; 1 everywhere else. */
    private val pages get() = when {
        !tabbed -> 1
        else -> maxOf(1, (items.size + perPage - 1) / perPage)
    }
    private val gridColumns get() = layout.columns
    private val tabbed get() = tab != null

    /** Picks the item under a key on the current page of a tab. */
    fun pickKey(key: Int) {
        if (tabbed) pickIndex(page * perPage + key)
    }

    /** Pages forward or back on a tab, wrapping around at either end. */
    fun nextPage() { if (tabbed) { page = (page + 1) % pages; invalidate() } }
    /**
     * Adding pages before subtracting keeps the result non-negative: page 0 of 3 goes back to 2.
     */
    fun prevPage() { if (tabbed) { page = (page + pages - 1) % pages; invalidate() } }

    private val recents = ArrayList<String>()
    private val recentsStore =
        context.getSharedPreferences("twyn.panel", Context.MODE_PRIVATE)

    private fun pickIndex(index: Int) {
        // Keys past the end of a short last page, or any index on an empty list, do nothing.
        if (index !in items.indices) return
        val text = items[index]
        // Null items are empty library slots; outside LIBRARY they are ignored.
        if (text == null) {
            if (kind == Kind.LIBRARY) listener.onLibrarySlot(index)
            return
        }
        if (kind == Kind.EMOJI) {
            // Moves the emoji to the front without duplicating it, then trims the oldest entries
            // beyond RECENTS_MAX.
            recents.remove(text); recents.add(0, text)
            while (recents.size > RECENTS_MAX) recents.removeAt(recents.size - 1)
            // A failed save is ignored; the in-memory order still applies for this session.
            try {
                recentsStore.edit()
                    .putString(RECENTS_KEY, recents.joinToString(RECENTS_SEP)).apply()
            } catch (_: Exception) {}
        }
        listener.onPick(text, kind)
    }

    private fun rows() = when (kind) {
        // Ceiling division capped at 6 rows. For example, 20 words in 3 columns need 7 rows, so
        // only 18 are shown.
        Kind.WORD -> min(6, (items.size + columns - 1) / columns)
        // Modes: one row, equal columns.
        Kind.MODE -> 1
        else -> layout.rows.size
    }

    // Tab views reserve the tab row above the grid.
    private val topPx get() = (if (tabbed) tabPx else 0f) + 4 * density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is the top band, the rows and a 4dp bottom margin. At density 2, a tabbed grid of
        // 4 rows measures 76 + 352 + 8 = 436px.
        setMeasuredDimension(width, (topPx + rows() * rowPx + 4 * density).toInt())
    }

    // The panel takes every touch on its area.
    private val gestures = GestureDetector(context,
        object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent) = true
            override fun onSingleTapUp(e: MotionEvent): Boolean { tap(e.x, e.y); return true }
            override fun onLongPress(e: MotionEvent) { hold(e.x, e.y) }
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // The down event can be missing, and then the fling can't be measured.
                e1 ?: return false
                if (!tabbed) return false
                val dx = e2.x - e1.x
                // Flings must travel at least 40dp and be more horizontal than vertical, so
                // vertical swipes don't change the page.
                if (abs(dx) > 40 * density && abs(dx) > abs(e2.y - e1.y)) {
                    if (dx < 0) nextPage() else prevPage()   // swipe left pages forward, right back
                    return true
                }
                return false
            }
        }).apply { setOnDoubleTapListener(null) }   // a quick second tap is a tap of its own

    /**
     * Always claims the event so the detector keeps receiving the rest of each gesture.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean { gestures.onTouchEvent(event); return true }

    /** The free cell that shows the page counter: the first cell when the
     *  first row is indented, else the last cell of a short last row. */
    private fun pageChip(): Pair<Int, Int>? {
        val offs = layout.rowOffsets
        // An indented first row leaves its first cell free.
        if (offs[0] > 0) return 0 to 0
        val last = layout.rows.size - 1
        // A last row that ends short of the grid width leaves its rightmost cell free.
        if (layout.rowOffsets[last] + layout.rows[last].size < gridColumns) return last to gridColumns - 1
        return null
    }
    private fun pageChipAt(x: Float, y: Float): Boolean {
        val cell = pageChip() ?: return false
        val col = (x / (width.toFloat() / gridColumns)).toInt()
        return ((y - topPx) / rowPx).toInt() == cell.first && col == cell.second
    }

    private fun tap(x: Float, y: Float) {
        if (tabbed && y < tabPx) {
            // The tab row is split in quarters: three tabs, then the ABC cell.
            val quarter = width / 4f
            // The clamp keeps a touch at or past the right edge on the ABC cell.
            listener.onTab(when ((x / quarter).toInt().coerceIn(0, 3)) {
                0 -> Tab.EMOJI
                1 -> Tab.SYMBOLS
                2 -> Tab.LIBRARY
                else -> null
            })
            return
        }
        // The counter cell pages forward instead of picking, but only when there is more than one
        // page.
        if (tabbed && pages > 1 && pageChipAt(x, y)) { nextPage(); return }
        indexAt(x, y).let { if (it >= 0) pickIndex(it) }
    }

    private fun hold(x: Float, y: Float) {
        // Only a filled library slot reacts to a hold.
        if (kind != Kind.LIBRARY || y < tabPx) return
        val index = indexAt(x, y)
        if (index in items.indices && items[index] != null) listener.onLibrarySlot(index)
    }

    private fun indexAt(x: Float, y: Float): Int {
        val row = ((y - topPx) / rowPx).toInt()
        if (row !in 0 until rows()) return -1
        return when (kind) {
            // This can point past the last item, which pickIndex then ignores.
            Kind.WORD, Kind.MODE -> row * columns + (x / (width.toFloat() / columns)).toInt()
            else -> {
                // Cells in a row's indent fall outside the row's keys and return -1. For example,
                // on page 1 of 12 keys, with a first row of 4, column 2 of row 1 gives 12 + 4 + 2
                // = 18.
                val col = (x / (width.toFloat() / gridColumns)).toInt() - layout.rowOffsets[row]
                if (col !in layout.rows[row].indices) -1
                // Paged grids return the absolute item index on the current page.
                else page * perPage + startOf(row) + col
            }
        }
    }

    /**
     * Key index of a row's first cell: the sizes of all earlier rows added up.
     */
    private fun startOf(rowIndex: Int) =
        layout.rows.take(rowIndex).sumOf { row -> row.size }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        fill.color = colors.background
        canvas.drawRect(0f, 0f, w, h, fill)
        line.color = colors.divider
        canvas.drawLine(0f, density * 0.5f, w, density * 0.5f, line)
        when (kind) {
            Kind.WORD, Kind.MODE -> drawWords(canvas, w)
            else -> { drawTabs(canvas, w) ; drawGrid(canvas, w) }
        }
    }

    private fun drawWords(canvas: Canvas, w: Float) {
        val cellWidth = w / columns
        textPaint.typeface = Typeface.DEFAULT
        for (i in items.indices) {
            val row = i / columns
            if (row >= rows()) break
            val col = i % columns
            val centerX = col * cellWidth + cellWidth / 2f
            val top = topPx + row * rowPx
            if (i == highlighted) {
                fill.color = Theme.withAlpha(accent, 36)
                rect.set(col * cellWidth + 4 * density, top + 4 * density,
                    (col + 1) * cellWidth - 4 * density, top + rowPx - 4 * density)
                canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
            }
            textPaint.color = if (i == highlighted) accent else colors.text
            textPaint.textSize = 17 * scaled
            var label = items[i] ?: ""
            // Shrinks 1sp at a time down to 11sp; a label that still doesn't fit is cut to 12
            // characters plus an ellipsis.
            while (textPaint.measureText(label) > cellWidth - 12 * density &&
                textPaint.textSize > 11 * scaled
            ) textPaint.textSize -= scaled
            if (textPaint.measureText(label) > cellWidth - 12 * density)
                label = label.take(12) + "…"
            // An offset of 0.36 of the text size roughly centres the glyphs on the row's middle.
            canvas.drawText(label, centerX, top + rowPx / 2 + textPaint.textSize * 0.36f, textPaint)
        }
    }

    private fun drawTabs(canvas: Canvas, w: Float) {
        val tabWidth = w / 4
        val labels = listOf(R.string.tab_emoji, R.string.tab_symbols,
            R.string.tab_library)
            .map { context.getString(it) }
        // onDraw calls this only for EMOJI, SYMBOL and LIBRARY, so tab is non-null here.
        val active = tab!!.ordinal   // ordinal 0/1/2 = EMOJI/SYMBOLS/LIBRARY
        for (t in 0 until 3) {
            val cx = t * tabWidth + tabWidth / 2f
            tabPaint.color = if (t == active) accent else colors.secondary
            tabPaint.textSize = 13 * scaled
            // Long labels shrink to fit their cell.
            val label = labels[t]
            while (tabPaint.measureText(label) > tabWidth - 8 * density && tabPaint.textSize > 9 * scaled)
                tabPaint.textSize -= scaled * 0.5f
            canvas.drawText(label, cx, tabPx / 2 + tabPaint.textSize * 0.36f, tabPaint)
            if (t == active) {
                fill.color = accent
                rect.set(t * tabWidth + 10 * density, tabPx - 3 * density,
                    (t + 1) * tabWidth - 10 * density, tabPx - density)
                canvas.drawRoundRect(rect, density, density, fill)
            }
        }
        fill.color = colors.chip
        rect.set(tabWidth * 3 + 8 * density, 5 * density, w - 8 * density, tabPx - 5 * density)
        canvas.drawRoundRect(rect, 6 * density, 6 * density, fill)
        tabPaint.color = colors.text
        tabPaint.textSize = 12 * scaled
        canvas.drawText("ABC", rect.centerX(), rect.centerY() + tabPaint.textSize * 0.36f, tabPaint)
    }

    private fun drawGrid(canvas: Canvas, w: Float) {
        val cols = gridColumns
        val cell = w / cols
        val textSize = min(22 * scaled, 0.55f * cell)
        val snippetSize = min(14 * scaled, 0.40f * cell)
        val inset = (if (cols > 5) 2 else 3) * density
        textPaint.typeface = Typeface.DEFAULT
        keyPaint.color = colors.secondary
        // Wide grids get a smaller key hint.
        keyPaint.textSize = (if (cols > 5) 8f else 10f) * scaled
        var row = 0
        // Every key on the page gets a chip, including keys past the end of items on the last
        // page.
        for (i in 0 until perPage) {
            val index = page * perPage + i   // absolute key on this page
            // Moves to the row that holds key i.
            while (i >= startOf(row) + layout.rows[row].size) row++
            val col = layout.rowOffsets[row] + i - startOf(row)
            val left = col * cell
            val centerX = left + cell / 2f
            val top = topPx + row * rowPx
            val label = items.getOrNull(index)
            // Empty library slots are drawn dimmed.
            fill.color = if (label == null && snippetGrid) Theme.withAlpha(colors.chip, 110) else colors.chip
            rect.set(left + inset, top + 3 * density, (col + 1) * cell - inset, top + rowPx - 3 * density)
            canvas.drawRoundRect(rect, 8 * density, 8 * density, fill)
            if (label != null) {
                textPaint.color = colors.text
                textPaint.textSize = if (snippetGrid) snippetSize else textSize
                var text = label.replace('\n', ' ')
                if (snippetGrid) {
                    val maxWidth = rect.width() - 8 * density
                    val floor = (if (cols > 5) 9f else 10f) * scaled
                    while (textPaint.measureText(text) > maxWidth && textPaint.textSize > floor)
                        textPaint.textSize -= scaled * 0.5f   // shrink to FIT before clipping
                    if (textPaint.measureText(text) > maxWidth) {
                        // Drops characters until the text plus an ellipsis fits, always keeping at
                        // least one character.
                        while (text.length > 1 && textPaint.measureText("$text…") > maxWidth)
                            text = text.dropLast(1)
                        text += "…"
                    }
                }
                canvas.drawText(text, centerX, top + rowPx / 2 + textPaint.textSize * 0.36f, textPaint)
            } else if (snippetGrid) {
                // Mark empty library slots with a plus.
                textPaint.color = Theme.withAlpha(colors.secondary, 120)
                textPaint.textSize = min(20 * scaled, cell * 0.5f)
                canvas.drawText("+", centerX, top + rowPx / 2 + textPaint.textSize * 0.36f, textPaint)
            }
            canvas.drawText(layout.label(i), rect.left + 3 * density,
                rect.top + keyPaint.textSize + 1 * density, keyPaint)
        }
        val chip = pageChip()
        if (pages > 1 && chip != null) {
            val (r, c) = chip
            textPaint.color = colors.secondary
            textPaint.textSize = min(12 * scaled, 0.30f * cell)
            // Shows, for example, "2/3 ›" on the second of three pages.
            canvas.drawText("${page + 1}/$pages  ›", c * cell + cell / 2f,
                topPx + r * rowPx + rowPx / 2 + textPaint.textSize * 0.36f, textPaint)
        }
    }

    // True while the grid shows library slots.
    private val snippetGrid get() = kind == Kind.LIBRARY

    var accent: Int = Theme.ACCENTS.getValue("blue")
        set(value) { field = value; invalidate() }

    companion object {
        /**
         * Index of mode_touch in modeNames(), the mode dropped when touch isn't offered.
         */
        const val TOUCH = 3
        private const val RECENTS_KEY = "emoji_recents"
        /**
         * Joins and splits the stored recents list, so it must never occur inside an emoji string.
         */
        private const val RECENTS_SEP = "\u001F"   // unit separator, not a glyph
        private const val RECENTS_MAX = 30

        fun modeNames(context: Context) = listOf(
            context.getString(R.string.mode_words),
            context.getString(R.string.mode_exact),
            context.getString(R.string.mode_numbers),
            context.getString(R.string.mode_touch)
        )
    }

    /**
     * This block sits after every property so that recents and recentsStore are already built when
     * it runs; a read failure leaves the list empty.
     */
    init {
        try {
            recentsStore.getString(RECENTS_KEY, null)
                ?.split(RECENTS_SEP)?.filter { it.isNotEmpty() }?.let { recents.addAll(it) }
        } catch (_: Exception) {}
    }
}
