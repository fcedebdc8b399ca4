package com.bririren.twyn

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

/**
 * A switch preference whose on-state thumb and track take the app's accent color.
 */
class AccentSwitchPreference(
    context: Context,
    attrs: AttributeSet?
) : SwitchPreferenceCompat(context, attrs) {

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Nothing to tint if the layout holds no SwitchCompat.
        val toggle = holder.findViewById(androidx.preference.R.id.switchWidget) as? SwitchCompat ?: return

        val accent = Theme.accent(context)
        // CHECKED lists state_checked before the empty set, which matches any state, and colours
        // pair up by position, so the accent must come first.
        val night = Theme.isNight(context)
        // Accent only when on; off falls back to a neutral thumb and track.
        toggle.thumbTintList = ColorStateList(
            CHECKED,
            intArrayOf(accent, if (night) 0xFFBDBDBD.toInt() else 0xFFFAFAFA.toInt())
        )
        // Checked track is the accent at alpha 110 of 255. Unchecked is white at 0x4D (77) in
        // night mode, black otherwise.
        toggle.trackTintList = ColorStateList(
            CHECKED,
            intArrayOf(
                Theme.withAlpha(accent, 110),
                if (night) 0x4DFFFFFF else 0x4D000000
            )
        )
    }
}
