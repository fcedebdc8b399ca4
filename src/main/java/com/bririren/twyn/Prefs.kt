package com.bririren.twyn

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The user's settings, read from the shared preferences the settings screen writes. Every property
 * reads its key afresh, so a value changed on the settings screen is seen at the next read.
 *
 * Keys are the ones used in xml/preferences.xml; the defaults here are the ones the settings screen
 * shows until something is saved.
 */
class Prefs(context: Context) {

    /** The app's default shared preferences, the same file the preference screen persists to. */
    val sp: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** The physical keyboard chosen by hand: "tile", "full", "t9", "none", or "auto" to detect it. */
    val keyboard: String get() = sp.getString("keyboard", "auto") ?: "auto"

    /** The on-screen keyboard: "compact", "full", "t9" or "none". */
    val onScreen: String get() = sp.getString("on_screen", "full") ?: "full"

    /** The code of the language chosen, one of [LANGUAGES]. */
    val language: String get() = sp.getString("language", "en") ?: "en"

    /** Whether the on-screen keyboard was the active input when it was last left. */
    var touchOn: Boolean
        get() = sp.getBoolean("touch_on", false)
        set(value) { sp.edit().putBoolean("touch_on", value).apply() }

    /** On-screen key height, in percent of the base row height. */
    val touchHeight: Int get() = sp.getInt("touch_height", 100)

    /** On-screen keys' width, in percent of the room they may take. */
    val touchWidth: Int get() = sp.getInt("touch_width", 100)

    /** Where narrowed on-screen keys sit: 0 left, 50 centred, 100 right. */
    val touchSide: Int get() = sp.getInt("touch_side", 50)

    /** How long a key is held before its hold action fires, in ms. */
    val holdMs: Long get() = sp.getInt("hold_ms", 400).toLong()

    /** How long a letter stays locked in before the same key starts a new one, in ms. */
    val letterLockMs: Long get() = sp.getInt("letter_lock_ms", 1000).toLong()

    /** The highlight (accent) colour, as packed ARGB; blue until one is picked. */
    val highlightColor: Int get() = sp.getInt("highlight_color", Theme.ACCENTS.getValue("blue"))

    val haptics: Boolean get() = sp.getBoolean("haptics", true)

    /** Letters go in as the key goes down rather than when it comes up. */
    val responsive: Boolean get() = sp.getBoolean("responsive", true)

    /** Holding a letter offers its accented forms before its symbol. */
    val holdAccents: Boolean get() = sp.getBoolean("hold_accents", false)

    val autoCapitalize: Boolean get() = sp.getBoolean("auto_capitalize", true)
    val spaceAcceptsNext: Boolean get() = sp.getBoolean("space_accepts", true)
    val doubleSpacePeriod: Boolean get() = sp.getBoolean("double_space_period", false)
    val emojiSuggestions: Boolean get() = sp.getBoolean("emoji_suggestions", true)
    val nextWords: Boolean get() = sp.getBoolean("next_words", true)
    val slipTolerance: Boolean get() = sp.getBoolean("slip_tolerance", true)
    val blockOffensive: Boolean get() = sp.getBoolean("block_offensive", true)
    val learnWords: Boolean get() = sp.getBoolean("learn_words", true)
    val learnPhrasing: Boolean get() = sp.getBoolean("learn_phrasing", true)

    /** Contacts' names as words; off until the user turns it on and grants the permission. */
    val contacts: Boolean get() = sp.getBoolean("contacts", false)

    /** On a keypad, back deletes while there is something to delete. */
    val backDeletes: Boolean get() = sp.getBoolean("back_deletes", true)

    /** The emoji, symbol and library panels stay open after a pick. */
    val keepPanelOpen: Boolean get() = sp.getBoolean("keep_panel_open", false)

    /** The map key (a KeyRouter.MapKey id) that moves a word left, or "none". */
    val leftWordKey: String get() = sp.getString("left_word_key", "none") ?: "none"

    /** The map key that moves a word right, or "none". */
    val rightWordKey: String get() = sp.getString("right_word_key", "none") ?: "none"

    /** The marks the keys cycle through; empty means the likeliest marks. */
    val marks: List<String> get() = parseMarks(sp.getString("marks", "") ?: "")

    /**
     * The positions in [MODES] that the mode chip's tap cycles through. Stored as mode names;
     * unknown names are dropped, and with nothing stored every mode is kept.
     */
    val cycleModes: Set<Int>
        get() = sp.getStringSet("cycle_modes", null)
            ?.mapNotNullTo(mutableSetOf()) { name -> MODES.indexOf(name).takeIf { it >= 0 } }
            ?: MODES.indices.toSet()

    companion object {
        /** The stored names of the modes, by position: words, exact, numbers, touch (see ModeCycle). */
        val MODES = listOf("words", "exact", "numbers", "touch")

        /** The languages offered, English first. */
        val LANGUAGES = listOf("en", "da", "de", "es", "fr", "pt")

        /**
         * The marks in the text the user typed: every character that is not white space is one
         * mark, in the order typed, each once. ".,?!" and ". , ? !" give the same four marks.
         */
        fun parseMarks(text: String): List<String> {
            val marks = LinkedHashSet<String>()
            var i = 0
            while (i < text.length) {
                val cp = text.codePointAt(i)
                if (!Character.isWhitespace(cp) && !Character.isSpaceChar(cp)) marks.add(String(Character.toChars(cp)))
                i += Character.charCount(cp)
            }
            return marks.toList()
        }
    }
}
