package com.bririren.twyn.engine

import java.io.File

/**
 * Everything twyn has learned about this user, merged over the core model at match time:
 * their own words (with frequency), `layout|word` promotions (text before a long-hold
 * selection should rank that word first, in that layout), `prev|word` pairs, word→mark counts,
 * words they forgot, text shortcuts with replies, and contacts. Persisted as a small line file
 * (contacts excepted); saves only write when dirty.
 *
 * The word/promotion data lives in a [Shared] blob that every per-layout facade returned by
 * [forLayout] points at, so a learned word shows up under every layout; promotions are the
 * only part that stays layout-specific.
 */
class UserModel private constructor(
    val layout: KeyMap,
    private val shared: Shared,
) {
    constructor(layout: KeyMap = KeyMap.TILE) : this(layout, Shared())

    /** Shared view for another layout: same underlying data (words, shortcuts, contacts). */
    fun forLayout(other: KeyMap): UserModel = UserModel(other, shared)

    class LearnedWord(var display: String, var count: Int, var lastUsed: Long)

    private class Shared {
        var version = 0       // bumped whenever the prefix index must be rebuilt

        /** lowercase word → data. The typing index. */
        val words = HashMap<String, LearnedWord>()

        /** `[layout:]seq|WORD` → count: in this layout the user taps [seq] meaning this word. */
        val promotions = HashMap<String, Int>()

        /** `prev|WORD` → count: after the word [prev], the user usually writes [WORD]. */
        val pairs = HashMap<String, Int>()

        /** Words the user forgot; they are not learned again until remembered. */
        val forgotten = HashSet<String>()

        /** key → expansion: "omw" → "on my way". */
        val shortcuts = HashMap<String, String>()

        /** lowercase name → as the user wrote it. */
        val contacts = HashMap<String, String>()

        /** `word|mark` → count: [word] is usually written with [mark] right after it. */
        val marks = HashMap<String, Int>()

        /** Epoch millis of the last decay pass; 0 = never decayed. Every 30 days all counts
         *  halve (words that reach 0 and haven't been used in 12 months drop, other entries
         *  drop at 0). */
        var lastDecay = 0L

        // Shared, so a change made through any facade is written by whichever facade calls save.
        var dirty = false
    }

    /** word → learned data (typing index). */
    val words: HashMap<String, LearnedWord> get() = shared.words
    val promotions: HashMap<String, Int> get() = shared.promotions
    val pairs: HashMap<String, Int> get() = shared.pairs
    val forgotten: HashSet<String> get() = shared.forgotten
    val shortcuts: HashMap<String, String> get() = shared.shortcuts
    val contacts: HashMap<String, String> get() = shared.contacts    // lower → display

    /** `word|mark` → count; see [Shared.marks]. */
    val marks: HashMap<String, Int> get() = shared.marks

    var lastDecay: Long
        get() = shared.lastDecay
        set(value) { shared.lastDecay = value }

    private var dirty: Boolean
        get() = shared.dirty
        set(value) { shared.dirty = value }

    private val byPrefix = HashMap<String, MutableList<String>>()
    /**
     * Starts below any version, so the first lookup always builds. The index is per facade because
     * each layout maps words to different sequences.
     */
    private var indexed = -1

    private fun ensureIndex() { if (indexed != shared.version) rebuildIndex() }

    private fun index(lower: String) {
        val seq = layout.sequence(lower)
        byPrefix.getOrPut(seqKey(seq, seq.size)) { mutableListOf() }.let { if (lower !in it) it.add(lower) }
    }

    /**
     * Each byte becomes one character offset from 'a', so the key is len characters long: seq [0,
     * 2, 1] gives "acb".
     */
    private fun seqKey(seq: ByteArray, len: Int): String {
        val sb = StringBuilder(len)
        for (i in 0 until len) sb.append('a' + seq[i].toInt())
        return sb.toString()
    }
    /**
     * The tile layout keeps unprefixed keys; other layouts prefix their name and ':'. In the tile
     * layout, seq [1, 0] and "Word" give "ba|word".
     */
    private fun promotionKey(seq: ByteArray, len: Int, word: String): String =
        (if (layout.isTile) "" else layout.name + ":") + seqKey(seq, len) + "|" + word.lowercase()

    /** User words whose current seq equals this exact sequence. */
    fun exact(seq: ByteArray, len: Int): List<String> {
        ensureIndex(); return byPrefix[seqKey(seq, len)] ?: emptyList()
    }

    /** User words reachable by extending this sequence (the empty sequence yields none). */
    fun completions(seq: ByteArray, len: Int): List<String> {
        if (len == 0) return emptyList()
        ensureIndex()
        val prefix = seqKey(seq, len)
        val out = mutableListOf<String>()
        // Only longer keys are taken, so exact matches (which exact() returns) are not repeated
        // here.
        for ((key, list) in byPrefix) if (key.length > len && key.startsWith(prefix)) out += list
        return out
    }

    fun display(lower: String): String =
        words[lower]?.display ?: contacts[lower] ?: lower
    fun isKnown(lower: String): Boolean = lower in words || lower in contacts

    /**
     * Record a commit: a word-shaped word that isn't forgotten is added, or its count,
     * last use and display form are updated.
     */
    fun learnWord(display: String, now: Long, times: Int = 1) {
        val lower = display.lowercase()
        if (lower.isEmpty() || lower in forgotten) return
        if (!looksLikeAWord(lower)) return
        val w = words[lower]
        if (w == null) {
            words[lower] = LearnedWord(display, times, now)
            // When this facade's index is current, the new word is added in place and the new
            // version recorded here, so only other facades sharing the data rebuild. Otherwise the
            // bump alone forces a rebuild on the next lookup.
            if (indexed == shared.version) { index(lower); indexed = ++shared.version } else shared.version++
        } else {
            // Word counts cap at 1000; promotions, pairs and marks cap at 50.
            w.count = minOf(w.count + times, 1000)
            w.lastUsed = now
            // A differently cased form takes over the display; an all-lowercase form only
            // on every fourth count.
            if (display != w.display && (display != lower || w.count % 4 == 0)) w.display = display
        }
        dirty = true
    }

    fun promote(seq: ByteArray, len: Int, word: String) {
        val lower = word.lowercase()
        if (!looksLikeAWord(lower)) return   // same rule as pairs: only real words promote
        val key = promotionKey(seq, len, word)
        promotions[key] = minOf((promotions[key] ?: 0) + 1, 50)
        dirty = true
    }
    fun promotionOf(seq: ByteArray, len: Int, word: String): Int = promotions[promotionKey(seq, len, word)] ?: 0

    fun learnPair(previous: String, word: String) {
        if (previous.isEmpty()) return
        val prev = previous.lowercase(); val w = word.lowercase()
        // Both sides must be word-shaped: passwords, paths and keymashes never pair.
        if (!looksLikeAWord(prev) || !looksLikeAWord(w)) return
        val key = previous.lowercase() + "|" + word.lowercase()
        pairs[key] = minOf((pairs[key] ?: 0) + 1, 50)
        dirty = true
    }
    fun pairCount(previous: String, word: String): Int = pairs[previous.lowercase() + "|" + word.lowercase()] ?: 0

    /** Count a word committed with a trailing mark. */
    fun learnMark(word: String, mark: String) {
        val lower = word.lowercase()
        if (lower.isEmpty() || mark.isEmpty()) return
        val key = lower + "|" + mark
        marks[key] = minOf((marks[key] ?: 0) + 1, 50)
        dirty = true
    }
    /** The mark the user most often writes after [word] (count ≥ 2), or null. */
    fun markAfter(word: String): String? {
        val prefix = word.lowercase() + "|"
        var best: String? = null
        // Starts at 1, so a mark needs at least two observations. On a tie, the first key met in
        // hash order wins.
        var bestCount = 1          // require more than one observation
        for ((k, c) in marks) if (k.startsWith(prefix) && c > bestCount) {
            bestCount = c; best = k.substring(prefix.length)
        }
        return best
    }

    /** User forgot/removed this word: excise it everywhere so it stops suggesting. */
    fun forget(word: String) {
        val lower = word.lowercase()
        forgotten += lower
        words.remove(lower)
        // promotions keep their counts
        for (list in byPrefix.values) list.remove(lower)
        // Bumping the version makes other facades rebuild too. A contact with the same name stays
        // indexed, since rebuilding includes contacts.
        shared.version++; rebuildIndex()
        dirty = true
    }
    /** Undo every forget. */
    fun rememberAll() {
        if (forgotten.isNotEmpty()) { forgotten.clear(); dirty = true }
    }

    /** Take this word off the forgotten list. */
    fun remember(word: String) {
        val lower = word.lowercase()
        if (forgotten.remove(lower)) dirty = true
    }

    fun setContacts(names: Collection<String>) {
        contacts.clear()
        for (n in names) {
            val lower = n.lowercase()
            // Only names the layout can type.
            if (lower.isNotEmpty() && layout.typeable(lower)) contacts[lower] = n
        }
        // Not marked dirty because contacts are never written. The typeable filter uses this
        // facade's layout, though the map is shared by all facades.
        shared.version++; rebuildIndex()   // contacts are not persisted
    }

    fun setShortcut(shortcut: String, expansion: String) {
        val k = shortcut.lowercase(); shortcuts[k] = expansion; dirty = true
    }
    fun removeShortcut(shortcut: String) { shortcuts.remove(shortcut.lowercase()); dirty = true }

    private fun rebuildIndex() {
        byPrefix.clear()
        for (w in words.keys) index(w)
        for (c in contacts.keys) index(c)
        indexed = shared.version
    }

    /** Halve every count once per 30 days; drop dead words after 12 idle months. */
    fun decay(now: Long) {
        // The first call only starts the clock, so nothing halves until 30 days after it.
        if (lastDecay == 0L) { lastDecay = now; return }          // first run: start the clock
        if (now - lastDecay < 30 * DAY) return
        val it = words.iterator()
        while (it.hasNext()) {
            val e = it.next()
            e.value.count /= 2
            // Integer halving takes 1 to 0. A word at 0 stays until it has also gone unused for
            // more than 360 days.
            if (e.value.count == 0 && now - e.value.lastUsed > 12 * 30 * DAY) it.remove()
        }
        decayMap(promotions); decayMap(pairs); decayMap(marks)
        lastDecay = now
        shared.version++; rebuildIndex(); dirty = true
    }
    private fun decayMap(m: HashMap<String, Int>) {
        val it = m.iterator()
        // Unlike words, these drop as soon as they halve to 0, so a count of 1 is gone after the
        // next pass.
        while (it.hasNext()) { val e = it.next(); e.setValue(e.value / 2); if (e.value == 0) it.remove() }
    }

    fun clearLearned() {
        words.clear(); promotions.clear(); pairs.clear(); forgotten.clear(); marks.clear()
        shared.version++; rebuildIndex(); dirty = true
    }

    fun save(file: File): Boolean {
        if (!dirty) return false
        val tmp = File(file.path + ".tmp")
        tmp.bufferedWriter().use { out ->
            out.write("twyn-user 1\n")
            out.write("decay\t$lastDecay\n")
            // Fields are tab-separated without escaping, so load reads a line back correctly only
            // if no value holds a tab or newline.
            for ((k, e) in words) out.write("w\t$k\t${e.display}\t${e.count}\t${e.lastUsed}\n")
            for ((k, v) in promotions) out.write("p\t$k\t$v\n")
            for ((k, v) in pairs) out.write("q\t$k\t$v\n")
            for ((k, v) in marks) out.write("m\t$k\t$v\n")
            for (k in forgotten) out.write("f\t$k\n")
            for ((k, v) in shortcuts) out.write("s\t$k\t$v\n")
        }
        // Writing to a sibling file first keeps a partly written file from replacing the saved
        // one. Where rename cannot overwrite, the old file is deleted and the rename tried again.
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        dirty = false
        return true
    }

    fun load(file: File) {
        if (!file.exists()) return
        // Shadows the property on purpose; it is set when a stored line fails the word gate.
        var dirty = false
        file.useLines { lines ->
            for (line in lines) {
                val f = line.split('\t')
                // Unrecognised tags, including the header line, are skipped.
                when (f[0]) {
                    "decay" -> lastDecay = f.getOrNull(1)?.toLongOrNull() ?: 0
                    "w" -> if (f.size >= 5) {
                        // Same gate as live learning: junk lines are dropped and the file
                        // rewritten on the next save.
                        if (looksLikeAWord(f[1])) words[f[1]] = LearnedWord(f[2], f[3].toIntOrNull() ?: 1, f[4].toLongOrNull() ?: 0)
                        else dirty = true
                    }
                    "p" -> if (f.size >= 3) {
                        if (looksLikeAWord(f[1].substringAfter('|'))) promotions[f[1]] = f[2].toIntOrNull() ?: 1 else dirty = true
                    }
                    "q" -> if (f.size >= 3) {
                        if (looksLikeAWord(f[1].substringBefore('|')) && looksLikeAWord(f[1].substringAfter('|'))) pairs[f[1]] = f[2].toIntOrNull() ?: 1 else dirty = true
                    }
                    "m" -> if (f.size >= 3) marks[f[1]] = f[2].toIntOrNull() ?: 1
                    "s" -> if (f.size >= 3) shortcuts[f[1]] = f[2]
                    "f" -> if (f.size >= 2) forgotten += f[1]
                }
            }
        }
        shared.version++; rebuildIndex()
        // This sets the property, not the local. It becomes true only when junk lines were
        // dropped; otherwise it is cleared, even if changes were pending before load.
        this.dirty = dirty    // clean rewrite on next save; untouched otherwise
    }

    companion object {
        private const val DAY = 86_400_000L

        /**
         * Shared long-term-memory gate: a word worth remembering has plausible structure.
         * It fails on runs of three identical characters, on six or more characters without
         * a vowel, and, from eight characters on, when one letter dominates or too few
         * distinct letters appear. Applied to live commits and to stored lines.
         */
        fun looksLikeAWord(lower: String): Boolean {
            // Empty strings and strings longer than 24 characters never pass.
            if (lower.isEmpty() || lower.length > 24) return false
            val counts = IntArray(26)
            var vowels = 0
            var run = 1
            for (i in lower.indices) {
                val c = lower[i]
                // run counts consecutive equal characters: "aa" passes, "aaa" fails.
                if (i > 0 && c == lower[i - 1]) {
                    run++
                    if (run >= 3) return false
                } else {
                    run = 1
                }
                // "y" counts as a vowel, so "rhythm" passes the no-vowel rule. Only a–z feed the
                // letter counts; other characters still count toward length.
                if (c in "aeiouy") vowels++
                if (c in 'a'..'z') counts[c - 'a']++
            }
            if (lower.length >= 6 && vowels == 0) return false
            if (lower.length >= 8) {
                // Long strings pass only when no letter takes 60% or more of them and
                // more than two distinct letters appear.
                if (counts.max() * 10 < lower.length * 6) {
                    val distinct = counts.count { it > 0 }
                    if (distinct > 2) return true
                }
                return false
            }
            return true
        }
    }
}
