package com.bririren.twyn.engine

/**
 * What the predictor needs from whatever is receiving text.
 */
interface TextSink {
    /** The text immediately before the cursor (best effort, capped at [n] characters). */
    fun textBeforeCursor(n: Int): CharSequence

    /**
     * The text immediately after the cursor (best effort, capped at [n]). The default returns "", for a
     * sink that has nothing ahead of the cursor.
     */
    fun textAfterCursor(n: Int): CharSequence = ""

    /** Commit [text] at the cursor. */
    fun commit(text: CharSequence)

    /** Delete [n] characters before the cursor. */
    fun deleteBefore(n: Int)

    /** Delete [n] characters after the cursor (forward delete). Optional. */
    fun deleteAfter(n: Int) {}

    /** Break out of a combining/composing session. */
    fun finishComposing()

    /** Put (or update) a composing span at the cursor — the in-field word-in-progress display. */
    fun setComposing(text: CharSequence)

    /** Whether the field holds a selection — see [deleteSelection]. */
    fun hasSelection(): Boolean = false

    /** Mark [before]+[after] characters around the cursor as the composing span; returns whether it was marked. */
    fun markComposing(before: Int, after: Int): Boolean = false

    /** Delete the selected range. Optional. */
    fun deleteSelection() {}

    /** Trigger the field's editor action. */
    fun editorAction()
}
