/*
 * Checks three Prefs behaviours under Robolectric. It parses a typed string of marks into a list,
 * reads the stored cycle-mode names as mode numbers, and carries a stored highlight colour into an
 * activity's theme.
 */
package com.bririren.twyn

import android.util.TypedValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {

    @Test
    fun marksAreTheCharactersTypedEachOnce() {
        val marks = listOf(".", ",", "?", "!")
        assertEquals(marks, Prefs.parseMarks(".,?!"))
        // Whitespace of any kind is skipped, and a repeated mark keeps only its first place, so
        // both inputs give the same four-item list in the order typed.
        assertEquals(marks, Prefs.parseMarks(" . ,  ?\t! . "))
        // A character outside the basic plane stays one mark.
        assertEquals(listOf("\uD83D\uDE00", "\u00BF"), Prefs.parseMarks("\uD83D\uDE00 \u00BF"))
        // Input made only of spaces gives an empty list, not a list holding one empty mark.
        assertEquals(emptyList<String>(), Prefs.parseMarks("   "))
    }

    @Test
    fun cycleModesReadsTheNamesModesPreferenceStores() {
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        // With no set stored, all four modes 0 to 3 are on.
        assertEquals(setOf(0, 1, 2, 3), prefs.cycleModes)
        // The unknown name "gone" is dropped without an error, so only the two recognised names
        // become modes.
        prefs.sp.edit().putStringSet("cycle_modes", setOf("exact", "touch", "gone")).commit()
        assertEquals(setOf(ModeCycle.EXACT, ModeCycle.TOUCH), prefs.cycleModes)
    }

    @Test
    fun aPickedColourThemesTheScreenWithTheNearestAccent() {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the activity built next sees the colour.
        Prefs(app).sp.edit().putInt("highlight_color", 0xFFC8402A.toInt()).commit()
        val activity = Robolectric.buildActivity(KeyTestActivity::class.java).setup().get()
        val value = TypedValue()
        activity.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, value, true)
        // The theme attribute resolves to the nearest predefined accent resource, while
        // Theme.accent returns the exact stored colour.
        assertEquals(app.getColor(R.color.accent_red), value.data)
        assertEquals(0xFFC8402A.toInt(), Theme.accent(activity))
    }
}
