package com.bririren.twyn.engine

import java.text.Normalizer

/**
 * Which letters each key of a keyboard types, and how the keys are laid out in rows. Key indices
 * run row by row from 0, so key i is also slot i of the symbol panel and the library.
 *
 * Accented letters are folded onto their base letter (é, ë and ê type on the e key, å on the a
 * key, ø on the o key), so every language's words have a key sequence on every map.
 */
class KeyMap private constructor(
    /** Short stable name; user promotions and cached predictors are keyed by it. */
    val name: String,
    /** The lowercase ASCII letters of each key, in key order. */
    private val letters: List<String>,
    /** Key indices row by row, top row first. */
    val rows: List<IntArray>,
    /** Grid cells left empty before each row's first key (the keypad's 2 sits right of the 1). */
    val rowOffsets: IntArray,
    /** The symbol printed on each key, "" for none; typed with Alt or a hold. */
    val printed: Array<String>,
    val style: Style,
) {
    /** How a physical keyboard of this map behaves. */
    enum class Style {
        /** A key per letter, with shift, Alt and Sym. */
        FULL,
        /** The phone's tile of two-letter keys. */
        COMPACT,
        /** A phone keypad, letters on 2–9. */
        KEYPAD,
    }

    val keyCount: Int get() = letters.size

    /** Key for each letter 'a'..'z'; -1 where the map has none. */
    private val byLetter = IntArray(26) { -1 }.also { table ->
        letters.forEachIndexed { key, s -> for (c in s) table[c - 'a'] = key }
    }

    val isKeypad: Boolean get() = style == Style.KEYPAD

    /** Whether some key types more than one letter, so a key sequence can spell several words. */
    val ambiguous: Boolean = letters.any { it.length > 1 }

    /** Whether this is the tile map, whose order the stored lexicon and its completion index use. */
    val isTile: Boolean get() = name == TILE_NAME

    /** Grid width: the widest row counted with its offset. */
    val columns: Int = rows.indices.maxOf { rowOffsets[it] + rows[it].size }

    /** The key typing [ch] (either case, accents folded), or -1 when no key types it. */
    fun keyOf(ch: Char): Int {
        val base = fold(ch)
        return if (base in 'a'..'z') byLetter[base - 'a'] else -1
    }

    /** The keys of [word], one per character that has a key; characters without one are skipped. */
    fun sequence(word: CharSequence): ByteArray {
        val out = ByteArray(word.length)
        var n = 0
        for (c in word) {
            val k = keyOf(c)
            if (k >= 0) out[n++] = k.toByte()
        }
        return if (n == out.size) out else out.copyOf(n)
    }

    /**
     * Whether [word] can be typed here: it has at least one key, and every character is a letter
     * with a key or an apostrophe or hyphen inside the word.
     */
    fun typeable(word: CharSequence): Boolean {
        var keys = 0
        for (c in word) {
            if (keyOf(c) >= 0) keys++
            else if (c != '\'' && c != '\u2019' && c != '-') return false
        }
        return keys > 0
    }

    /** The first letter of [key]: the one its keycode names on a physical keyboard. */
    fun firstLetter(key: Int): Char = letters[key][0]

    /** The face of [key]: its letters in lower case ("qw" on the tile, "abc" on the keypad). */
    fun cap(key: Int): String = letters[key]

    /**
     * The name of panel or library slot [slot], as the user presses it: the digit on the keypad,
     * the key's letters otherwise. Slots past the first page are prefixed by their page number.
     */
    fun label(slot: Int): String {
        val key = slot % keyCount
        val face = if (isKeypad) printed[key] else letters[key].uppercase()
        return if (slot < keyCount) face else "${slot / keyCount + 1}\u00b7$face"
    }

    /** The same keys with other printed symbols, e.g. those a device's key map gives with Alt. */
    fun withPrinted(printed: Array<String>): KeyMap {
        require(printed.size == keyCount) { "printed has ${printed.size} labels for $keyCount keys" }
        return KeyMap(name, letters, rows, rowOffsets, printed.copyOf(), style)
    }

    override fun toString(): String = name

    companion object {
        private const val TILE_NAME = "tile"

        /** Builds a map whose keys are numbered row by row. */
        private fun of(name: String, keyRows: List<List<String>>, rowOffsets: IntArray, printed: List<String>, style: Style): KeyMap {
            var next = 0
            val rows = keyRows.map { row -> IntArray(row.size) { next++ } }
            return KeyMap(name, keyRows.flatten(), rows, rowOffsets, printed.toTypedArray(), style)
        }

        /**
         * The phone's tile: fourteen two-letter keys in the QWERTY order, five, five and four to a
         * row, as OnScreenLayout.compact draws them. tools/gen_lang.py writes the lexicon in this
         * map's key order and must keep the same letters on the same keys.
         */
        val TILE: KeyMap = of(
            TILE_NAME,
            listOf(
                listOf("qw", "er", "ty", "ui", "op"),
                listOf("as", "df", "gh", "jk", "l"),
                listOf("zx", "cv", "bn", "m"),
            ),
            intArrayOf(0, 0, 0),
            listOf("1", "2", "3", "?", "!", "4", "5", "6", "'", "@", "7", "8", "9", "0"),
            Style.COMPACT,
        )

        /** The full keyboard: a key per letter, with the symbols commonly printed for Alt. */
        val QWERTY: KeyMap = of(
            "qwerty",
            listOf(
                "qwertyuiop".map { it.toString() },
                "asdfghjkl".map { it.toString() },
                "zxcvbnm".map { it.toString() },
            ),
            intArrayOf(0, 0, 1),
            listOf(
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
                "@", "#", "$", "_", "&", "-", "+", "(", ")",
                "*", "\"", "'", ":", ";", "!", "?",
            ),
            Style.FULL,
        )

        /** The phone keypad's letter keys 2–9, placed after the 1 key. */
        val T9: KeyMap = of(
            "t9",
            listOf(
                listOf("abc", "def"),
                listOf("ghi", "jkl", "mno"),
                listOf("pqrs", "tuv", "wxyz"),
            ),
            intArrayOf(1, 0, 0),
            listOf("2", "3", "4", "5", "6", "7", "8", "9"),
            Style.KEYPAD,
        )

        /** Letters whose base letter Unicode decomposition does not give. */
        private val EXTRA_FOLDS = mapOf(
            'æ' to 'a', 'ø' to 'o', 'œ' to 'o', 'ß' to 's', 'ð' to 'd', 'đ' to 'd',
            'ł' to 'l', 'þ' to 't', 'ı' to 'i', 'ħ' to 'h', 'ŧ' to 't',
        )

        /** Base letter of every character below U+0250 (Latin up to Extended-B), lower case. */
        private val FOLDED = CharArray(0x250) { code ->
            val c = code.toChar().lowercaseChar()
            EXTRA_FOLDS[c] ?: Normalizer.normalize(c.toString(), Normalizer.Form.NFD)[0]
        }

        /** [ch] in lower case with its accent folded off (ø, æ and ß too). */
        internal fun fold(ch: Char): Char = if (ch.code < FOLDED.size) FOLDED[ch.code] else ch.lowercaseChar()

        /**
         * The key order the lexicon is sorted and searched by: key by key, unsigned, a sequence
         * sorting before its own extensions.
         */
        fun compare(a: ByteArray, aStart: Int, aLen: Int, b: ByteArray, bStart: Int, bLen: Int): Int {
            val n = minOf(aLen, bLen)
            for (i in 0 until n) {
                val x = a[aStart + i].toInt() and 0xff
                val y = b[bStart + i].toInt() and 0xff
                if (x != y) return x - y
            }
            return aLen - bLen
        }
    }
}
