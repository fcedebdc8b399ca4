package com.bririren.twyn.engine

import kotlin.math.ln
import kotlin.math.min

/**
 * The predictions the strip shows, merged from the word models and what the user taught: the
 * words for a key sequence in a [Context] ([words]) and the words likely to come next ([nextWords]).
 * Scores are natural log-probabilities from the language model, moved by the user's counts.
 *
 * Every switch of [settings] is read at each call, so a change takes effect at the next key.
 */
class Predictor(
    val lexicon: Lexicon,
    val lm: LanguageModel,
    val chars: CharModel,
    val user: UserModel,
    val settings: PredictorSettings = PredictorSettings(),
    val language: String = "en",
) {
    /** The key system the lexicon is indexed in. */
    val layout: KeyMap get() = lexicon.layout

    /** The language's word tables. */
    val words: LanguageWords = LanguageWords.of(language)

    /**
     * Substitution costs between keys for slips: a key next to the one meant costs [NEIGHBOUR], any
     * other [FAR] (more than a slip may cost). Measured on the layout's on-screen geometry.
     */
    private val neighbours: DoubleArray by lazy {
        val n = layout.keyCount
        val cost = DoubleArray(n * n) { FAR }
        try {
            val board = OnScreenLayout.forMap(layout)
            for (a in 0 until n) for (b in 0 until n) {
                if (a == b) continue
                val ka = board.letter(a)
                if (board.distance(board.letter(b), ka.cx, ka.cy) <= NEAR_KEYS) cost[a * n + b] = NEIGHBOUR
            }
        } catch (e: IllegalStateException) {
            // A layout without a key for every index has no geometry to slip on.
        }
        cost
    }

    /** Whether [word] may never be offered: forgotten, or offensive while that is blocked. */
    fun blocked(word: String): Boolean {
        val lower = word.lowercase()
        return lower in user.forgotten || (settings.blockOffensive && lower in words.offensive)
    }

    /** Backed-off trigram log-probability of lexicon entry [id] after [ctx]; ids past the model use the unigram. */
    fun score(ctx: Context, id: Int): Double {
        val w = lm.lmId(id)
        if (w >= lm.vocab) return lexicon.logProb(id)
        return lm.logP(safe(ctx.w1), safe(ctx.w2), w)
    }

    private fun safe(w: Int) = if (w in 0 until lm.vocab) w else LanguageModel.UNK

    /** What the user's history adds to [word] typed as keys[0 until len] after [ctx]. */
    private fun bonus(word: String, keys: ByteArray, len: Int, ctx: Context): Double {
        var b = 0.0
        if (settings.learnWords) {
            user.words[word.lowercase()]?.let { b += LEARNED * ln(1.0 + min(it.count, 20)) }
            b += PROMOTED * min(user.promotionOf(keys, len, word), 4)
        }
        if (settings.learnPhrasing && ctx.previousWord.isNotEmpty()) {
            b += PAIRED * min(user.pairCount(ctx.previousWord, word), 4)
        }
        return b
    }

    /**
     * The words for the keys keys[0 until len] typed after [ctx], likeliest first, at most [max]:
     * exact matches, completions, slips (while [PredictorSettings.slipTolerance]; [near] gives for
     * each position the neighbouring key a touch also came close to, or -1), the user's own words
     * and promotions (while [PredictorSettings.learnWords]) and contacts (while
     * [PredictorSettings.useContacts]). Blocked words are never among them.
     */
    fun words(keys: ByteArray, len: Int, ctx: Context, near: IntArray? = null, max: Int = MAX_WORDS): List<Candidate> {
        if (len == 0) return emptyList()
        val best = HashMap<String, Candidate>()
        fun offer(c: Candidate) {
            if (blocked(c.word)) return
            val key = c.word.lowercase()
            val old = best[key]
            if (old == null || c.score > old.score) best[key] = c
        }
        fun lexical(id: Int, kind: Candidate.Kind, cost: Double) {
            val word = lexicon.word(id)
            offer(Candidate(word, kind, score(ctx, id) - cost + bonus(word, keys, len, ctx), id))
        }
        for (id in lexicon.exact(keys, len)) lexical(id, Candidate.Kind.EXACT, 0.0)
        for (id in lexicon.completions(keys, len)) lexical(id, Candidate.Kind.COMPLETION, COMPLETION)
        if (settings.slipTolerance && len >= 2) {
            val n = layout.keyCount
            val table = neighbours
            val maxCost = when { len <= 2 -> 0.6; len <= 4 -> 1.0; else -> 1.6 }
            lexicon.fuzzy(
                keys, len, maxCost, MIN_SLIP_LOG_PROB,
                subCost = { q, w ->
                    var c = table[q * n + w]
                    if (near != null) for (j in 0 until min(len, near.size)) {
                        if (keys[j].toInt() == q && near[j] == w) c = min(c, TOUCH_NEAR)
                    }
                    c
                },
                extraCost = 1.0, missingCost = 1.0, swapCost = 0.7, tailCost = 0.1,
            ) { id, cost ->
                val longer = lexicon.sequenceLength(id) > len
                if (cost == 0.0) lexical(id, if (longer) Candidate.Kind.COMPLETION else Candidate.Kind.EXACT, if (longer) COMPLETION else 0.0)
                else lexical(id, Candidate.Kind.SLIP, SLIP * cost + if (longer) COMPLETION else 0.0)
            }
        }
        // The user's words and contacts typed with these keys, or going on past them.
        for ((list, extra) in listOf(user.exact(keys, len) to 0.0, user.completions(keys, len) to COMPLETION)) {
            for (lower in list) {
                val learned = user.words[lower]
                val id = lexicon.find(lower)
                when {
                    learned != null && settings.learnWords -> {
                        val display = learned.display
                        val base = if (id >= 0) score(ctx, id) else NEW_WORD + NEW_PER_USE * min(learned.count, 6)
                        offer(Candidate(display, Candidate.Kind.LEARNED, base - extra + bonus(display, keys, len, ctx), id))
                    }
                    learned == null && lower in user.contacts && settings.useContacts -> {
                        val base = if (id >= 0) maxOf(score(ctx, id), CONTACT) else CONTACT
                        offer(Candidate(user.contacts.getValue(lower), Candidate.Kind.CONTACT, base - extra, id))
                    }
                }
            }
        }
        return best.values.sortedByDescending { it.score }.take(max)
    }

    /**
     * The words likely to follow [ctx], likeliest first, at most [max]: the language model's
     * (while [PredictorSettings.nextWordSuggestions]) and the user's own pairs after the previous
     * word (while [PredictorSettings.learnPhrasing] as well).
     */
    fun nextWords(ctx: Context, max: Int): List<Candidate> {
        if (!settings.nextWordSuggestions || max <= 0) return emptyList()
        val best = LinkedHashMap<String, Candidate>()
        val previous = ctx.previousWord
        for ((w, lp) in lm.nextWords(safe(ctx.w1), safe(ctx.w2), max * 4)) {
            val id = lm.lexiconId(w)
            if (id !in 0 until lexicon.size) continue
            val word = lexicon.word(id)
            if (word.none { it.isLetter() } || blocked(word)) continue
            val pair = if (settings.learnPhrasing && previous.isNotEmpty()) PAIRED * min(user.pairCount(previous, word), 4) else 0.0
            best.putIfAbsent(word.lowercase(), Candidate(word, Candidate.Kind.NEXT, lp + pair, id))
        }
        if (settings.learnPhrasing && previous.isNotEmpty()) {
            val prefix = previous.lowercase() + "|"
            for ((key, count) in user.pairs) {
                if (!key.startsWith(prefix)) continue
                val lower = key.substring(prefix.length)
                if (blocked(lower) || lower in best) continue
                val id = lexicon.find(lower)
                val word = if (id >= 0) lexicon.word(id) else user.display(lower)
                best[lower] = Candidate(word, Candidate.Kind.NEXT, NEW_WORD + PAIRED * min(count, 4), id)
            }
        }
        return best.values.sortedByDescending { it.score }.take(max)
    }

    /**
     * The likeliest spelling of keys[0 until len] letter by letter (CharModel), for when no word
     * fits or words are not wanted: a position with a [fixed] character keeps it. [previous] is
     * the start of the word already written.
     */
    fun spell(keys: ByteArray, len: Int, fixed: List<Char?> = emptyList(), previous: CharSequence = ""): String =
        chars.spell(List(len) { i -> fixed.getOrNull(i)?.toString() ?: layout.cap(keys[i].toInt()) }, previous)

    /** The letters of [key], likeliest first after [previous] (the word so far). */
    fun letters(key: Int, previous: CharSequence): List<Char> = chars.best(previous, layout.cap(key))

    companion object {
        /** Most words [words] returns by default. */
        const val MAX_WORDS = 12

        /** What going on past the keys typed costs a word, in log-probability. */
        private const val COMPLETION = 2.5
        /** What each unit of slip cost takes off. */
        private const val SLIP = 3.0
        /** Slip cost of a key next to the one typed, of any other key, and of a touch's near key. */
        private const val NEIGHBOUR = 0.6
        private const val FAR = 3.0
        private const val TOUCH_NEAR = 0.3
        /** Keys whose edges are this close to another key's centre, in letter widths, are neighbours. */
        private const val NEAR_KEYS = 0.75f
        /** Rarest word a slip may reach. */
        private const val MIN_SLIP_LOG_PROB = -14.0

        /** The user's history: per log-count of a learned word, per promotion, per pairing. */
        private const val LEARNED = 0.8
        private const val PROMOTED = 3.0
        private const val PAIRED = 1.5
        /** A learned word the lexicon lacks: its base, and what each use adds. */
        private const val NEW_WORD = -10.0
        private const val NEW_PER_USE = 1.0
        /** A contact's name. */
        private const val CONTACT = -9.0
    }
}
