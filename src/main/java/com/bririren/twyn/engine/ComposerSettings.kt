package com.bririren.twyn.engine

/** Composer options the user can toggle. */
class ComposerSettings(
    var autoCapitalize: Boolean = true,     // capitalize at the start of a sentence
    var spaceAcceptsNext: Boolean = true,   // space accepts the top prediction
    var doubleSpacePeriod: Boolean = false, // double space types a period
    var letterLockMs: Long = 1000L,         // letter lock window in milliseconds
    var emojiSuggestions: Boolean = true,   // suggest emoji
    var learnWords: Boolean = true,         // learn new typed words
    var nextWordCount: Int = 3,             // number of next-word predictions shown
    var marks: List<String> = emptyList(),  // sentence marks offered to the user
)
