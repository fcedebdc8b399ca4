package com.bririren.twyn.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A compact, contiguous-arena representation of the trigram model. Memory is dominated by three
 * sorted int-packed tables.
 */
class LanguageModel private constructor(
    /** Number of LM-internal ids. */
    val vocab: Int,
    /** LM ids below this are the magic tokens, not words. */
    val reserved: Int,
    /** Unigram logP(w) * 100 → short. */
    private val unigramLogProbs: ShortArray,
    /** Unigram backoff factor alpha(w) * 1000 → short. */
    private val unigramBackoffs: ShortArray,
    /** CSR bigram index: bigrams of context w1 are in [biStart[w1], biStart[w1+1]). */
    private val biStart: IntArray,
    /** Bigram entries packed as (w2 << 12) | (-logP * 100), sorted by w2 within each context. */
    private val bi: IntArray,
    /** Bigram backoff factor * 1000, parallel to bi. */
    private val biBo: ShortArray,
    /** CSR trigram index: trigrams of bigram b are in [triStart[b], triStart[b+1]). */
    private val triStart: IntArray,
    /** Trigram entries packed as (w3 << 12) | (-logP * 100), sorted by w3 within each bigram. */
    private val tri: IntArray,
) {
    /** LM id for sentence-tokenizer word id; LM ids below [reserved] are never words. */
    fun lmId(lexiconId: Int) = lexiconId + reserved
    /** Lexicon id for LM id — no bounds logic; callers must ensure this is a real word. */
    fun lexiconId(lmId: Int) = lmId - reserved
    fun isWord(lmId: Int) = lmId >= reserved

    fun unigram(w: Int): Double = unigramLogProbs[w].toInt() / 100.0

    /**
     * Binary search for the entry whose word field equals [id] in the packed int array.
     * The packing (w << 12 | cost) is sort-order-compatible: sorting by the packed value
     * effectively sorts by w (primary), since cost < 4096.
     */
    private fun findPacked(arr: IntArray, from: Int, to: Int, id: Int): Int {
        var lo = from
        var hi = to - 1
        while (lo <= hi) {
            // Using ushr keeps the midpoint correct even if lo + hi overflows Int.
            val mid = (lo + hi) ushr 1
            // The upper bits are the word and the low 12 bits are the cost. For example, (5 << 12)
            // | 250 decodes to word 5 with logP -2.50, so no cost can be lower than -40.95.
            val key = arr[mid] ushr 12
            if (key < id) {
                lo = mid + 1
            } else if (key > id) {
                hi = mid - 1
            } else {
                return mid
            }
        }
        // An empty range (from == to) also returns -1.
        return -1
    }

    /** Returns the bigram index for (w1→w2), or -1 if absent. */
    fun bigramIndex(w1: Int, w2: Int): Int {
        // Only w1 is range-checked, because it indexes biStart. An unknown w2 simply fails to
        // match.
        if (w1 < 0 || w1 >= vocab) return -1
        return findPacked(bi, biStart[w1], biStart[w1 + 1], w2)
    }

    /** Bigram log-probability, backing off to the unigram. */
    fun logP2(w1: Int, w2: Int): Double {
        val bi = bigramIndex(w1, w2)
        if (bi >= 0) return -(this.bi[bi] and MASK12) / 100.0
        // Backoffs are stored in log space ×1000 and added, not multiplied. For example, -350 and
        // -523 give -0.35 + -5.23 = -5.58.
        return unigramBackoffs[w1] / 1000.0 + unigramLogProbs[w2] / 100.0
    }

    /** Backed-off trigram log-probability. */
    fun logP(w1: Int, w2: Int, w3: Int): Double {
        val bi = bigramIndex(w1, w2)
        if (bi >= 0) {
            // A bigram index doubles as the row index into triStart.
            val ti = findPacked(tri, triStart[bi], triStart[bi + 1], w3)
            if (ti >= 0) return -(tri[ti] and MASK12) / 100.0
            return biBo[bi] / 1000.0 + logP2(w2, w3)
        }
        return logP2(w2, w3)
    }

    /**
     * Predictive text: most likely next *words* given context (w1, w2),
     * best-first by backed-off log-probability, deduplicated across tiers.
     */
    fun nextWords(w1: Int, w2: Int, max: Int): List<Pair<Int, Double>> {
        val result = ArrayList<Pair<Int, Double>>(max * 3)
        val seen = HashSet<Int>()
        fun add(w: Int, logP: Double) {
            // Magic tokens below reserved are never suggested. Because the first score added for a
            // word wins, a trigram score masks any later bigram score for the same word.
            if (w >= reserved && seen.add(w)) result.add(w to logP)
        }
        val bi = bigramIndex(w1, w2)
        if (bi >= 0) for (i in triStart[bi] until triStart[bi + 1]) {
            val e = tri[i]
            add(e ushr 12, -(e and MASK12) / 100.0)
        }
        // With no (w1, w2) bigram, bigram candidates get no backoff penalty.
        val backoff = if (bi >= 0) biBo[bi] / 1000.0 else 0.0
        if (w2 in 0 until vocab) for (i in biStart[w2] until biStart[w2 + 1]) {
            val e = this.bi[i]
            add(e ushr 12, backoff - (e and MASK12) / 100.0)
        }
        if (result.size > 1) result.sortByDescending { it.second }
        // When trimmed, this returns a view of result, not a copy.
        return if (result.size > max) result.subList(0, max) else result
    }

    companion object {
        /** Magic LM tokens. */
        const val BOS = 0
        const val EOS = 1
        const val UNK = 2
        /** Comma token id. */
        const val COMMA = 3

        private const val MASK12 = 0xFFF

        fun load(buf: ByteBuffer): LanguageModel {
            buf.order(ByteOrder.LITTLE_ENDIAN)
            // Every model file starts with the four ASCII bytes "TWLM", then five little-endian
            // ints: version, vocab, reserved, bigram count, trigram count. The header is 24 bytes
            // in all.
            require(buf.get().toInt().toChar() == 'T' && buf.get().toInt().toChar() == 'W' &&
                buf.get().toInt().toChar() == 'L' && buf.get().toInt().toChar() == 'M') {
                "not a language model file"
            }
            val version = buf.int
            require(version == 1) { "unsupported language model version $version" }
            val vocab = buf.int
            val reserved = buf.int
            val biCount = buf.int
            val triCount = buf.int

            // A view buffer starts at the current position but never moves the parent, so each
            // section advances position by hand. The sections must be read in this exact order.
            val unigramLogProbs = ShortArray(vocab)
            buf.asShortBuffer().get(unigramLogProbs)
            buf.position(buf.position() + vocab * 2)

            val unigramBackoffs = ShortArray(vocab)
            buf.asShortBuffer().get(unigramBackoffs)
            buf.position(buf.position() + vocab * 2)

            // The tables have vocab + 1 and biCount + 1 offsets, so row r always spans [start[r],
            // start[r + 1]), and the last row needs no special case.
            val biStart = IntArray(vocab + 1)
            buf.asIntBuffer().get(biStart)
            buf.position(buf.position() + (vocab + 1) * 4)

            val bi = IntArray(biCount)
            buf.asIntBuffer().get(bi)
            buf.position(buf.position() + biCount * 4)

            val biBo = ShortArray(biCount)
            buf.asShortBuffer().get(biBo)
            buf.position(buf.position() + biCount * 2)

            val triStart = IntArray(biCount + 1)
            buf.asIntBuffer().get(triStart)
            buf.position(buf.position() + (biCount + 1) * 4)

            val tri = IntArray(triCount)
            buf.asIntBuffer().get(tri)
            buf.position(buf.position() + triCount * 4)

            return LanguageModel(
                vocab, reserved, unigramLogProbs, unigramBackoffs,
                biStart, bi, biBo, triStart, tri,
            )
        }
    }
}
