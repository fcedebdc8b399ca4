package com.bririren.twyn.engine

/**
 * What the strip should show: a kind, its items in order, and which item is highlighted.
 */
class StripState(
    val kind: Kind,
    val items: List<String>,
    val highlighted: Int,
    val modeChip: String,
    val canAddWord: Boolean,
    val exactMode: Boolean,
) {
    enum class Kind { EMPTY, WORDS, NEXT_WORDS, SYMBOLS, PUNCTUATION }

    /**
     * Item indices for the centre, left and right slots; -1 where a slot stays empty.
     */
    fun slots(): IntArray {
        val n = items.size
        // Up to index 2 the first three items keep fixed slots; beyond it the highlighted item is
        // centred, e.g. highlighted 4 of 5 items gives [4, 3, -1]. A highlight of -1 takes the
        // first branch.
        return when {
            highlighted <= 2 -> intArrayOf(
                if (n > 0) 0 else -1,
                if (n > 1) 1 else -1,
                if (n > 2) 2 else -1,
            )
            else -> intArrayOf(
                highlighted,
                highlighted - 1,
                if (highlighted + 1 < n) highlighted + 1 else -1,
            )
        }
    }

    companion object {
        /** Positions in the array returned by [slots]. */
        const val LEFT = 1
        const val CENTRE = 0
        const val RIGHT = 2

        val EMPTY = StripState(Kind.EMPTY, emptyList(), -1, "abc", false, false)
    }
}
