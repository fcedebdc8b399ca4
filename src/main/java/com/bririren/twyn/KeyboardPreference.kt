/*
 * Shows the keyboard setting as a single-choice dialog and stores the pick as one of four strings.
 * values and labels are parallel arrays, so the index picked in the dialog maps straight to the
 * stored string. current reads the saved value and, when it is missing or unknown, falls back to
 * the style Keyboards.detect finds; the summary and the preselected item both come from it. A new
 * pick is persisted, clears the every_keyboard preference and refreshes the summary.
 */
package com.bririren.twyn

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

import com.bririren.twyn.engine.KeyMap

/**
 * The keyboard preference, as a tap-to-pick dialog.
 */
class KeyboardPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    /**
     * The order must match labels. Reordering one without the other would store a different
     * keyboard from the one shown.
     */
    private val values = arrayOf("tile", "full", "t9", "none")

    /**
     * A getter, so the label strings are read from resources on each use.
     */
    private val labels
        get() = arrayOf(
            context.getString(R.string.keyboard_tile),
            context.getString(R.string.keyboard_full),
            context.getString(R.string.keyboard_t9),
            context.getString(R.string.keyboard_none_physical)
        )

    private val current: String
        get() {
            // A stored value not in values becomes null here and falls to detection. Detection
            // never yields "none", so "none" appears only when it was stored.
            val v = Prefs(context).keyboard.takeIf { it in values }
            return when (v) {
                "full", "t9", "none", "tile" -> v!!
                else -> when (Keyboards.detect(context).layout.style) {
                    KeyMap.Style.FULL -> "full"
                    KeyMap.Style.KEYPAD -> "t9"
                    KeyMap.Style.COMPACT -> "tile"
                }
            }
        }

    /**
     * indexOf cannot return -1 here, since current always yields a member of values.
     */
    override fun getSummary(): CharSequence = labels[values.indexOf(current)]

    override fun onClick() {
        val now = current
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(labels, values.indexOf(now)) { di, i ->
                val chosen = values[i]
                // Never turn off both the physical and the on-screen keyboard.
                if (chosen == "none" && Prefs(context).onScreen == "none") {
                    Toast.makeText(context, R.string.keyboard_one_needed, Toast.LENGTH_LONG).show()
                    di.dismiss()
                    return@setSingleChoiceItems
                }
                // Picking the entry already selected, or a listener rejecting the pick, only
                // closes the dialog.
                if (chosen != now && callChangeListener(chosen)) {
                    persistString(chosen)
                    // A keyboard chosen by hand turns every-keyboard mode off.
                    sharedPreferences?.edit()?.remove("every_keyboard")?.apply()
                    notifyChanged()
                }
                di.dismiss()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(dialog, Theme.accent(context))
    }
}
