package com.bririren.twyn

import android.content.Context
import android.content.SharedPreferences
import com.bririren.twyn.engine.Milestone

/**
 * The tutorial: which [Milestone]s the user has reached, each recorded once and kept in the
 * app's preferences as a bit mask of their ordinals, and the [Tip]s the setup screen shows for
 * the ones still to do.
 */
object Tutorial {
    private const val FILE = "twyn.tutorial"
    private const val KEY = "done"

    /**
     * A tip of the setup screen: its text on letter keys and on a phone keypad, and the
     * milestones that count as having done it (any one of them).
     */
    enum class Tip(private val text: Int, private val keypadText: Int, val by: List<Milestone>) {
        WORD(R.string.tut_word, R.string.tut_word_keypad, listOf(Milestone.WORD_TAKEN)),
        NEXT(R.string.tut_next, R.string.tut_next_keypad, listOf(Milestone.NEXT_WORD_TAKEN)),
        SYMBOL(R.string.tut_symbol, R.string.tut_symbol_keypad,
            listOf(Milestone.SYMBOL_TYPED, Milestone.SYMBOL_HELD)),
        MODE(R.string.tut_mode, R.string.tut_mode, listOf(Milestone.MODE_SWITCHED)),
        PANEL(R.string.tut_panel, R.string.tut_panel, listOf(Milestone.PANEL_OPENED)),
        COLOR(R.string.tut_color, R.string.tut_color, listOf(Milestone.COLOR_PICKED));

        /** The tip's wording, the keypad one when [keypad]. */
        fun text(context: Context, keypad: Boolean): String = context.getString(if (keypad) keypadText else text)
    }

    /** The tutorial's storage; the setup screen listens to it to follow progress. */
    fun store(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Records [milestone]; only its first time writes anything. */
    fun done(context: Context, milestone: Milestone) {
        val sp = store(context)
        val mask = sp.getInt(KEY, 0)
        val bit = 1 shl milestone.ordinal
        if (mask and bit == 0) sp.edit().putInt(KEY, mask or bit).apply()
    }

    /** Whether [milestone] has been reached. */
    private fun isDone(context: Context, milestone: Milestone): Boolean =
        store(context).getInt(KEY, 0) and (1 shl milestone.ordinal) != 0

    private fun isDone(context: Context, tip: Tip): Boolean = tip.by.any { isDone(context, it) }

    /** The tips not done yet, in order. */
    fun todo(context: Context): List<Tip> = Tip.entries.filterNot { isDone(context, it) }

    /** How many of the [Tip]s are done. */
    fun doneCount(context: Context): Int = Tip.entries.size - todo(context).size
}
