package com.bririren.twyn.engine

/**
 * Wraps a [TextSink] and, inside a batch of edits, keeps a copy of the text around the cursor,
 * so reads after each edit are answered from the copy instead of the field.
 */
class ShadowSink(private val field: TextSink) : TextSink {
    private var depth = 0
    private var before: StringBuilder? = null
    private var after: StringBuilder? = null

    /** The number of characters the composing region covers on each side of the cursor. */
    private var composingBefore = 0
    private var composingAfter = 0

    /**
     * Set when an edit the copy cannot follow happens inside a batch;
     * no new copy is taken until the batch ends.
     */
    private var lost = false

    /** Starts a batch; the copy lives until the outermost batch ends. */
    fun beginBatch() {
        depth++
    }

    fun endBatch() {
        // An unmatched endBatch leaves depth at zero instead of going negative.
        if (depth > 0) depth--
        if (depth == 0) {
            before = null
            after = null
            lost = false
        }
    }

    /** Forgets the copy and the composing region. */
    fun reset() {
        before = null
        after = null
        lost = false
        composingBefore = 0
        composingAfter = 0
    }

    /**
     * Inside a batch, takes the copy from the field on first use.
     * Returns whether the copy may be used.
     */
    private fun copy(): Boolean {
        if (depth == 0 || lost) return false
        if (before == null) {
            before = StringBuilder(field.textBeforeCursor(SPAN_BEFORE))
            after = StringBuilder(field.textAfterCursor(SPAN_AFTER))
        }
        return true
    }

    /** Replaces the composing region in the copy with the given text. */
    private fun replaceComposing(text: CharSequence) {
        val b = before ?: return
        // Clamped because the composing region may reach past the characters copied; e.g. copy
        // "hello wor" with composingBefore 3 becomes "hello " before the text is appended.
        val newLength = maxOf(0, b.length - composingBefore)
        b.setLength(newLength)
        b.append(text)
        val a = after ?: return
        a.delete(0, minOf(composingAfter, a.length))
    }

    override fun textBeforeCursor(n: Int): CharSequence {
        val b = before ?: return field.textBeforeCursor(n)
        // Asking for more than the copy holds returns the whole copy.
        return b.substring(maxOf(0, b.length - n))
    }

    override fun textAfterCursor(n: Int): CharSequence {
        val a = after ?: return field.textAfterCursor(n)
        return a.substring(0, minOf(n, a.length))
    }

    override fun setComposing(text: CharSequence) {
        // The copy is taken before the field changes, so this edit is applied to it exactly once.
        if (copy()) replaceComposing(text)
        composingBefore = text.length
        composingAfter = 0
        field.setComposing(text)
    }

    override fun finishComposing() {
        // The text itself is unchanged, so the copy needs no edit here.
        composingBefore = 0
        composingAfter = 0
        field.finishComposing()
    }

    override fun commit(text: CharSequence) {
        if (copy()) replaceComposing(text)
        composingBefore = 0
        composingAfter = 0
        field.commit(text)
    }

    override fun deleteBefore(n: Int) {
        if (copy()) before?.let { it.setLength(maxOf(0, it.length - n)) }
        composingBefore = maxOf(0, composingBefore - n)
        field.deleteBefore(n)
    }

    override fun deleteAfter(n: Int) {
        if (copy()) after?.let { it.delete(0, minOf(n, it.length)) }
        composingAfter = maxOf(0, composingAfter - n)
        field.deleteAfter(n)
    }

    override fun markComposing(before: Int, after: Int): Boolean {
        // The field is asked first; the region is recorded only if the field accepted it.
        val ok = field.markComposing(before, after)
        if (ok) {
            composingBefore = before
            composingAfter = after
        }
        return ok
    }

    override fun hasSelection(): Boolean = field.hasSelection()

    override fun deleteSelection() {
        // The copy cannot follow a selection change, so it is dropped.
        drop()
        field.deleteSelection()
    }

    override fun editorAction() {
        // An editor action may change the text in ways the copy cannot see.
        drop()
        composingBefore = 0
        composingAfter = 0
        field.editorAction()
    }

    private fun drop() {
        before = null
        after = null
        // Outside a batch no copy is used, so there is nothing to mark lost.
        if (depth > 0) lost = true
    }

    companion object {
        /** How many characters are copied before and after the cursor. */
        private const val SPAN_BEFORE = 400
        private const val SPAN_AFTER = 100
    }
}
