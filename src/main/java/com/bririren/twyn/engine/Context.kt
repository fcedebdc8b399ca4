package com.bririren.twyn.engine

/**
 * Counting context for an n-gram: the ids of the two preceding words plus the text of the
 * most recent word.
 */
class Context(
    val w1: Int,
    val w2: Int,
    val previousWord: String,    // original-case form of the most recent word ("" at a fresh start)
    val sentenceStart: Boolean,  // at the beginning of a sentence
    val markBefore: Boolean = false,  // the text ends right at a sentence mark
) {
    /** A new context advanced by one completed word. */
    fun after(word: String, lexicon: Lexicon, lm: LanguageModel): Context {
        val idx = lexicon.find(word)
        // Shifts w2 into w1; a word missing from the lexicon gets UNK, and both mark flags reset
        // to false.
        return Context(w2, if (idx >= 0) lm.lmId(idx) else LanguageModel.UNK, word, false)
    }

    companion object {
        val START = Context(0, 0, "", sentenceStart = true)

        /** Next-word context sitting just after a typed sentence mark. */
        private val AFTER_MARK = Context(0, 0, "", sentenceStart = false, markBefore = true)

        private val WORD = Regex("[A-Za-z]+(?:['\u2019][A-Za-z]+)*")   // words with inner apostrophes

        private val OPENERS = setOf('¿', '¡', '«', '„')

        /** Builds the context from the text before the cursor, skipping quotes and brackets. */
        fun of(before: CharSequence, lexicon: Lexicon, lm: LanguageModel): Context {
            // Trailing spaces are dropped, but whether there were any still matters.
            var end = before.length
            while (end > 0 && before[end - 1] == ' ') end--
            if (end == 0) return START
            val spaceBefore = end < before.length
            // Only the last 160 characters before the trimmed end are scanned, which bounds the
            // work on long text.
            val window = before.subSequence(maxOf(0, end - 160), end).toString()
            var i = window.length
            val last = ArrayList<Any>()    // Char '.' or ',', or a String word; most recent first
            var typedMark = false
            var newLine = false
            // Collects at most two units, most recent first; a sentence end is added last and
            // stops the scan.
            while (i > 0 && last.size < 2) {
                val c = window[i - 1]
                when {
                    // Any space passed over, even one before a skipped quote, makes a preceding
                    // mark start a sentence.
                    c == ' ' -> { i--; typedMark = true; continue }
                    c == '\n' || c == '\r' -> { last += '.'; newLine = true; break }   // newline ends the sentence like a period
                    c == '.' || c == '!' || c == '?' -> { last += '.'; break }
                    c == ',' || c == ';' || c == ':' -> { last += ','; i--; continue }   // mid-sentence punctuation
                    skipped(c) -> { i--; continue }
                    c.isLetter() || c == '\u2019' -> {
                        val end = i
                        // i always moves back here, so a lone apostrophe is dropped without
                        // stalling; apostrophes at the edges are trimmed.
                        while (i > 0 && (window[i - 1].isLetter() || window[i - 1] == '\'' || window[i - 1] == '\u2019')) i--
                        val w = window.substring(i, end).trim('\'', '\u2019')
                        if (w.isNotEmpty()) last += w
                    }
                    else -> { last += ','; i-- }   // any other character counts as a comma
                }
            }
            if (last.isEmpty()) return START                       // fresh field / only skipped chars
            if (last[0] == '.') {
                // A space after the mark, or a line break, starts a sentence; a mark right
                // before the cursor keeps the mark context.
                return if (spaceBefore || typedMark || newLine) START else AFTER_MARK
            }
            // Curly apostrophes become ASCII before lookup; a comma-like unit maps to COMMA and an
            // unknown word to UNK.
            fun idOf(u: Any): Int = when (u) {
                '.' -> LanguageModel.BOS
                ',' -> LanguageModel.COMMA
                is String -> lexicon.find(u.replace('\u2019', '\''))
                    .let { if (it >= 0) lm.lmId(it) else LanguageModel.UNK }
                else -> LanguageModel.UNK
            }
            val w2 = idOf(last[0])
            // With only one unit, w1 is 0, matching START.
            val w1 = if (last.size > 1) idOf(last[1]) else 0
            // previousWord stays empty when the most recent unit is punctuation.
            return Context(w1, w2, last[0] as? String ?: "", sentenceStart = false)
        }

        /** True if the text ends at a sentence start: empty, a new line, or .!? followed by a space (openers skipped). */
        fun startsSentence(before: CharSequence): Boolean {
            var i = before.length
            var hadSpace = false
            while (i > 0 && (before[i - 1] == ' ' || before[i - 1] in OPENERS)) {
                if (before[i - 1] == ' ') hadSpace = true
                i--
            }
            if (i == 0) return true   // empty field = start of a sentence
            val c = before[i - 1]
            if (c == '\n') return true                        // fresh line
            // "Hi. ¿" starts a sentence, but "Hi.¿" does not until a space follows the mark.
            return (c == '.' || c == '!' || c == '?') && hadSpace
        }

        private fun skipped(c: Char) = c == '"' || c == '\'' || c == ')' || c == '(' || c == '“' || c == '”' ||
            c == '¿' || c == '¡' || c == '«' || c == '»' || c == '„' || c == '‚' || c == '‘'
    }
}
