package com.bririren.twyn.engine

/** Auto-capitalization mode of an input field. */
enum class FieldCaps {
    /**
     * Reordering these constants changes their ordinal values.
     */
    NONE,
    SENTENCES,
    WORDS,
    CHARACTERS,
}
