package com.bririren.twyn

/**
 * The pure logic behind the mode control's tap-to-cycle behaviour, held free of any Android types
 * so the rules can be tested directly: advancing always lands on a kept mode, in at most one wrap
 * of the segments, including the single-mode case.
 *
 * Mode positions: 0..2 are [WORDS] / [EXACT] / [NUMBERS]; [TOUCH] (3) is only considered when
 * touch is offered.
 */
object ModeCycle {
    const val WORDS = 0
    const val EXACT = 1
    const val NUMBERS = 2
    const val TOUCH = 3
    private const val COUNT = 4

    /**
     * The mode that follows [current] when stepping to the *next* enabled segment: scans forward
     * one segment at a time (up to one wrap) and returns the first mode in [kept]. [TOUCH] is
     * skipped entirely when [touchOffered] is false. If nothing else is kept, stays on [current].
     */
    fun next(current: Int, kept: Set<Int>, touchOffered: Boolean): Int {
        // The last step, i = COUNT, lands back on current, so a lone kept current is returned. For
        // example, current 2 with kept {2} checks 3, 0, 1, then 2.
        for (i in 1..COUNT) {
            // Wraps past the end: current 3 plus 1 gives 0.
            val candidate = (current + i) % COUNT
            if (candidate == TOUCH && !touchOffered) continue
            if (candidate in kept) return candidate
        }
        // Reached only when no kept mode can be reached, including current itself.
        return current
    }
}
