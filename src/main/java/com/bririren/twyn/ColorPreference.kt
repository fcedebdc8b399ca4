/*
 * Shows the stored highlight colour in a swatch beside the row and replaces it with the colour
 * chosen in the picker.
 */
package com.bririren.twyn

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

/** A colour swatch preference that opens the in-app [ColorPicker]. */
class ColorPreference(
    context: Context,
    attrs: AttributeSet?
) : Preference(context, attrs) {

    init {
        widgetLayoutResource = R.layout.pref_swatch
    }

    /**
     * With nothing persisted, falls back to the Prefs highlightColor value.
     */
    private val color: Int
        get() = getPersistedInt(Prefs(context).highlightColor)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.swatch) as? SwatchView)?.setColor(color)
    }

    override fun onClick() {
        // Saves only if the change listener agrees; notifyChanged rebinds the row so the swatch
        // repaints.
        ColorPicker.show(context, color) { value ->
            if (callChangeListener(value)) {
                persistInt(value)
                notifyChanged()
            }
        }
    }
}
