/*
 * Declares thirteen plain enum constants with no fields or methods, so each ordinal follows
 * declaration order and reordering them changes it.
 */
package com.bririren.twyn.engine

enum class Milestone {
    WORD_TAKEN,

    NEXT_WORD_TAKEN,

    WORD_STEPPED,

    WORD_TAPPED,

    PUNCTUATION_TAKEN,

    SYMBOL_TYPED,

    SYMBOL_HELD,

    SWIPED,

    MODE_SWITCHED,

    WORD_FORGOTTEN,

    WORD_FIXED,

    PANEL_OPENED,

    COLOR_PICKED,
}
