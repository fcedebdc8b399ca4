/*
 * Drives the settings screen inside SettingsActivity under Robolectric by clicking rows and dialog
 * items, then reads the stored values back through a new Prefs. Most tests also hold a Harness
 * running the keyboard, so a change is checked both in the preferences and in what the running
 * keys, strip or panel then do. Dialogs are reached as ShadowDialog's latest dialog. The main
 * looper is idled after clicks, so posted work and listeners have run before each assert.
 */
package com.bririren.twyn

import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.bririren.twyn.engine.Composer
import com.bririren.twyn.engine.StripState
import com.bririren.twyn.engine.UserModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser
import java.io.File

/** The settings screen, each row persisted and taken up by the running keyboard; the accent colour. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new Prefs over the application.
     */
    private val prefs get() = Prefs(app)

    /**
     * Runs everything queued on the main looper, so posted work is done before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Each call builds a new activity. A test that opens the screen twice therefore gets a second
     * screen that read the preferences again.
     */
    private fun open(): PreferenceFragmentCompat =
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .supportFragmentManager.findFragmentById(R.id.settings_frame) as PreferenceFragmentCompat

    /**
     * A getter, so it always returns the dialog shown most recently, not the one current at first
     * use.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Taps [key]'s row and, in the list it opens, item [index]. */
    private fun PreferenceFragmentCompat.pick(key: String, index: Int) {
        findPreference<Preference>(key)!!.performClick(); idle()
        // A null view is enough for the item click, and the index counts from the top of the
        // dialog's list.
        dialog.listView.performItemClick(null, index, 0)
        idle()
    }

    /**
     * Depth-first: this view if it is a c, otherwise the first match among its children in order,
     * or null.
     */
    private fun <T : View> View.first(c: Class<T>): T? = if (c.isInstance(this)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(c) } }

    /** A finger down at [x0], dragged past the touch slop to [x1], and lifted. */
    private fun drag(view: View, x0: Float, x1: Float) {
        // All three events sit at the view's vertical middle with time 0. The single move jumps
        // straight to x1.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to x0, MotionEvent.ACTION_MOVE to x1, MotionEvent.ACTION_UP to x1)) {
            // Each event is recycled once it has been dispatched.
            MotionEvent.obtain(0, 0, action, x, view.height / 2f, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        }
        idle()
    }

    @Test
    fun everyRowOfTheXmlIsOnTheScreen() {
        val keys = mutableListOf<String>()
        app.resources.getXml(R.xml.preferences).use { p ->
            while (p.next() != XmlPullParser.END_DOCUMENT) {
                if (p.eventType == XmlPullParser.START_TAG) p.getAttributeValue("http://schemas.android.com/apk/res/android", "key")?.let(keys::add)
            }
        }
        // The number of elements in preferences.xml that carry an android:key; adding or removing
        // a row changes it.
        assertEquals(34, keys.size)
        val screen = open()
        // The key doubles as the failure message, so a missing row is named.
        for (key in keys) assertNotNull(key, screen.findPreference(key))
    }

    @Test
    fun rowsPersistAndTheRunningKeyboardTakesThemUp() {
        // right_word_key starts as sym, so picking sym for the left key can be seen to take it
        // from the right.
        val h = Harness("tile", mapOf("touch_on" to true, "right_word_key" to "sym"))

        // On-screen keys: the compact tile instead of the full keys.
        assertFalse(h.keys.layout!!.map.isTile)
        // Item 0 of the on_screen list stores compact, and the running keyboard switches to the
        // tile map without a restart.
        open().pick("on_screen", 0)
        assertEquals("compact", prefs.onScreen)
        assertTrue(h.keys.layout!!.map.isTile)

        val screen = open()
        // Hold time: the slider dragged to its end.
        val hold = screen.findPreference<Preference>("hold_ms")!!
        // Scrolling first binds the row, so a view holder exists at its adapter position.
        screen.scrollToPreference(hold); idle()
        val position = (screen.listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(hold)
        val row = screen.listView.findViewHolderForAdapterPosition(position)!!.itemView
        val bar = row.findViewById<SeekBar>(androidx.preference.R.id.seekbar)!!
        val heard = mutableListOf<Any>()
        // Returning true lets the change be saved; the listener only records the value the seek
        // bar reports.
        hold.setOnPreferenceChangeListener { _, value -> heard.add(value); true }
        // Dragging from the middle of the bar to its right end sets the slider to its maximum,
        // 1000 here.
        drag(bar, bar.width / 2f, bar.width.toFloat())
        assertEquals(1000, heard.last())
        assertEquals(1000L, prefs.holdMs)
        // The listener heard an Int while Prefs returns a Long, and the running keys take up the
        // same hold time.
        assertEquals(1000L, h.keys.holdMs)
        // The row's value label is formatted with the ms string and the new number.
        assertEquals(app.getString(R.string.ms, 1000), row.findViewById<TextView>(androidx.preference.R.id.seekbar_value).text)

        // Word keys: sym moves the left word now, and is taken from the right.
        screen.pick("left_word_key", 1)
        // The right key, which held sym, falls back to none.
        assertEquals("sym" to "none", prefs.leftWordKey to prefs.rightWordKey)
        h.type("hel")
        val left = h.state.items[StripState.LEFT]
        // With a word typed, ALT_LEFT acting as sym puts the strip's left item into the field,
        // followed by a space.
        h.key(KeyEvent.KEYCODE_ALT_LEFT)
        assertEquals("$left ", h.text)

        // Cycle modes: exact mode left out, the mode key skips it.
        screen.findPreference<Preference>("cycle_modes")!!.performClick(); idle()
        // In this multi-choice list the item index equals the mode number, so clicking at EXACT
        // unticks exact mode.
        dialog.listView.performItemClick(null, ModeCycle.EXACT, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // The change is stored only once the positive button is pressed.
        assertEquals(setOf(ModeCycle.WORDS, ModeCycle.NUMBERS, ModeCycle.TOUCH), prefs.cycleModes)
        // CTRL_LEFT is the mode key here. Three presses go round the three remaining modes from
        // words back to words, never entering exact.
        h.key(KeyEvent.KEYCODE_CTRL_LEFT)
        assertEquals(Composer.TypingMode.NUMBERS, h.composer.typingMode)
        h.key(KeyEvent.KEYCODE_CTRL_LEFT)
        h.key(KeyEvent.KEYCODE_CTRL_LEFT)
        assertEquals(Composer.TypingMode.WORDS, h.composer.typingMode)

        // Marks: the keys cycle through the marks written.
        screen.findPreference<Preference>("marks")!!.performClick()
        // The dialog's first EditText takes the new marks, separated by a space as parseMarks
        // allows.
        dialog.window!!.decorView.first(EditText::class.java)!!.setText("! ?")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf("!", "?"), prefs.marks)
        h.type("how are you ")
        // A held CTRL_LEFT after the space puts the first mark, "!", after the word; the field
        // text is the failure message.
        h.key(KeyEvent.KEYCODE_CTRL_LEFT, hold = true)
        assertTrue(h.text, h.text.endsWith("you! "))

        // A switch: no capital after the mark once auto-capitals are off.
        screen.findPreference<Preference>("auto_capitalize")!!.performClick()
        // A click on a switch row flips it at once, with no dialog.
        assertFalse(prefs.autoCapitalize)
        h.type("ok")
        // The first letter after "you! " stays lower case even though it starts a sentence.
        assertTrue(h.text, h.text.substringAfter("you! ")[0].isLowerCase())
    }

    @Test
    fun pickedHighlightColourIsTheAccentOfStripKeysAndDialogs() {
        val h = Harness("none")
        // Blue is the accent before any colour is picked.
        val blue = Theme.ACCENTS.getValue("blue")
        assertEquals(blue, h.strip.accent)
        open().findPreference<Preference>("highlight_color")!!.performClick(); idle()
        val picker = dialog
        val wheel = picker.window!!.decorView.first(ColorPicker.WheelView::class.java)!!
        // A touch at the wheel's right rim is pure red at the brightness the blue had.
        val rim = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.width - 20f * wheel.resources.displayMetrics.density, wheel.height / 2f, 0)
        // A down event alone is enough to choose the colour.
        wheel.dispatchTouchEvent(rim)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val red = prefs.highlightColor
        assertNotEquals(blue, red)
        // The picked colour is checked by its channels rather than an exact value, with its hex as
        // the failure message.
        assertTrue(Integer.toHexString(red), Color.red(red) > 200 && Color.blue(red) < 60 && Color.green(red) < 60)
        // The same int reaches the strip, the on-screen keys and the panel of the running keyboard
        // without a restart.
        assertEquals(red, h.strip.accent)
        assertEquals(red, h.keys.accent)
        assertEquals(red, h.panel.accent)
        open().findPreference<Preference>("about")!!.performClick()
        // The about dialog's positive button is also drawn in the picked colour.
        assertEquals(red, dialog.getButton(AlertDialog.BUTTON_POSITIVE).currentTextColor)
    }

    @Test
    fun spaceAcceptsAndTheDoubleSpacePeriodExcludeEachOther() {
        // Starting state: space-accepts off and double-space period on.
        prefs.sp.edit().putBoolean("space_accepts", false).putBoolean("double_space_period", true).commit()
        val screen = open()
        // Switching space_accepts on also turns the stored double-space period off.
        screen.findPreference<Preference>("space_accepts")!!.performClick()
        assertEquals(true to false, prefs.spaceAcceptsNext to prefs.doubleSpacePeriod)
        // While space accepts, the double-space period can't be switched on.
        assertEquals(false, screen.findPreference<Preference>("double_space_period")!!.isEnabled)
        // Both on, as an older save may have them: the screen settles it on opening.
        prefs.sp.edit().putBoolean("double_space_period", true).commit()
        // Opening the screen with both stored as true turns the double-space period off.
        open()
        assertEquals(true to false, prefs.spaceAcceptsNext to prefs.doubleSpacePeriod)
    }

    @Test
    fun noPhysicalAndNoOnScreenKeyboardIsRefused() {
        val refusal = app.getString(R.string.keyboard_one_needed)
        prefs.sp.edit().putString("keyboard", "none").commit()
        // Item 3 would leave neither keyboard while keyboard is none. A toast refuses it, and full
        // stays stored.
        open().pick("on_screen", 3)
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertEquals("full", prefs.onScreen)

        prefs.sp.edit().putString("keyboard", "tile").putString("on_screen", "none").commit()
        ShadowToast.reset()
        // The mirror case: with on_screen none, item 3 of the keyboard list is refused and tile is
        // kept.
        open().pick("keyboard", 3)
        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertEquals("tile", prefs.keyboard)
    }

    @Test
    fun clearLearnedWordsAsksClearsAndSaves() {
        // A fresh engine, awaited, so its user model exists before a word is learnt.
        Engine.restart(app)
        val user = Engine.await()!!.user
        user.learnWord("zorblat", System.currentTimeMillis())
        // Saved first, so the file already holds the word and clearing has to rewrite it.
        Engine.saveUser()
        open().findPreference<Preference>("clear_learned")!!.performClick()
        val ask = dialog
        assertEquals(app.getString(R.string.clear_learned_confirm), ask.findViewById<TextView>(android.R.id.message)!!.text)
        // The word survives until the confirmation is accepted.
        assertTrue(user.isKnown("zorblat"))
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(user.isKnown("zorblat"))
        assertEquals(app.getString(R.string.cleared), ShadowToast.getTextOfLatestToast())
        // Loading user.txt into a new UserModel shows the cleared state was written to disk, not
        // only kept in memory.
        val saved = UserModel().apply { load(File(app.filesDir, "user.txt")) }
        assertFalse(saved.isKnown("zorblat"))
    }

    @Test
    fun aboutShowsTheVersionAndTheAttributions() {
        open().findPreference<Preference>("about")!!.performClick()
        val about = dialog
        // The title is about_title formatted with the build's version name.
        assertEquals(app.getString(R.string.about_title, BuildConfig.VERSION_NAME),
            about.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        val text = about.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, text.startsWith(app.getString(R.string.about_text)))
        // The English attribution is added after the about text.
        assertTrue(text, text.contains(Languages.attribution(app, "en")!!))
    }
}
