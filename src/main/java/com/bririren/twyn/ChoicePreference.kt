package com.bririren.twyn

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

/**
 * A preference row that picks one of [values] from a single-choice dialog tinted with
 * the accent color. The chosen value persists as a plain String.
 */
class ChoicePreference(
    context: Context,
    attrs: AttributeSet?
) : Preference(context, attrs) {

    /** Stored values, aligned index-for-index with [labels]. */
    var values: List<String> = emptyList()

    /** Human-readable labels shown in the chooser. */
    var labels: List<String> = emptyList()

    /** Used when nothing is persisted yet. */
    var fallback: String = ""

    /** Optional rich summary. Null falls back to the bare label. */
    var summaryFor: ((value: String, label: String) -> CharSequence)? = null

    /** The persisted value, or [fallback]. */
    val current: String
        get() = getPersistedString(fallback) ?: fallback

    override fun getSummary(): CharSequence {
        val value = current
        val index = values.indexOf(value)
        // A value missing from values shows the first label. With no labels the summary is empty.
        val label = labels.getOrNull(index) ?: labels.firstOrNull().orEmpty()
        return summaryFor?.invoke(value, label) ?: label
    }

    /**
     * Persists [value] without consulting [Preference.callChangeListener] first.
     */
    fun choose(value: String) {
        // notifyChanged rebinds the row, so the summary is recomputed from the new value.
        persistString(value)
        notifyChanged()
    }

    /** Re-render the summary without changing the value. */
    fun refresh() = notifyChanged()

    override fun onClick() {
        // An unknown value preselects the first item instead of -1, which would check nothing.
        val checked = values.indexOf(current).coerceAtLeast(0)
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(
                labels.toTypedArray(),
                checked
            ) { d, which ->
                val chosen = values[which]
                // A listener returning false vetoes the choice. The dialog still closes.
                if (callChangeListener(chosen)) {
                    choose(chosen)
                }
                d.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Tinted after show(), once the dialog's views exist.
        Theme.tintDialog(dialog, Theme.accent(context))
    }
}
