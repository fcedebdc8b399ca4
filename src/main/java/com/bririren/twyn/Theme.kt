package com.bririren.twyn

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

/**
 * The app's look: the accent (highlight) colour, the day and night colours the keyboard views
 * paint with, and the tinting of dialogs and fields with the accent.
 */
object Theme {

    /**
     * The named accents, as packed ARGB. The same values are R.color.accent_* in colors.xml, and
     * each has a Theme.Twyn.<Name> style.
     */
    val ACCENTS: Map<String, Int> = linkedMapOf(
        "blue" to 0xFF026FD7.toInt(),
        "green" to 0xFF2E9E4F.toInt(),
        "grey" to 0xFF6E7781.toInt(),
        "orange" to 0xFFE8710A.toInt(),
        "purple" to 0xFF8A4FD3.toInt(),
        "red" to 0xFFD93A3A.toInt(),
    )

    private val STYLES = mapOf(
        "blue" to R.style.Theme_Twyn_Blue,
        "green" to R.style.Theme_Twyn_Green,
        "grey" to R.style.Theme_Twyn_Grey,
        "orange" to R.style.Theme_Twyn_Orange,
        "purple" to R.style.Theme_Twyn_Purple,
        "red" to R.style.Theme_Twyn_Red,
    )

    /** The colours the keyboard's own views paint with. */
    class Colors(
        /** Behind everything: the strip, the panels, the area under the keys. */
        val background: Int,
        /** Words and key labels. */
        val text: Int,
        /** Quieter text: hints, inactive tabs, secondary labels. */
        val secondary: Int,
        /** Lines between parts, and the face of function keys. */
        val divider: Int,
        /** The face of a key or chip. */
        val chip: Int,
    )

    private val DAY = Colors(
        background = 0xFFE9EAEE.toInt(),
        text = 0xFF1B1C1F.toInt(),
        secondary = 0xFF62666D.toInt(),
        divider = 0xFFC9CCD2.toInt(),
        chip = 0xFFFFFFFF.toInt(),
    )

    private val NIGHT = Colors(
        background = 0xFF1B1C1F.toInt(),
        text = 0xFFEDEEF0.toInt(),
        secondary = 0xFF9DA1A8.toInt(),
        divider = 0xFF3A3C41.toInt(),
        chip = 0xFF2C2E33.toInt(),
    )

    /** The accent in use: the highlight colour from the settings. */
    fun accent(context: Context): Int = Prefs(context).highlightColor

    /** The day or the night colours, following the system. */
    fun colors(context: Context): Colors = if (isNight(context)) NIGHT else DAY

    /** Whether the system is in night (dark) mode. */
    fun isNight(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /** [color] with its alpha replaced by [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** A colour for text and marks drawn on [accent]: near-black on a light accent, else white. */
    fun onAccent(accent: Int): Int {
        val luminance = (0.299 * Color.red(accent) + 0.587 * Color.green(accent) + 0.114 * Color.blue(accent)) / 255
        return if (luminance > 0.6) 0xFF1B1C1F.toInt() else 0xFFFFFFFF.toInt()
    }

    /**
     * Sets the activity's theme before its views are made: the Theme.Twyn style of the named
     * accent nearest the highlight colour, so the action bar and the stock widgets go with it.
     */
    fun apply(activity: Activity) {
        activity.setTheme(STYLES.getValue(nearest(accent(activity))))
    }

    /** The name of the accent closest to [color]. */
    private fun nearest(color: Int): String = ACCENTS.minByOrNull { (_, value) ->
        val r = Color.red(value) - Color.red(color)
        val g = Color.green(value) - Color.green(color)
        val b = Color.blue(value) - Color.blue(color)
        r * r + g * g + b * b
    }!!.key

    /** Colours a shown dialog's buttons with [accent]. */
    fun tintDialog(dialog: AlertDialog, accent: Int) {
        for (which in intArrayOf(
            DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL
        )) {
            dialog.getButton(which)?.setTextColor(accent)
        }
    }

    /** Colours a text field's underline, cursor and selection with [accent]. */
    fun tintField(field: EditText, accent: Int) {
        field.backgroundTintList = ColorStateList.valueOf(accent)
        field.highlightColor = withAlpha(accent, 90)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) field.textCursorDrawable?.setTint(accent)
    }
}
