package com.bririren.twyn.engine

/**
 * One switch per prediction feature; every switch is on by default.
 */
class PredictorSettings(
    /** The switch on blocking offensive suggestions. */
    var blockOffensive: Boolean = true,

    /** The switch on using contacts as suggestions. */
    var useContacts: Boolean = true,

    /** The switch on tolerating a mistyped key. */
    var slipTolerance: Boolean = true,

    /** The switch on next-word suggestions. */
    var nextWordSuggestions: Boolean = true,

    /** The switch on learning the user's own words. */
    var learnWords: Boolean = true,

    /** The switch on learning the user's phrasing. */
    var learnPhrasing: Boolean = true,
)
