package com.bririren.twyn

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference

/**
 * Custom preference row for the cycling marks: a text field listing the marks the keys cycle
 * through. Summarises as the actual marks, space-separated, so you can read the set at a glance;
 * opens a dialog to edit.
 */
class MarksPreference(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    override fun getSummary(): CharSequence {
        // An empty stored value summarises as the "likeliest" text instead of an empty line.
        val marks = Prefs.parseMarks(getPersistedString("") ?: "")
        return if (marks.isEmpty()) context.getString(R.string.pref_marks_likeliest)
        else marks.joinToString("  ")
    }

    override fun onClick() {
        val accent = Theme.accent(context)
        val input = EditText(context).apply {
            setText(getPersistedString("") ?: "")
            hint = context.getString(R.string.pref_marks_hint)
            setSingleLine(true)
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_CLASS_TEXT
            setSelection(text.length)
        }
        val pad = (20 * context.resources.displayMetrics.density).toInt()
        val body = FrameLayout(context).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(R.string.pref_marks_message)
            .setView(body)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val joined = input.text.toString().trim()
                // A change listener can veto the value, and then nothing is stored.
                if (callChangeListener(joined)) {
                    persistString(joined)
                    // Redraws the row so the summary shows the new marks.
                    notifyChanged()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(dialog, accent)
        Theme.tintField(input, accent)
    }
}
