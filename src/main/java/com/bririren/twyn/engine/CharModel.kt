package com.bririren.twyn.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A letter trigram model of the language's words: how likely each letter is after the two
 * before it in the same word. Where no dictionary word fits the keys typed, the typing engine
 * asks it which letter of an ambiguous key to show ([best]), or how to spell a whole run of keys
 * ([spell]).
 *
 * The alphabet is a word boundary (index 0), then a–z, then the language's [extraLetters]. A
 * letter outside it is looked up by its base letter (é as e); any other character counts as a
 * word boundary.
 */
class CharModel private constructor(
    /** The letters of the alphabet in file order: a–z, then the extra letters. */
    val letters: String,
    /** ln P(c | c1 c2) × 100 at index ((c1 × size) + c2) × size + c, boundary = 0. */
    private val table: ShortArray,
) {
    /** The language's letters beyond a–z, in its own order ("æøå" for Danish, "" for English). */
    val extraLetters: String = letters.filter { it !in 'a'..'z' }

    /** Symbols including the boundary. */
    private val size = letters.length + 1

    /** Alphabet index of [ch] (1-based), by itself or its base letter; 0 for none. */
    private fun indexOf(ch: Char): Int {
        val c = ch.lowercaseChar()
        val at = letters.indexOf(c)
        if (at >= 0) return at + 1
        return letters.indexOf(KeyMap.fold(c)) + 1
    }

    /** Indices of the last two letters of [previous], the boundary standing in for missing ones. */
    private fun context(previous: CharSequence): Pair<Int, Int> {
        val n = previous.length
        val c2 = if (n >= 1) indexOf(previous[n - 1]) else 0
        // A boundary right before the cursor starts a new word, so nothing before it counts.
        val c1 = if (n >= 2 && c2 != 0) indexOf(previous[n - 2]) else 0
        return c1 to c2
    }

    private fun cell(c1: Int, c2: Int, c: Int): Double = table[(c1 * size + c2) * size + c] / 100.0

    /** The characters of [letters] (e.g. an ambiguous key's "qw"), likeliest first after [previous]. */
    fun best(previous: CharSequence, letters: String): List<Char> {
        val (c1, c2) = context(previous)
        // sortedByDescending is stable, so equal scores keep the key's own order.
        return letters.toList().sortedByDescending { cell(c1, c2, indexOf(it)) }
    }

    /**
     * The likeliest spelling of a run of keys, one letter from each entry of [keys] (each the
     * letters one key types), after [previous], the start of the word already typed. Scored
     * over the whole run, so a later key can change an earlier choice.
     */
    fun spell(keys: List<String>, previous: CharSequence = ""): String {
        if (keys.isEmpty()) return ""
        val (s1, s2) = context(previous)
        // Viterbi over states (letter before, letter): scores[state] and the path that reached it.
        var states = HashMap<Long, Pair<Double, String>>()
        states[pack(s1, s2)] = 0.0 to ""
        for (key in keys) {
            val next = HashMap<Long, Pair<Double, String>>()
            for ((state, value) in states) {
                val c1 = (state ushr 32).toInt(); val c2 = state.toInt()
                for (ch in key) {
                    val c = indexOf(ch)
                    val score = value.first + cell(c1, c2, c)
                    val to = pack(c2, c)
                    val old = next[to]
                    if (old == null || score > old.first) next[to] = score to value.second + ch
                }
            }
            states = next
        }
        return states.maxByOrNull { it.value.first }!!.value.second
    }

    private fun pack(c1: Int, c2: Int): Long = (c1.toLong() shl 32) or c2.toLong()

    companion object {
        /**
         * Reads the format tools/gen_lang.py writes, little-endian: the tag "TWCH", int version
         * 1, int letter count L, L UTF-16 code units (a–z, then the extra letters), then
         * (L + 1)³ shorts of ln P × 100 in the order of [table].
         */
        fun load(buf: ByteBuffer): CharModel {
            buf.order(ByteOrder.LITTLE_ENDIAN)
            require(buf.get().toInt().toChar() == 'T' && buf.get().toInt().toChar() == 'W' &&
                buf.get().toInt().toChar() == 'C' && buf.get().toInt().toChar() == 'H') { "not a char model file" }
            val version = buf.int
            require(version == 1) { "unsupported char model version $version" }
            val count = buf.int
            require(count in 1..60) { "bad alphabet size $count" }
            val letters = CharArray(count) { buf.short.toInt().toChar() }
            val size = count + 1
            val table = ShortArray(size * size * size)
            buf.asShortBuffer().get(table)
            buf.position(buf.position() + table.size * 2)
            return CharModel(String(letters), table)
        }
    }
}
