package com.bririren.twyn.engine

/**
 * One word the strip can offer: its text, where it came from, its score (a log-probability, higher
 * is likelier) and, for a lexicon word, its lexicon id (-1 otherwise).
 */
class Candidate(
    val word: String,
    val kind: Kind,
    val score: Double,
    val id: Int = -1,
) {
    enum class Kind {
        /** A lexicon word whose keys are exactly the keys typed. */
        EXACT,
        /** A word the user typed before. */
        LEARNED,
        /** A contact's name. */
        CONTACT,
        /** A lexicon word that goes on past the keys typed. */
        COMPLETION,
        /** A lexicon word the keys typed reach only with a slip: a neighbouring, extra, missing or swapped key. */
        SLIP,
        /** The expansion of one of the user's shortcuts. */
        SHORTCUT,
        /** An emoji for the word. */
        EMOJI,
        /** The letters as keyed, when no word fits or the user wants them as they are. */
        LITERAL,
        /** A word likely to follow the text before the cursor. */
        NEXT,
    }

    override fun toString(): String = "$word($kind ${"%.2f".format(score)})"
}
