package com.bririren.twyn.engine

import kotlin.math.sqrt

/**
 * On-screen keyboard geometry, independent of drawing. Keys are expressed in
 * abstract units along a fixed [WIDTH]-unit board; [Key.h] is 1.0, so a view
 * scales uniformly to pixels. Letter keys carry their [KeyMap] key index.
 */
class OnScreenLayout private constructor(
    val map: KeyMap,
    val keys: List<Key>,
) {
    /**
     * Counts every row that holds a key, so the function row below the letters is included. The
     * full layout with three letter rows gives 4.
     */
    val rows = (keys.maxOf { it.y } + 1).toInt()

    /** Nominal letter key width; horizontal distances are measured in it. */
    val letterWidth: Float = when {
        // Measuring in pad key widths makes one pad column one unit of horizontal distance.
        map.isKeypad -> PAD_KEY
        // Matches the 2-unit letter keys built by compact.
        map.ambiguous -> 2f
        else -> keys.firstOrNull { it.kind == Kind.LETTER }?.w ?: 1f
    }

    /** True when every key index of the map has a letter key of its own. */
    val hasLetters: Boolean by lazy { (0 until map.keyCount).all { byIndex[it] != null } }

    /** Swiping is offered on every layout but the keypad. */
    val swipeable: Boolean get() = !map.isKeypad

    /** Letter keys that carry their own label text. */
    val ownLetters: List<Key> = keys.filter { it.kind == Kind.LETTER && it.text.isNotEmpty() }

    // Letter key for each key index, taken from the letter keys without own text.
    private val byIndex: Array<Key?> = Array(map.keyCount) { i ->
        keys.firstOrNull { it.kind == Kind.LETTER && it.index == i && it.text.isEmpty() }
    }

    /**
     * Throws IllegalStateException when the index has only own-labelled keys or none. An index
     * outside 0 until keyCount fails on the array instead.
     */
    fun letter(index: Int): Key = checkNotNull(byIndex[index]) { "no letter key $index on this layout" }

    /** Key that produces [c], or null if [c] isn't on this surface. */
    fun keyFor(c: Char): Key? {
        // fullRows stores own labels lowercased, so the lookup compares in lower case too.
        val lc = c.lowercaseChar()
        // A key labelled with the letter itself.
        ownLetters.firstOrNull { it.text[0] == lc }?.let { return it }
        // Otherwise the letter key of the map's key holding that letter.
        val idx = map.keyOf(lc)
        // A negative index from keyOf means no key holds the letter.
        return if (idx >= 0) byIndex[idx] else null
    }

    /** Key under a touch at [px],[py] (grid units): a direct hit if inside a
     *  key, else the closest key of any kind. Always returns some key. */
    fun keyAt(px: Float, py: Float): Key =
        keys.firstOrNull { it.contains(px, py) }
            ?: keys.minBy { distance(it, px, py) }

    /** The closest letter key other than [key] that a touch is nearer to than
     *  [NEAR] (grid units), or null; always null when [key] isn't a letter. */
    fun nearKey(key: Key, px: Float, py: Float): Key? {
        // Controls never report a neighbour.
        if (key.kind != Kind.LETTER) return null
        // The touched key is left out, so a touch inside it can still report the closest other
        // letter within NEAR.
        return keys.filter { it !== key && it.kind == Kind.LETTER }
            .minByOrNull { distance(it, px, py) }
            ?.takeIf { distance(it, px, py) < NEAR }
    }

    /** Distance from a touch to the edge of [key]; the horizontal part is
     *  measured in [letterWidth]s. */
    fun distance(key: Key, px: Float, py: Float): Float {
        // Zero when the touch lies within the key's horizontal span. Dividing by letterWidth
        // scales NEAR with key width: with fullRows keys 10/12 ≈ 0.83 wide, a 0.25-unit gap counts
        // as 0.3.
        val dx = (if (px < key.x) key.x - px else if (px > key.x + key.w) px - key.x - key.w else 0f) / letterWidth
        // Vertical distance stays in rows, since every key is 1 tall.
        val dy = if (py < key.y) key.y - py else if (py > key.y + key.h) py - key.y - key.h else 0f
        return sqrt((dx * dx + dy * dy).toDouble()).toFloat()
    }

    /** An on-screen key. [index] is the [KeyMap] key index for letters, else -1.
     *  [x],[y],[w] are in keyboard units; [h] is 1.0 tall. [text] is the label
     *  the key carries itself; empty when it is labelled from the map. */
    class Key(
        val kind: Kind,
        val index: Int,
        val x: Float,
        val y: Float,
        val w: Float,
        val text: String = "",
    ) {
        val h = 1f
        val cx get() = x + w / 2f
        val cy get() = y + h / 2f
        /**
         * Half-open on the right and bottom, so a point on a shared edge belongs to exactly one
         * key.
         */
        fun contains(px: Float, py: Float) =
            px >= x && px < x + w && py >= y && py < y + h
    }

    enum class Kind {
        LETTER, SHIFT, BACKSPACE, SYM, COMMA, SPACE, PERIOD, ENTER,
        NUMBERS, LETTERS, DIGIT, STAR, POUND, LEFT, RIGHT,
    }

    companion object {
        /**
         * Every builder spans its rows from x 0 to WIDTH.
         */
        const val WIDTH = 10f
        /** Keypad key width, in keyboard units. */
        const val PAD_KEY = 7f / 3f
        /**
         * Side columns at 0 and 8.5 leave 10 − 2 × 1.5 = 7 units, which PAD_KEY splits into three
         * pad columns.
         */
        const val SIDE = 1.5f

        /**
         * Layout for [map]. When any of [ownRows] is non-empty, each row of the
         * map's first letters is followed by the matching entry of [ownRows] and
         * laid out row by row; otherwise the standard grid is used.
         */
        fun forMap(map: KeyMap, ownRows: List<String> = emptyList()): OnScreenLayout = when {
            // Keypad and ambiguous maps ignore ownRows.
            map.isKeypad -> keypad(map)
            map.ambiguous -> compact(map)
            else -> if (ownRows.any { it.isNotEmpty() }) {
                // Each row: this map's own first letters, then the extra text.
                val rows = map.rows.mapIndexed { i, keys ->
                    keys.joinToString("") { map.firstLetter(it).toString() } + ownRows.getOrElse(i) { "" }
                }
                fullRows(map, rows)
            } else {
                full(map)
            }
        }

        /** Layout drawn from [rows] when their ASCII characters are exactly as
         *  many as the map's keys, include every first letter of the map, and
         *  every character of [rows] belongs to a key; else [forMap]'s default. */
        fun forRows(map: KeyMap, rows: List<String>): OnScreenLayout {
            // Keypad and ambiguous maps never take custom rows.
            if (map.isKeypad || map.ambiguous || rows.isEmpty()) return forMap(map)
            // Only ASCII characters count against the key count; non-ASCII ones become extra
            // own-labelled keys. For example, rows "qwertyuiop", "asdfghjkl" and "zxcvbnm" give 26
            // ASCII characters, which must equal keyCount.
            val seq = rows.joinToString("") { line -> line.filter { it.code < 128 } }
            val mapped = (0 until map.keyCount).map { map.firstLetter(it) }
            if (seq.length != mapped.size || !mapped.all { it in seq }) return forMap(map)
            // Checked over every character, non-ASCII included, so one character with no key
            // rejects the whole set.
            val valid = rows.joinToString("").all { map.keyOf(it) >= 0 }
            return if (valid) fullRows(map, rows) else forMap(map)
        }

        /** Number page: a 3×3 digit grid, controls in the right column and the
         *  bottom row; keypads get their own numbers page. */
        fun numberPad(map: KeyMap): OnScreenLayout {
            if (map.isKeypad) return keypadNumbers(map)
            val keys = mutableListOf<Key>()
            // Four 2.5-unit columns fill the 10-unit width; the fourth column holds the controls.
            listOf("123", "456", "789").forEachIndexed { row, digits ->
                digits.forEachIndexed { col, ch ->
                    keys.add(Key(Kind.DIGIT, -1, col * 2.5f, row.toFloat(), 2.5f, ch.toString()))
                }
            }
            val right = 3 * 2.5f
            keys.add(Key(Kind.BACKSPACE, -1, right, 0f, 2.5f))
            keys.add(Key(Kind.COMMA, -1, right, 1f, 2.5f))
            keys.add(Key(Kind.ENTER, -1, right, 2f, 2.5f))
            keys.add(Key(Kind.LETTERS, -1, 0f, 3f, 2.5f))
            keys.add(Key(Kind.DIGIT, -1, 2.5f, 3f, 2.5f, "0"))
            keys.add(Key(Kind.PERIOD, -1, 2 * 2.5f, 3f, 2.5f))
            keys.add(Key(Kind.SPACE, -1, right, 3f, 2.5f))
            return OnScreenLayout(map, keys)
        }

        private fun full(map: KeyMap): OnScreenLayout {
            val keys = mutableListOf<Key>()
            // Stagger for the second and third letter rows; any further row starts at 0.
            val offsets = floatArrayOf(0f, 0.5f, 1.25f)
            map.rows.forEachIndexed { y, row ->
                row.forEachIndexed { i, e ->
                    val off = offsets.getOrElse(y) { 0f }
                    keys.add(Key(Kind.LETTER, e, off + i, y.toFloat(), 1f))
                }
            }
            // Shift and delete flank the last letter row; the function row sits below.
            val lastRow = map.rows.size - 1
            // Shift is 1.25 wide so it ends where the third row's offset begins. Delete runs from
            // 8.25 for 1.75, ending at 10.
            keys.add(Key(Kind.SHIFT, -1, 0f, lastRow.toFloat(), 1.25f))
            keys.add(Key(Kind.BACKSPACE, -1, 8.25f, lastRow.toFloat(), 1.75f))
            val functionRow = map.rows.size.toFloat()
            // The widths 1.25 + 1.25 + 1 + 4 + 1 + 1.5 sum to WIDTH.
            keys.add(Key(Kind.NUMBERS, -1, 0f, functionRow, 1.25f))
            keys.add(Key(Kind.SYM, -1, 1.25f, functionRow, 1.25f))
            keys.add(Key(Kind.COMMA, -1, 2.5f, functionRow, 1f))
            keys.add(Key(Kind.SPACE, -1, 3.5f, functionRow, 4f))
            keys.add(Key(Kind.PERIOD, -1, 7.5f, functionRow, 1f))
            keys.add(Key(Kind.ENTER, -1, 8.5f, functionRow, 1.5f))
            return OnScreenLayout(map, keys)
        }

        /** Full keyboard of arbitrary [rows], each key's width = 10/(longest
         *  row's length) — the longest row fills edge to edge, shorter rows are
         *  centered. Controls on the canonical 10-unit grid. */
        private fun fullRows(map: KeyMap, rows: List<String>): OnScreenLayout {
            val maxLen = rows.maxOf { it.length }
            // For example, a longest row of 12 characters gives keys 10/12 ≈ 0.83 wide.
            val w = WIDTH / maxLen
            val lastRow = rows.size - 1 // 0-based index of the bottom letter row
            val keys = mutableListOf<Key>()
            var bottomRowEnd = WIDTH   // end-x of the last letter key in the bottom row
            var bottomRowStart = 0f    // its start-x, where Shift ends
            var y = 0
            rows.forEach { line ->
                val startX = (WIDTH - line.length * w) / 2
                line.forEachIndexed { i, c ->
                    val idx = map.keyOf(c)
                    // A character with no key is skipped but still takes its slot, which leaves a
                    // gap in the row.
                    if (idx >= 0) {
                        // ASCII letters are labelled from the map; any other character keeps its
                        // own lowercased text.
                        val label = c.lowercaseChar().let { if (it.code < 128) "" else it.toString() }
                        keys.add(Key(Kind.LETTER, idx, startX + w * i, y.toFloat(), w, label))
                    }
                }
                // When the bottom row is the longest, Shift and delete both get zero width.
                if (y == lastRow) { bottomRowStart = startX; bottomRowEnd = startX + line.length * w }
                y++
            }
            val lr = lastRow.toFloat() // the bottom letter row, 0-based
            // Shift and delete fill the space left and right of the bottom letter
            // row; the function row sits below the given rows.
            keys.add(Key(Kind.SHIFT, -1, 0f, lr, bottomRowStart))
            keys.add(Key(Kind.BACKSPACE, -1, bottomRowEnd, lr, WIDTH - bottomRowEnd))
            val functionRow = rows.size.toFloat()
            keys.add(Key(Kind.NUMBERS, -1, 0f, functionRow, 1.25f))
            keys.add(Key(Kind.SYM, -1, 1.25f, functionRow, 1.25f))
            keys.add(Key(Kind.COMMA, -1, 2.5f, functionRow, 1f))
            keys.add(Key(Kind.SPACE, -1, 3.5f, functionRow, 4f))
            keys.add(Key(Kind.PERIOD, -1, 7.5f, functionRow, 1f))
            keys.add(Key(Kind.ENTER, -1, 8.5f, functionRow, 1.5f))
            return OnScreenLayout(map, keys)
        }

        /** Letter rows of 2-unit keys from the left edge over a 10-unit width. */
        private fun compact(map: KeyMap): OnScreenLayout {
            val keys = mutableListOf<Key>()
            map.rows.forEachIndexed { y, row ->
                row.forEachIndexed { i, e ->
                    keys.add(Key(Kind.LETTER, e, i * 2f, y.toFloat(), 2f))
                }
            }
            // Delete fills the rest of the last letter row; the function row sits below.
            val lastRow = map.rows.size - 1
            // Starts after the last row's keys. With five keys in that row it is zero wide.
            keys.add(Key(Kind.BACKSPACE, -1, map.rows[lastRow].size * 2f, lastRow.toFloat(), WIDTH - map.rows[lastRow].size * 2f))
            val functionRow = map.rows.size.toFloat()
            keys.add(Key(Kind.NUMBERS, -1, 0f, functionRow, 1.25f))
            keys.add(Key(Kind.SHIFT, -1, 1.25f, functionRow, 1.25f))
            keys.add(Key(Kind.SYM, -1, 2.5f, functionRow, 1.25f))
            // The widths 1.25 × 3 + 3.75 + 1 + 1.5 sum to 10.
            keys.add(Key(Kind.SPACE, -1, 3.75f, functionRow, 3.75f))
            keys.add(Key(Kind.PERIOD, -1, 7.5f, functionRow, 1f))
            keys.add(Key(Kind.ENTER, -1, 8.5f, functionRow, 1.5f))
            return OnScreenLayout(map, keys)
        }

        /** Telephone keypad framed by a left column (shift/numbers/left/right)
         *  and a right column (delete/comma/period/enter), three pad columns
         *  between them, with * 0 # on the bottom row. */
        private fun keypad(map: KeyMap): OnScreenLayout {
            val keys = mutableListOf<Key>()
            frame(keys, top = Kind.SHIFT, second = Kind.NUMBERS)
            // The 1 key, top left of the pad, is the symbol key.
            keys.add(Key(Kind.SYM, -1, pad(0), 0f, PAD_KEY, "1"))
            map.rows.forEachIndexed { y, row ->
                row.forEachIndexed { i, e ->
                    keys.add(Key(Kind.LETTER, e, pad(map.rowOffsets[y] + i), y.toFloat(), PAD_KEY))
                }
            }
            // The * 0 # row is fixed at y 3, level with the frame's last keys.
            val bottomRow = 3f
            keys.add(Key(Kind.STAR, -1, pad(0), bottomRow, PAD_KEY, "*"))
            // On the letter page the 0 key types a space.
            keys.add(Key(Kind.SPACE, -1, pad(1), bottomRow, PAD_KEY, "0"))
            keys.add(Key(Kind.POUND, -1, pad(2), bottomRow, PAD_KEY, "#"))
            return OnScreenLayout(map, keys)
        }

        /** Keypad numbers page: the digit grid with `*`/`0`/`#` below, framed
         *  with space and letters on top of the left column. */
        private fun keypadNumbers(map: KeyMap): OnScreenLayout {
            val keys = mutableListOf<Key>()
            frame(keys, top = Kind.SPACE, second = Kind.LETTERS)
            listOf("123", "456", "789", "*0#").forEachIndexed { row, digits ->
                digits.forEachIndexed { col, ch ->
                    keys.add(Key(Kind.DIGIT, -1, pad(col), row.toFloat(), PAD_KEY, ch.toString()))
                }
            }
            return OnScreenLayout(map, keys)
        }

        /** The keypad's side columns, all 1.5 wide: [top], [second], left and
         *  right on the left; delete, comma, period and enter on the right. */
        private fun frame(out: MutableList<Key>, top: Kind, second: Kind) {
            // left column: x 0, y 0..3; right column: x 8.5
            out.add(Key(top, -1, 0f, 0f, SIDE))
            out.add(Key(second, -1, 0f, 1f, SIDE))
            out.add(Key(Kind.LEFT, -1, 0f, 2f, SIDE))
            out.add(Key(Kind.RIGHT, -1, 0f, 3f, SIDE))
            // The right column runs from 8.5 for 1.5, ending at WIDTH. pad(3) also lands at 8.5,
            // so the pad meets it.
            out.add(Key(Kind.BACKSPACE, -1, 8.5f, 0f, SIDE))
            out.add(Key(Kind.COMMA, -1, 8.5f, 1f, SIDE))
            out.add(Key(Kind.PERIOD, -1, 8.5f, 2f, SIDE))
            out.add(Key(Kind.ENTER, -1, 8.5f, 3f, SIDE))
        }

        /** Column origin in keypad units: pad occupies x [1.5, 8.5). */
        private fun pad(col: Int) = SIDE + PAD_KEY * col

        /** Distance below which [nearKey] reports a neighbouring letter key, in grid units. */
        const val NEAR = 0.3f
    }
}
