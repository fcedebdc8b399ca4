/*
 * Tests the phrase library, which has Library.SLOTS slots, each named by a key's label. In
 * LibraryActivity, the list shows one row per slot, and an edit dialog saves, blanks or removes a
 * phrase. The activity can also open straight into one slot's editor through EXTRA_SLOT and finish
 * after saving. The keyboard's library tab writes a slot's phrase on its key, or starts the editor
 * when the slot is empty. Library.load reads storage back, so the tests can tell a saved phrase
 * from one only held in memory.
 */
package com.bririren.twyn

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Flattens the view tree, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun editor(): Pair<AlertDialog, EditText> {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // single() fails unless the dialog holds exactly one EditText.
        return dialog to views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper. */
    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun row(list: ListView, slot: Int): Pair<String, String> {
        // Builds the row through the adapter: text1 holds the phrase or the empty placeholder,
        // text2 the slot's key label.
        val row = list.adapter.getView(slot, null, list)
        return row.findViewById<TextView>(android.R.id.text1).text.toString() to
            row.findViewById<TextView>(android.R.id.text2).text.toString()
    }

    @Test
    fun theEditorListsTheSlotsByTheirKeysSavesAPhraseAndRemovesIt() {
        val activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        val list = views(activity.findViewById<View>(android.R.id.content)).filterIsInstance<ListView>().single()
        assertEquals(Library.SLOTS, list.adapter.count)
        // Slot 1 starts empty: placeholder text over the label of key 1.
        assertEquals(app.getString(R.string.library_empty) to Engine.layout.label(1), row(list, 1))
        assertEquals(Engine.layout.label(Library.SLOTS - 1), row(list, Library.SLOTS - 1).second)

        list.performItemClick(null, 1, 1)
        val (dialog, field) = editor()
        field.setText("On my way!")
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals("On my way!" to Engine.layout.label(1), row(list, 1))
        // Saved, not only held: a fresh load reads it back.
        Library.load(app)
        assertEquals("On my way!", Library.get(1))

        list.performItemClick(null, 1, 1)
        val (again, prefilled) = editor()
        assertEquals("On my way!", prefilled.text.toString())
        // The neutral button removes the phrase, so after a reload slot 1 reads null and shows the
        // placeholder again.
        press(again, AlertDialog.BUTTON_NEUTRAL)
        Library.load(app)
        assertNull(Library.get(1))
        assertEquals(app.getString(R.string.library_empty), row(list, 1).first)
    }

    @Test
    fun launchedForASlotItOpensThatEditorAndFinishesAfterSaving() {
        // Loaded first so that set works on the stored state.
        Library.load(app)
        Library.set(3, "See you soon")
        val intent = Intent(app, LibraryActivity::class.java).putExtra(LibraryActivity.EXTRA_SLOT, 3)
        val activity = Robolectric.buildActivity(LibraryActivity::class.java, intent).setup().get()
        val (dialog, field) = editor()
        assertEquals("See you soon", field.text.toString())
        assertFalse(activity.isFinishing)
        // Whitespace only counts as blank, so saving it clears slot 3 and the activity finishes.
        field.setText("   ")
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        // A blank phrase leaves the slot empty.
        assertEquals(List(Library.SLOTS) { null }, Library.items())
    }

    @Test
    fun theKeyboardsLibraryTabWritesAPhraseAndOpensTheEditorOnAnEmptySlot() {
        Library.load(app)
        Library.set(0, "Kind regards")
        val h = Harness("full")
        // Holding Sym opens the panels; the library is the third tab.
        h.key(KeyEvent.KEYCODE_SYM, hold = true)
        h.layout()
        // Taps 60% across the panel, 5 px from its top, where the tab row is.
        h.tap(h.panel, h.panel.width * 0.6f, 5f)
        assertEquals(PanelView.Tab.LIBRARY, h.panel.tab)
        assertEquals(Library.SLOTS, h.panel.itemCount)

        // Slot 0 is the q key, slot 1 the w key.
        h.key(KeyEvent.KEYCODE_Q)
        assertEquals("Kind regards", h.text)
        // Sym is held again to reopen the panels before pressing w.
        h.key(KeyEvent.KEYCODE_SYM, hold = true)
        h.key(KeyEvent.KEYCODE_W)
        // Slot 1 is empty, so w starts the editor for that slot instead of writing, and the text
        // stays as it was.
        val started = shadowOf(h.app).nextStartedActivity
        assertEquals(LibraryActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra(LibraryActivity.EXTRA_SLOT, -1))
        assertEquals("Kind regards", h.text)
    }
}
