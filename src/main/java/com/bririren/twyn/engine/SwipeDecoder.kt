package com.bririren.twyn.engine

import java.util.PriorityQueue
import kotlin.math.sqrt

/**
 * Turns a finger path into a ranked list of word candidates. Candidates are scored as
 *
 *     score = LM(word | context) − SHAPE·avgDist² − END·endDist²
 *
 * where `avgDist` is the mean distance from the resampled path to the resampled polyline through the
 * word's tiles, and `endDist` compares the first/last stops with where the stroke began and ended.
 * Lexicon words are enumerated from the keys near the stroke's start, kept only if their collapsed key
 * sequence fits the path's near-key masks, and the [MAX_SHAPED] most probable of those are scored.
 * The user's learned words and contacts are scored against the same shape.
 */
class SwipeDecoder(
    private val predictor: Predictor,
    private val shapeWeight: Double = SHAPE_WEIGHT,
    private val endWeight: Double = END_WEIGHT,
) {
    private val lexicon get() = predictor.lexicon
    private val lm get() = predictor.lm
    private val user get() = predictor.user

    /**
     * Decode [xs]/[ys] against [layout], returning up to [max] ranked candidates. [ctx] supplies the
     * preceding words for the model.
     */
    fun decode(
        xs: FloatArray,
        ys: FloatArray,
        n: Int,
        layout: OnScreenLayout,
        ctx: Context,
        max: Int = 6,
    ): List<Candidate> {
        if (n < 2) return emptyList()
        val lw = layout.letterWidth
        // Only x is divided by letterWidth, so distances along x are in letter widths while y
        // stays as given; layout lookups multiply x back by lw.
        val px = FloatArray(n) { xs[it] / lw }       // path in letter-width units
        val py = FloatArray(n) { ys[it] }
        val length = pathLength(px, py, n)
        // A stroke this short is not treated as a swipe.
        if (length < MIN_LENGTH) return emptyList()

        val keyCount = layout.map.keyCount
        // Roughly one mask point per STEP of path, and at least 2 because resample divides by
        // count - 1; a 2.4-width stroke gives about 21 points.
        val m = maxOf(2, (length / STEP).toInt() + 1)
        val (ux, uy) = resample(px, py, n, m)

        // Per-resample-point masks: which keys the stroke passes within NEAR of that point.
        val near = IntArray(m) { i -> nearMask(layout, ux[i] * lw, uy[i], NEAR, keyCount) }

        // Keys the word may start and end on: those near the stroke's endpoints, plus the nearest one.
        val first = nearMask(layout, px[0] * lw, py[0], END_NEAR, keyCount) or nearest(layout, px[0] * lw, py[0])
        // OR-ing in the nearest key means neither endpoint mask is ever empty, even when no key
        // lies within END_NEAR.
        val last = nearMask(layout, px[n - 1] * lw, py[n - 1], END_NEAR, keyCount) or nearest(layout, px[n - 1] * lw, py[n - 1])

        // Min-heap on scaled log probability: keeps the MAX_SHAPED most probable shape-passing words.
        val shaped = PriorityQueue<IntArray>(MAX_SHAPED + 1, compareBy { it[1] })
        // Collapsed sequences longer than 64 keys are truncated by collapse.
        val seq = ByteArray(64)
        for (k in 0 until keyCount) {
            // Masks are Int bitsets, so key ordinals, including ownLetters indexes, must stay
            // below 32 to get distinct bits.
            if ((first and (1 shl k)) == 0) continue
            lexicon.forEachStartingWith(k, MIN_LOG_PROB) { id, keys, start, len ->
                val collapsed = collapse(keys, start, len, seq)
                // Single-key words are dropped; the first key needs no check because the walk
                // starts from a key in first.
                if (collapsed < 2 || (last and (1 shl seq[collapsed - 1].toInt())) == 0) return@forEachStartingWith
                // passes skips index 0, which the start mask has already covered.
                if (!passes(seq, collapsed, near)) return@forEachStartingWith
                // Two decimals of log probability as an Int; -3.456 becomes -345, as toInt
                // truncates toward zero.
                val lp = (lexicon.logProb(id) * 100).toInt()
                if (shaped.size < MAX_SHAPED) shaped.add(intArrayOf(id, lp))
                else if (lp > shaped.peek()!![1]) { shaped.poll(); shaped.add(intArrayOf(id, lp)) }
            }
        }

        // Shape distance is compared over a fixed number of samples.
        val (mx, my) = resample(px, py, n, SAMPLES)
        val out = ArrayList<Candidate>()
        val seen = HashSet<String>()
        val forgotten = user.forgotten
        val blockOffensive = predictor.settings.blockOffensive
        // Heap iteration is unordered; the final sort fixes the ranking.
        for (e in shaped) {
            val wid = e[0]
            val word = lexicon.word(wid)
            val key = word.lowercase()
            if (key in forgotten) continue
            if (blockOffensive && key in predictor.words.offensive) continue
            val stopsList = stops(layout, word)
            if (stopsList.size < 2) continue
            val shapeD = shapeDistance(layout, stopsList, mx, my)
            // A mean shape distance of 0.3 costs 45 × 0.09 = 4.05 at the default weight.
            var score = lm.logP(ctx.w1, ctx.w2, lm.lmId(wid)) - shapeWeight * shapeD * shapeD - endWeight * ends(layout, stopsList, px, py, n)
            // Each recorded pairing with the previous word adds 1, capped at 3.
            if (ctx.previousWord.isNotEmpty()) score += minOf(user.pairCount(ctx.previousWord, word), 3) * 1.0
            // Lexicon words differing only in case keep the first one scored.
            if (!seen.add(key)) continue
            out.add(Candidate(word, Candidate.Kind.EXACT, score, wid))
        }
        // The user's own words and contacts (while they are suggestions) are scored against the same shape.
        for (o in user.words.keys + if (predictor.settings.useContacts) user.contacts.keys else emptySet()) {
            if (o in seen) continue             // already scored above
            val pieces = if (layout.map.typeable(o)) layout.map.sequence(o) else continue
            val plen = collapse(pieces, 0, pieces.size, seq)
            // Unlike the lexicon walk, nothing here has yet checked the first key against the
            // start mask.
            if (plen < 2 || ((1 shl seq[0].toInt()) and first) == 0 || (last and (1 shl seq[plen - 1].toInt())) == 0) continue
            if (!passes(seq, plen, near)) continue
            val stopsList = stops(layout, user.display(o))
            if (stopsList.size < 2) continue
            val dist = shapeDistance(layout, stopsList, mx, my)
            val freq = user.words[o]
            // A learned word outranks a contact at like fit.
            val prior = if (freq != null) -7.5 + 0.6 * minOf(freq.count, 8) else -8.0
            val score = prior - shapeWeight * dist * dist - endWeight * ends(layout, stopsList, px, py, n)
            seen.add(o)
            out.add(Candidate(user.display(o), if (freq != null) Candidate.Kind.LEARNED else Candidate.Kind.CONTACT, score))
        }
        // sortByDescending is stable, so ties keep lexicon words ahead of user words.
        if (out.size > 1) out.sortByDescending { it.score }
        return out.take(max)
    }

    // ── Key sequences ────────────────────────────────────────────────────────

    /**
     * Copies [len] keys of [seq] from [start] into [out] with adjacent repeats collapsed, stopping when
     * [out] is full; returns the number written.
     */
    private fun collapse(seq: ByteArray, start: Int, len: Int, out: ByteArray): Int {
        var m = 0
        var i = start
        val end = start + len
        while (i < end) {
            if (m == 0 || out[m - 1] != seq[i]) {
                // A repeat of the last key is still absorbed when out is full; only a new key
                // stops the copy.
                if (m == out.size) return m
                out[m++] = seq[i]
            }
            i++
        }
        return m
    }

    /**
     * Can keys 1 until [m] of [keys] be found, in order, as a subsequence of the resample points'
     * near-key masks?
     */
    private fun passes(keys: ByteArray, m: Int, near: IntArray): Boolean {
        var i = 0
        for (k in 1 until m) {
            val bit = 1 shl keys[k].toInt()
            // i is not advanced after a hit, so consecutive keys may match the same resample
            // point.
            while (i < near.size && (near[i] and bit) == 0) i++
            if (i == near.size) return false
        }
        return true
    }

    // ── Shape ────────────────────────────────────────────────────────────────

    /** A word's tiles IN ORDER — adjacent repeats collapsed ("apple" runs through p twice, drawn once). */
    private fun stops(layout: OnScreenLayout, word: String): List<OnScreenLayout.Key> {
        val out = ArrayList<OnScreenLayout.Key>(word.length)
        for (c in word) {
            val key = layout.keyFor(c) ?: continue
            // Identity comparison: only the same Key object counts as a repeat.
            if (out.isEmpty() || out.last() !== key) out.add(key)
        }
        return out
    }

    /** Mean distance from the resampled path to the resampled polyline through the word's tiles. */
    private fun shapeDistance(
        layout: OnScreenLayout,
        stops: List<OnScreenLayout.Key>,
        sx: FloatArray,
        sy: FloatArray,
    ): Double {
        val lw = layout.letterWidth
        val n = stops.size
        val tx = FloatArray(n) { stops[it].cx / lw }
        val ty = FloatArray(n) { stops[it].cy }
        // Tile centres use the same units as the path: x in letter widths, y as given.
        val (ix, iy) = resample(tx, ty, n, SAMPLES)
        var sum = 0.0
        for (i in 0 until SAMPLES) {
            val dx = (sx[i] - ix[i]).toDouble()
            val dy = (sy[i] - iy[i]).toDouble()
            sum += sqrt(dx * dx + dy * dy)
        }
        return sum / SAMPLES
    }

    /** Squared distance of the path's ends from the word's first and last tiles. */
    private fun ends(layout: OnScreenLayout, stops: List<OnScreenLayout.Key>, px: FloatArray, py: FloatArray, n: Int): Double {
        val lw = layout.letterWidth
        val a = stops[0]
        val b = stops[stops.size - 1]
        val ax = (px[0] - a.cx / lw).toDouble()
        val ay = (py[0] - a.cy).toDouble()
        val bx = (px[n - 1] - b.cx / lw).toDouble()
        val by = (py[n - 1] - b.cy).toDouble()
        return ax * ax + ay * ay + bx * bx + by * by
    }

    // ── Geometry ─────────────────────────────────────────────────────────────

    /** The set of key ordinals whose distance from ([x], [y]) is at most [within]. */
    private fun nearMask(layout: OnScreenLayout, x: Float, y: Float, within: Float, keyCount: Int): Int {
        var mask = 0
        for (k in 0 until keyCount) if (layout.distance(layout.letter(k), x, y) <= within) mask = mask or (1 shl k)
        // The layout's own letters are checked with the same margin.
        for (own in layout.ownLetters) if (layout.distance(own, x, y) <= within) mask = mask or (1 shl own.index)
        return mask
    }

    /** The single nearest key to ([x], [y]), as a one-bit mask. */
    private fun nearest(layout: OnScreenLayout, x: Float, y: Float): Int {
        var best = 0
        var bd = Float.MAX_VALUE
        for (k in 0 until layout.map.keyCount) {
            val d = layout.distance(layout.letter(k), x, y)
            // Strict comparison keeps the lowest ordinal on ties, and own letters win only when
            // strictly closer.
            if (d < bd) { bd = d; best = k }
        }
        for (own in layout.ownLetters) {
            val d = layout.distance(own, x, y)
            if (d < bd) { bd = d; best = own.index }
        }
        return 1 shl best
    }

    /** Total path length — the sum of segment lengths. */
    private fun pathLength(x: FloatArray, y: FloatArray, n: Int): Float {
        var len = 0f
        for (i in 1 until n) {
            val dx = x[i] - x[i - 1]
            val dy = y[i] - y[i - 1]
            len += sqrt(dx * dx + dy * dy)
        }
        return len
    }

    /** Resample to [count] equally spaced points along the path. */
    private fun resample(x: FloatArray, y: FloatArray, n: Int, count: Int): Pair<FloatArray, FloatArray> {
        val ox = FloatArray(count)
        val oy = FloatArray(count)
        val total = pathLength(x, y, n)
        // A single point or zero-length path repeats the first point at every sample.
        if (n == 1 || total == 0f) {
            ox.fill(x[0]); oy.fill(y[0]); return ox to oy
        }
        val lastIndex = count - 1
        val interval = total / lastIndex
        ox[0] = x[0]; oy[0] = y[0]
        var acc = interval
        var out = 1
        var drawn = 0f
        for (i in 1 until n) {
            val px = x[i - 1]; val py = y[i - 1]
            val dx = x[i] - px; val dy = y[i] - py
            val d = sqrt(dx * dx + dy * dy)
            // Zero-length segments are skipped so t never divides by zero.
            if (d == 0f) continue
            // The last sample is left for the tail fill so it lands exactly on the path's end
            // despite float drift.
            while (out < lastIndex && drawn + d >= acc) {
                val t = (acc - drawn) / d
                ox[out] = dx * t + px
                oy[out] = t * dy + py
                out++
                acc += interval
            }
            drawn += d
        }
        while (out < count) { ox[out] = x[n - 1]; oy[out] = y[n - 1]; out++ }
        return ox to oy
    }

    companion object {
        /** Shortest path, in letter widths, that is decoded as a swipe. */
        const val MIN_LENGTH = 0.8f

        /** Samples used for shape comparison. */
        const val SAMPLES = 32

        /** Default weight of the squared mean shape distance. */
        const val SHAPE_WEIGHT = 45.0

        /** Distance within which a key counts as near a resample point. */
        const val NEAR = 0.40f

        /** Distance within which a key counts as near the stroke's start or end. */
        const val END_NEAR = 0.55f

        /** Default weight of the squared endpoint distance. */
        const val END_WEIGHT = 8.0

        /** Resample spacing, in letter widths, for the near-key masks. */
        const val STEP = 0.12f

        /** Most lexicon candidates kept for shape scoring. */
        const val MAX_SHAPED = 400

        /** Log-probability floor on the lexicon walk. */
        const val MIN_LOG_PROB = -16.5
    }
}
