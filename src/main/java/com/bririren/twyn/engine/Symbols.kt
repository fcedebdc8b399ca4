package com.bririren.twyn.engine

/**
 * The symbol panel.
 */
object Symbols {
    /** Every mark the panel can offer. */
    private val ALL = listOf(
        "'", "\"", "-", ":", ";", "(", ")", "/",
        "&", "*", "+", "=", "#", "$", "%", "_",
        "<", ">", "[", "]", "{", "}", "\\", "|",
        "~", "^", "`", "…",
        "‘", "’", "“", "”", "„", "«", "»", "¿", "¡",
        "–", "—", "•", "©", "®", "™", "°", "€", "£", "¥",
        "✓", "✗", "←", "→", "↑", "↓",
        "½", "¼", "¾", "×", "÷", "±", "≠", "∞",
    )

    /**
     * The panel for [layout]: [letters], their upper-case forms and [marks] lead, without duplicates,
     * followed by every mark in [ALL] that the layout does not already print.
     */
    fun panel(layout: KeyMap, letters: String = "", marks: String = ""): List<String> {
        val letterList: List<String> = letters.map { it.toString() }
        // Upper-case forms not already among the letters.
        val caps: List<String> = letters.map { it.uppercaseChar().toString() }
            .filter { it.length == 1 && !letters.contains(it[0]) }
        val withLetters = letterList + caps + marks.map { it.toString() }
        // distinct keeps first occurrences, and ALL is filtered against the leading list so no
        // mark appears twice.
        return withLetters.distinct() + ALL.filter { it !in layout.printed && it !in withLetters }
    }

    /**
     * Recomputed on every read.
     */
    val PANEL: List<String> get() = panel(KeyMap.TILE)
}
