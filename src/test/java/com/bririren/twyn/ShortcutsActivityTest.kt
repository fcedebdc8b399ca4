/*
 * Tests the shortcuts screen, a list of short-to-full pairs added through a dialog and removed by
 * clicking a row. A Harness on the tile keyboard checks several things. A saved shortcut's
 * expansion is offered on the strip. The shortcut is written to user.txt at once and survives an
 * engine restart. Invalid entries are refused with a toast while the dialog stays open.
 */
package com.bririren.twyn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShortcutsActivityTest {
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * The content holds exactly one ListView; single() fails otherwise.
     */
    private fun open(): Pair<ShortcutsActivity, ListView> {
        val activity = Robolectric.buildActivity(ShortcutsActivity::class.java).setup().get()
        return activity to views(activity.findViewById<View>(android.R.id.content)).filterIsInstance<ListView>().single()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Fills the add dialog and presses save; returns the dialog. */
    private fun add(activity: ShortcutsActivity, short: String, full: String): AlertDialog {
        // The add button is found by its text.
        views(activity.findViewById<View>(android.R.id.content))
            .first { (it as? TextView)?.text == activity.getString(R.string.shortcut_add) }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first two EditTexts in view order are the short form, then the full form.
        val (s, f) = views(dialog.window!!.decorView).filterIsInstance<EditText>()
        s.setText(short)
        f.setText(full)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return dialog
    }

    /** Whether the strip offers the expansion (capitalised at a sentence start). */
    private fun offered(h: Harness) = h.state.items.any { it.equals("on my way", ignoreCase = true) }

    /**
     * Each row is built through the adapter rather than read from the list's children, so rows not
     * laid out are read too. text1 holds the short form and text2 the full form.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        row.findViewById<TextView>(android.R.id.text1).text.toString() to
            row.findViewById<TextView>(android.R.id.text2).text.toString()
    }

    @Test
    fun anAddedShortcutIsOfferedKeptOverARestartAndGoneOnceRemoved() {
        val h = Harness("tile")
        val (activity, list) = open()
        val dialog = add(activity, "omw", "on my way")
        // A valid shortcut closes the dialog once it is saved.
        assertFalse(dialog.isShowing)
        assertEquals(listOf("omw" to "on my way"), rows(list))
        // Saved at once, not only when the engine next saves.
        assertTrue(File(h.app.filesDir, "user.txt").let { it.exists() && "omw" in it.readText() })
        // Typing the short form makes the strip offer the expansion.
        h.type("omw")
        assertTrue(h.state.items.toString(), offered(h))

        // Saved with the user file: the reloaded engine lists and offers it too.
        Engine.restart(h.app)
        // Waits for the restarted engine before the harness restarts.
        Engine.await()
        h.restart()
        // A new activity reads the list from the restarted engine.
        val list2 = open().second
        assertEquals(listOf("omw" to "on my way"), rows(list2))
        // The leading space ends the word typed before.
        h.type(" omw")
        assertTrue(h.state.items.toString(), offered(h))

        // Clicking a row asks to remove it, and the positive button confirms.
        list2.performItemClick(null, 0, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Once removed, the row leaves the list and the expansion is no longer offered.
        assertEquals(emptyList<Pair<String, String>>(), rows(list2))
        h.type(" omw")
        assertFalse(h.state.items.toString(), offered(h))
    }

    @Test
    fun aShortcutTheKeysCannotTypeOrAnEmptyOneIsRefused() {
        // A fresh engine before the screen opens, so the list starts from that engine's state.
        Engine.restart(RuntimeEnvironment.getApplication())
        val (activity, list) = open()
        // A short form with a slash, an empty short form and an empty full form, each expected to
        // be refused.
        for ((short, full) in listOf("w/e" to "whatever", "" to "on my way", "omw" to "")) {
            val dialog = add(activity, short, full)
            // On refusal the dialog stays open and a shortcut_invalid toast is shown.
            assertTrue(dialog.isShowing)
            assertEquals(activity.getString(R.string.shortcut_invalid), ShadowToast.getTextOfLatestToast())
            dialog.dismiss()
        }
        // None of the three entries was added.
        assertEquals(emptyList<Pair<String, String>>(), rows(list))
    }
}
