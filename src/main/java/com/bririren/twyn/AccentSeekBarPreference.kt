package com.bririren.twyn

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import androidx.preference.SeekBarPreference

/**
 * A slider preference whose thumb, filled track, and value label take the app's
 * accent color.
 */
class AccentSeekBarPreference(
    context: Context,
    attrs: AttributeSet?
) : SeekBarPreference(context, attrs) {

    /** The per-setting value template, defaulting to R.string.ms. */
    var unit = R.string.ms

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Without the slider there is nothing to tint or listen to, so binding stops here.
        val seek = holder.findViewById(androidx.preference.R.id.seekbar) as? SeekBar ?: return

        val accent = Theme.accent(context)
        seek.progressTintList = ColorStateList.valueOf(accent)
        seek.thumbTintList = ColorStateList.valueOf(accent)

        val label = holder.findViewById(androidx.preference.R.id.seekbar_value) as? TextView
        // The template takes one integer argument, the current value.
        label?.text = context.getString(unit, value)
        // A fixed-width slot so the bar's right edge stays put as the value changes
        // between one and four digits.
        label?.minWidth = (64 * context.resources.displayMetrics.density).toInt()

        // A SeekBar holds a single listener, so this replaces the one set during super's bind and
        // must persist the value itself.
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                // SeekBar progress counts from zero, so min is added back: with min 50 and
                // progress 30 the value is 80.
                val current = progress + min
                label?.text = context.getString(unit, current)
                // Persist while dragging too when the preference asks for it and its change
                // listener agrees.
                if (fromUser && updatesContinuously && current != value && callChangeListener(current)) value = current
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {
                // Persist the final position when the touch ends; a refused change puts the bar back.
                val current = bar.progress + min
                if (current == value) return
                if (callChangeListener(current)) value = current else bar.progress = value - min
            }
        })
    }
}
