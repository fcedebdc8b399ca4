/*
 * Tints a preference category's title with the accent color whenever its row is bound.
 */
package com.bririren.twyn

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/**
 * A preferences category header whose title takes the app's accent color.
 */
class AccentCategory(
    context: Context,
    attrs: AttributeSet?
) : PreferenceCategory(context, attrs) {

    /**
     * A title view that is missing or not a TextView leaves the row untinted.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(android.R.id.title) as? TextView)?.setTextColor(Theme.accent(context))
    }
}
