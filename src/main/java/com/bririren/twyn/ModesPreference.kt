package com.bririren.twyn

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

/**
 * Multi-select preference for which modes the mode chip's tap-to-cycle steps through
 * ([Prefs.cycleModes]). Mode names come from [PanelView.modeNames], shown in their canonical
 * order while the checked state mirrors the stored set.
 *
 * Summarises as the kept modes, comma-separated; confirming with no shown mode kept is refused
 * with a toast.
 */
class ModesPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    /** Whether the Touch mode is offered in the list. */
    var touchOffered = true

    /** The mode names available on the current context, in canonical order. */
    private val names: List<String> get() = PanelView.modeNames(context)

    /** Indices into [names] that are offered — Touch excluded when [touchOffered] is false. */
    private val shown: List<Int>
        get() = names.indices.filter { touchOffered || it != ModeCycle.TOUCH }

    override fun getSummary(): CharSequence {
        val all = names
        val kept = Prefs(context).cycleModes
        val summary = shown.filter { it in kept }.joinToString(", ") { all[it] }
        // With no shown mode kept, the summary falls back to the first name.
        return summary.ifEmpty { all[0] }
    }

    override fun onClick() {
        val all = names
        // Snapshot taken so dialog positions keep mapping to the same modes while it is open.
        val shown = shown
        // Copy, so the persisted set is only written once a choice is made.
        val kept = Prefs(context).cycleModes.toMutableSet()
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMultiChoiceItems(
                shown.map { all[it] }.toTypedArray(),
                shown.map { it in kept }.toBooleanArray(),
            ) { _, which, checked ->
                val index = shown[which]
                if (checked) kept.add(index) else kept.remove(index)
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // The kept set must include at least one mode actually shown; a set of only
                // off-screen modes is as unusable as the empty set.
                if (kept.any { it in shown }) {
                    // Kept may still hold hidden modes such as Touch, and these are stored along
                    // with the rest.
                    val modes = kept.map { Prefs.MODES[it] }.toSet()
                    if (callChangeListener(modes)) {
                        persistStringSet(modes)
                        notifyChanged()
                    }
                } else {
                    // The dialog still closes and the stored set is left unchanged.
                    Toast.makeText(context, R.string.cycle_modes_one_needed, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(dialog, Theme.accent(context))
    }
}
