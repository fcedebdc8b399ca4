package com.bririren.twyn.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min

/**
 * The dictionary: a spelling, a baseline log-probability, and flag bits per
 * entry, stored flat, together with each entry's key sequence under [layout]
 * and an ordering by that sequence, so prefix queries are binary searches.
 *
 * On the tile a stored completion index also answers prefixes of up to four
 * keys directly.
 */
class Lexicon private constructor(
    /** The coordinate system the sequences are indexed in. */
    val layout: KeyMap,
    val size: Int,
    private val offsets: IntArray,
    private val pool: ByteArray,
    private val logProb: ShortArray,
    private val flags: ByteArray,
    private val seqStart: IntArray,
    private val seqBytes: ByteArray,
    /**
     * Entry ids in key-sequence order, or null on the tile, where the stored
     * order is used as is. Every walker iterates positions through this.
     */
    private val order: IntArray?,
    private val completionKeys: IntArray?,
    private val completionIds: IntArray?,
    /** The build's raw completion index, kept as the source of every re-index. */
    private val fileCompletionKeys: IntArray,
    private val fileCompletionIds: IntArray,
) {
    /**
     * One bit per distinct key in each entry's sequence. Every query key
     * missing from an entry's set costs at least the cheapest substitution or
     * extra-key charge, so [fuzzy] can reject entries before the DP runs.
     */
    private val keySets: LongArray by lazy {
        LongArray(size) { id ->
            var s = 0L
            for (i in seqStart[id] until seqStart[id + 1]) s = s or (1L shl (seqBytes[i].toInt() and 0xff))
            s
        }
    }

    /** The same dictionary re-indexed in another key system. */
    fun forLayout(other: KeyMap): Lexicon {
        // Re-indexing starts from the file's completion index so that a return to the tile gets it
        // back.
        return build(other, size, offsets, pool, logProb, flags, fileCompletionKeys, fileCompletionIds)
    }

    /**
     * Visit each entry whose key sequence starts with [firstKey] and reaches
     * [minLogProb], by contiguous range over the (optionally key-ordered)
     * sequence array.
     */
    fun forEachStartingWith(firstKey: Int, minLogProb: Double, visit: (id: Int, seq: ByteArray, seqStart: Int, seqLen: Int) -> Unit) {
        val range = range(byteArrayOf(firstKey.toByte()), 1)
        // Log-probabilities are stored in hundredths, so -7.25 becomes -725.
        val minLp = (minLogProb * 100).toInt()
        for (pos in range) {
            val id = idAt(pos)
            if (logProb[id] >= minLp) visit(id, seqBytes, seqStart[id], seqStart[id + 1] - seqStart[id])
        }
    }

    fun word(id: Int): String = String(pool, offsets[id], offsets[id + 1] - offsets[id], Charsets.UTF_8)
    /**
     * Stored in hundredths: -725 reads back as -7.25.
     */
    fun logProb(id: Int): Double = logProb[id] / 100.0
    fun flags(id: Int): Int = flags[id].toInt()
    fun sequenceLength(id: Int): Int = seqStart[id + 1] - seqStart[id]

    fun isCapitalised(id: Int): Boolean = flags[id].toInt() and FLAG_CAPITALISED != 0
    fun hasTwin(id: Int): Boolean = flags[id].toInt() and FLAG_TWIN != 0

    /** Entry id at sequence position [pos] — the one indirection point. */
    private fun idAt(pos: Int): Int = order?.get(pos) ?: pos

    fun startsWith(id: Int, seq: ByteArray, len: Int = seq.size): Boolean {
        if (sequenceLength(id) < len) return false
        val base = seqStart[id]
        for (i in 0 until len) if (seqBytes[base + i] != seq[i]) return false
        return true
    }

    /** Compares the sequence at position [pos] with seq[0 until len] in the key ordering. */
    private fun compareAt(pos: Int, seq: ByteArray, len: Int): Int {
        val id = idAt(pos)
        return KeyMap.compare(seqBytes, seqStart[id], sequenceLength(id), seq, 0, len)
    }

    /** First position whose sequence is >= [seq] in key order. */
    private fun lowerBound(seq: ByteArray, len: Int): Int {
        var lo = 0
        var hi = size
        while (lo < hi) {
            // ushr keeps the midpoint correct even if lo + hi overflows into the sign bit.
            val mid = (lo + hi) ushr 1
            if (compareAt(mid, seq, len) < 0) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Positions of all entries whose sequence starts with seq[0 until len]. */
    private fun range(seq: ByteArray, len: Int = seq.size): IntRange {
        if (len == 0) return 0 until size
        val lo = lowerBound(seq, len)
        // Everything starting with the prefix sorts below the prefix with its last key raised by
        // one, so [3, 5] is bounded above by [3, 6].
        val hi = seq.copyOf(len).let { p ->
            p[len - 1] = (p[len - 1] + 1).toByte()
            lowerBound(p, len)
        }
        return lo until hi
    }

    /**
     * Score every entry that starts with the query's first key against the
     * typed sequence with a weighted Damerau–Levenshtein alignment, delivering
     * those within [maxCost] to [found].
     *
     * [subCost] prices a substitution, [extraCost] a typed key the word does
     * not hold, [missingCost] a word key the user did not type, [swapCost] an
     * adjacent transposition, and [tailCost] each word key left over after the
     * best-matching prefix. Entries below [minLogProb], too short for the
     * query, or whose missing keys alone exceed [maxCost] are skipped before
     * the alignment runs.
     */
    fun fuzzy(
        seq: ByteArray, len: Int,
        maxCost: Double, minLogProb: Double,
        subCost: (query: Int, word: Int) -> Double, extraCost: Double, missingCost: Double, swapCost: Double,
        tailCost: Double,
        found: (id: Int, cost: Double) -> Unit,
    ) {
        // Queries of fewer than two keys are never scored.
        if (len < 2) return
        val range = range(seq, 1)
        val minLp = (100 * minLogProb).toInt()

        // Band half-width: a cell further than this from the diagonal needs more extra or missing
        // keys than maxCost allows. With maxCost 3, extraCost 1 and missingCost 1.5 it is 3 / 1 +
        // 1 = 4.
        val reach = (maxCost / min(extraCost, missingCost)).toInt() + 1
        val mask = run { var m = 0L; for (i in 0 until len) m = m or (1L shl (seq[i].toInt() and 0xff)); m }

        // Cheapest charge any query key absent from the word can cost.
        val keyCount = layout.keyCount
        val sub = DoubleArray(keyCount * keyCount)
        var minAdj = extraCost
        for (a in 0 until keyCount) {
            for (b in 0 until keyCount) {
                if (a == b) continue
                val c = subCost(a, b)
                sub[a * keyCount + b] = c
                if (c < minAdj) minAdj = c
            }
        }
        // cellBound is the least any one absent query key can add.
        val cellBound = minOf(extraCost, minAdj)
        val sets = keySets
        val inf = Double.MAX_VALUE / 4

        // Rows of the DP: dp[j] = cost of word[0 until i - 1] against seq[0 until j],
        // next the row being filled, prior the row before dp (for transpositions).
        var next = DoubleArray(len + 1)
        var dp = DoubleArray(len + 1)
        var prior = DoubleArray(len + 1)

        for (pos in range) {
            val id = idAt(pos)
            if (logProb[id] < minLp) continue
            val wStart = seqStart[id]
            val n = sequenceLength(id)
            // Words more than eight keys longer than the query are not scored.
            if (n < 2 || n > len + 8) continue
            val missing = len - n
            if (missing * extraCost > maxCost) continue            // the word is too short for the query
            // Each query key absent from the word's key set costs at least cellBound, so their
            // count times cellBound is a lower bound on the alignment.
            if ((sets[id].inv() and mask).countOneBits() * cellBound > maxCost) continue

            // Row 0 charges j typed keys as extras; cells outside the band start unreachable.
            for (j in 0..len) dp[j] = if (j <= reach) j * extraCost else inf
            // Best cost of the whole query against any word prefix, plus the
            // word keys after that prefix priced by tailCost.
            var prefix = Double.MAX_VALUE
            var lastMin = inf   // the row before's least cost, which a swap in the next row reads
            for (i in 1..n) {
                val wb = seqBytes[wStart + i - 1]
                val jLo = max(1, i - reach)
                val jHi = min(len, i + reach)
                // Column 0 charges i word keys as missing.
                next[0] = if (i <= reach) i * missingCost else inf
                if (jLo - 1 >= 1) next[jLo - 1] = inf                  // guard cell read by the extra-key term
                var rowMin = next[0]
                for (j in jLo..jHi) {
                    val q = seq[j - 1]                             // query letter index = j - 1
                    var c = dp[j - 1] + if (q == wb) 0.0 else sub[q.toInt() * keyCount + wb.toInt()] // substitution (0 on match)
                    val ins = next[j - 1] + extraCost                // a typed key the word does not hold
                    if (ins < c) c = ins
                    val del = dp[j] + missingCost                  // a word key the user did not type
                    if (del < c) c = del
                    // This is a swap only when the two keys are crossed and do not simply match.
                    if (i >= 2 && j >= 2 && q != wb && q == seqBytes[wStart + i - 2] && seq[j - 2] == wb) {
                        val t = prior[j - 2] + swapCost
                        if (t < c) c = t
                    }
                    next[j] = c
                    if (c < rowMin) rowMin = c
                }
                if (jHi + 1 <= len) next[jHi + 1] = inf
                // When the full query falls inside the band, the query is scored against this word
                // prefix, and the remaining n - i word keys are charged at tailCost.
                if (jLo <= len && len <= jHi) {
                    val t = next[len] + (n - i) * tailCost
                    if (t < prefix) prefix = t
                }
                // Rotating three rows means no arrays are allocated for each entry.
                val tmp = prior; prior = dp; dp = next; next = tmp
                if (rowMin > maxCost && lastMin > maxCost) break  // no longer prefix can come back under the cap
                lastMin = rowMin
            }
            if (prefix <= maxCost) found(id, prefix)
        }
    }

    /** Entry ids whose sequence equals [seq] exactly, in sequence order. */
    fun exact(seq: ByteArray, len: Int = seq.size): IntArray {
        if (len == 0) return IntArray(0)
        val range = range(seq, len)
        var n = 0
        // An exact match sorts before its longer extensions, so the equal-length group leads the
        // range and the first longer sequence ends it.
        for (pos in range) { if (sequenceLength(idAt(pos)) != len) break; n++ }
        return IntArray(n) { idAt(range.first + it) }
    }

    /**
     * The strongest continuations of the typed prefix, best-first by corpus
     * log-probability. On the tile, prefixes of up to four keys are read from
     * the stored completion index, where an unknown prefix returns empty;
     * otherwise the sequence range is walked.
     */
    fun completions(seq: ByteArray, len: Int = seq.size, max: Int = COMPLETIONS_PER_PREFIX): IntArray {
        if (len == 0) return IntArray(0)
        val keys = completionKeys
        val ids = completionIds
        if (keys != null && ids != null && len <= 4) {
            // The stored keys are ascending, which is what binarySearch needs.
            val at = keys.binarySearch(packPrefix(seq, len))
            if (at < 0) return IntArray(0)
            return ArrayList<Int>(max).also { out ->
                for (i in 0 until COMPLETIONS_PER_PREFIX) {
                    val id = ids[at * COMPLETIONS_PER_PREFIX + i]
                    // A negative id marks an unused slot; the ids before it are already
                    // best-first.
                    if (id < 0) break
                    out.add(id)
                    if (out.size == max) break
                }
            }.toIntArray()
        }
        // A word does not complete itself, so the exact group is excluded by
        // length.
        val range = range(seq, len)
        // Selection is by commonness, not spelling.
        val top = IntArray(max) { -1 }
        val topLp = ShortArray(max) { Short.MIN_VALUE }
        for (pos in range) {
            val id = idAt(pos); if (sequenceLength(id) == len) continue
            // The comparison is strict, so on equal log-probability the entry met first keeps its
            // place.
            val lp = logProb[id]; if (lp <= topLp[max - 1]) continue
            var i = max - 1
            while (i > 0 && topLp[i - 1] < lp) { topLp[i] = topLp[i - 1]; top[i] = top[i - 1]; i-- }
            topLp[i] = lp; top[i] = id
        }
        // A range with fewer than max candidates leaves -1 slots, which are trimmed here.
        val n = top.indexOfFirst { it < 0 }.let { if (it < 0) max else it }
        return top.copyOf(n)
    }

    /** Packs up to four keys, six bits each, with the length in the top byte. */
    private fun packPrefix(seq: ByteArray, len: Int): Int {
        // The length in the top byte keeps prefixes of different lengths apart. Keys [1, 2] pack
        // to 2 shl 24 or 1 or (2 shl 6) = 0x02000081.
        var word = len shl 24
        for (i in 0 until len) word = word or (seq[i].toInt() shl (i * 6))
        return word
    }

    /** Id of the entry spelled exactly [word], else of one equal to it ignoring case, or -1. */
    fun find(word: String): Int {
        // Several entries can share a sequence, so match on spelling, not id.
        var match = -1
        // Compares are on spelling because entries can share the same key sequence.
        for (id in exact(layout.sequence(word))) {
            val w = word(id)
            if (w == word) return id
            if (match < 0 && w.equals(word, ignoreCase = true)) match = id
        }
        return match
    }

    companion object {
        const val FLAG_CAPITALISED = 1
        const val FLAG_CONTRACTION = 2
        const val FLAG_UNSEEN = 4
        const val FLAG_TWIN = 8
        /** Completions per prefix in the fixed-width record. */
        const val COMPLETIONS_PER_PREFIX = 8
        private const val ID_BITS = 20

        /** Read the binary lexicon format. */
        fun load(buf: ByteBuffer, layout: KeyMap = KeyMap.TILE): Lexicon {
            // Set before any view is taken, so asIntBuffer and asShortBuffer also read
            // little-endian.
            buf.order(ByteOrder.LITTLE_ENDIAN)
            require(buf.get().toInt().toChar() == 'T' && buf.get().toInt().toChar() == 'W' &&
                    buf.get().toInt().toChar() == 'L' && buf.get().toInt().toChar() == 'X') { "not a lexicon file" }
            val version = buf.int
            require(version == 1) { "unsupported lexicon version $version" }
            val count = buf.int
            val completionRows = buf.int
            val offsets = IntArray(count + 1).also {
                // The int view keeps its own position, so buf is advanced by hand past the (count
                // + 1) four-byte offsets.
                buf.asIntBuffer().get(it)
                buf.position(buf.position() + (count + 1) * 4)
            }
            val logProb = ShortArray(count).also {
                buf.asShortBuffer().get(it); buf.position(buf.position() + count * 2)
            }
            val flags = ByteArray(count).also { buf.get(it) }
            // The last offset is the total byte length of the spelling pool.
            val pool = ByteArray(offsets[count]).also { buf.get(it) }
            val completionKeys = IntArray(completionRows)
            val completionIds = IntArray(completionRows * COMPLETIONS_PER_PREFIX)
            for (row in 0 until completionRows) {
                completionKeys[row] = buf.int
                for (slot in 0 until COMPLETIONS_PER_PREFIX) {
                    completionIds[row * COMPLETIONS_PER_PREFIX + slot] = buf.int
                }
            }

            return build(layout, count, offsets, pool, logProb, flags, completionKeys, completionIds)
        }

        /**
         * Shape one set of columns to a layout: derive each word's key sequence
         * in ITS coordinate system and the ordering that serves it. Split from
         * [load] so [forLayout] can re-shape the same columns without
         * re-reading the file.
         */
        private fun build(
            layout: KeyMap,
            n: Int,
            offsets: IntArray,
            pool: ByteArray,
            logProb: ShortArray,
            flags: ByteArray,
            completionKeys: IntArray,
            completionIds: IntArray,
        ): Lexicon {
            val seqStart = IntArray(n + 1)
            // A sequence never gets more than one key per pool byte, so the pool size is enough
            // room.
            val buf = ByteArray(pool.size)
            var blen = 0
            for (id in 0 until n) {
                seqStart[id] = blen
                var i = offsets[id]
                val e = offsets[id + 1]
                while (i < e) {
                    // One key per decoded character, never per UTF-8 byte; only
                    // one- and two-byte characters are mapped, longer ones are
                    // skipped whole.
                    val b = pool[i].toInt() and 0xff
                    val ch: Char
                    if (b < 0x80) { ch = b.toChar(); i++ }
                    else if (b in 0xC0..0xDF && i + 1 < e) {
                        // For example, 0xC3 0xA9 decodes to ((0x03 shl 6) or 0x29) = 0xE9.
                        ch = (((b and 0x1F) shl 6) or (pool[i + 1].toInt() and 0x3F)).toChar()
                        i += 2
                    } else { i++; while (i < e && (pool[i].toInt() and 0xC0) == 0x80) i++; continue }

                    val k = layout.keyOf(ch)
                    // A character with no key adds nothing to the sequence.
                    if (k >= 0) buf[blen++] = k.toByte()
                }
            }
            seqStart[n] = blen
            val seqBytes = buf.copyOf(blen)

            val tile = layout.isTile
            // The tile keeps its stored order and completion index; any other layout is sorted
            // here and walks ranges for completions.
            val order = if (tile) null else sortOrder(n, seqStart, seqBytes)
            return Lexicon(
                layout, n, offsets, pool, logProb, flags, seqStart, seqBytes,
                order,
                if (tile) completionKeys else null,
                if (tile) completionIds else null,
                completionKeys,
                completionIds,
            )
        }

        /**
         * Entry ids sorted by key sequence: the first eight keys are packed
         * five bits each (one-based, so a shorter sequence sorts first) above
         * the id, and the packed longs are sorted. Groups that tie on those
         * eight keys and hold a longer entry are re-sorted by full sequence.
         */
        private fun sortOrder(n: Int, seqStart: IntArray, seqBytes: ByteArray): IntArray {
            // Ids must fit in ID_BITS, so n stays below 1 shl 20 = 1,048,576.
            require(n < 1 shl ID_BITS) { "lexicon too large to index" }

            val keyed = LongArray(n)
            for (id in 0 until n) {
                val base = seqStart[id]; val len = seqStart[id + 1] - base
                var h = 0L
                // Eight keys at five bits is 40 bits, which sit above the 20 id bits; 60 bits in
                // all stays below the sign bit. Key 0 is stored as 1, so a missing key (0) sorts
                // before any real key.
                for (j in 0 until 8) h = (h shl 5) or (if (j < len) (seqBytes[base + j] + 1).toLong() else 0L)
                keyed[id] = (h shl ID_BITS) or id.toLong()
            }
            keyed.sort()
            // The low 20 bits hold the entry id.
            val order = IntArray(n) { (keyed[it] and 0xFFFFFL).toInt() }
            // Ties on the packed key are broken by full comparison, then by id.
            var g = 0
            while (g < n) {
                val key = keyed[g] ushr ID_BITS
                var e = g + 1
                while (e < n && keyed[e] ushr ID_BITS == key) e++
                if (e - g > 1 && (g until e).any { seqStart[order[it] + 1] - seqStart[order[it]] > 8 }) {
                    order.copyOfRange(g, e).sortedWith { p, q ->
                        val pl = seqStart[p + 1] - seqStart[p]; val ql = seqStart[q + 1] - seqStart[q]
                        val c = KeyMap.compare(seqBytes, seqStart[p], pl, seqBytes, seqStart[q], ql)
                        // The id tie-break keeps the order deterministic for identical sequences.
                        if (c != 0) c else p - q
                    }.forEachIndexed { i, id -> order[g + i] = id }
                }
                g = e
            }
            return order
        }
    }
}
