/*
 * Tests the launcher's setup screen. Its buttons open the system input method settings, the picker
 * and the app's settings. Its steps read done from the enabled and the default input method, and
 * its try field ticks tutorial tips as a Harness types through Twyn. PickerShadow replaces the
 * manager's picker so that requests can be counted. Views are found by walking the content tree
 * and matching their text, so the asserts depend on the exact strings shown.
 */
package com.bririren.twyn

import android.content.ComponentName
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.bririren.twyn.engine.Milestone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SetupActivityTest.PickerShadow::class])
class SetupActivityTest {
    /** Counts the picker requests, which the system would answer with its own dialog. */
    @Implements(InputMethodManager::class)
    class PickerShadow : ShadowInputMethodManager() {
        /**
         * Replaces the system call and only counts it.
         */
        @Implementation
        fun showInputMethodPicker() { shown++ }

        /**
         * A companion counter shared across instances; a test resets it before pressing.
         */
        companion object { var shown = 0 }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The view itself followed by all its descendants, depth-first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun texts(a: SetupActivity) =
        views(a.findViewById<View>(android.R.id.content)).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Clicks the first view whose text equals the label string, and throws if none matches.
     */
    private fun press(a: SetupActivity, label: Int) =
        views(a.findViewById<View>(android.R.id.content)).first { (it as? TextView)?.text == a.getString(label) }.performClick()

    @Test
    fun theLauncherOpensSetupWhoseButtonsTurnOnPickAndOpenSettings() {
        // The package's launch intent must name SetupActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SetupActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(SetupActivity::class.java, launch).setup().get()

        press(activity, R.string.setup_turn_on)
        // Turn on opens the system's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        PickerShadow.shown = 0
        press(activity, R.string.setup_choose)
        // Choose goes through showInputMethodPicker, which the shadow counts.
        assertEquals(1, PickerShadow.shown)
        press(activity, R.string.setup_open_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theStepsReadDoneOnceTwynIsEnabledAndCurrent() {
        // The controller is kept so the activity can be paused and resumed to recheck the steps.
        val controller = Robolectric.buildActivity(SetupActivity::class.java).setup()
        val activity = controller.get()
        assertFalse(SetupActivity.DONE in texts(activity))

        // Another keyboard enabled does not count.
        val imm = app.getSystemService(InputMethodManager::class.java)
        val other = InputMethodInfo("org.example.other", "org.example.other.Ime", "Other", null)
        val twyn = InputMethodInfo(app.packageName, TwynService::class.java.name, "Twyn", null)
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(other))
        // The steps are read again on resume, so each change is followed by a pause and a resume.
        controller.pause().resume()
        assertFalse(SetupActivity.DONE in texts(activity))
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(other, twyn))
        controller.pause().resume()
        // Exactly one step is done: Twyn is enabled but not yet current.
        assertEquals(1, texts(activity).count { it == SetupActivity.DONE })

        // Picked in the system's picker: done when the window has focus again.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
            ComponentName(app, TwynService::class.java).flattenToShortString())
        // Regaining focus, as after the system picker closes, reads DEFAULT_INPUT_METHOD again,
        // which now names TwynService.
        activity.onWindowFocusChanged(true)
        // Both steps now read done.
        assertEquals(2, texts(activity).count { it == SetupActivity.DONE })
    }

    @Test
    fun aWordTypedInTheTryFieldThroughTwynTicksItsTip() {
        val h = Harness("tile")
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val field = activity.findViewById<EditText>(R.id.try_field)
        // The number of tips, used as the total in the count line.
        val total = Tutorial.Tip.entries.size
        // A pending tip is shown with a bullet and two spaces in front.
        assertTrue("•  " + app.getString(R.string.tut_word) in texts(activity))

        h.start(field)
        h.type("hello ")
        // The sentence start is capitalised.
        assertEquals("Hello ", field.text.toString())
        // The word tip leaves the pending list and the count rises to one.
        assertTrue(app.getString(R.string.tut_count, 1, total) in texts(activity))
        assertFalse("•  " + app.getString(R.string.tut_word) in texts(activity))
        // Clear empties the field.
        press(activity, R.string.setup_clear)
        assertEquals("", field.text.toString())
    }

    @Test
    fun theTipsFollowTheMilestonesInTheKeypadWording() {
        // With keyboard set to t9, the tips use the keypad wording.
        Prefs(app).sp.edit().putString("keyboard", "t9").commit()
        val activity = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val total = Tutorial.Tip.entries.size
        assertTrue(app.getString(R.string.tut_count, 0, total) in texts(activity))
        assertTrue("•  " + app.getString(R.string.tut_symbol_keypad) in texts(activity))

        // Done on the keypad while the screen shows: after a word, 1, star and 0 type a symbol.
        val h = Harness("t9")
        h.start(activity.findViewById(R.id.try_field))
        // Keypad digits then a space type one word while the screen shows, reaching the first
        // milestone.
        h.pad("43556 ")
        assertTrue(app.getString(R.string.tut_count, 1, total) in texts(activity))
        // After a word, 1 then star type a symbol, which is the second milestone.
        h.key(KeyEvent.KEYCODE_1)
        h.key(KeyEvent.KEYCODE_STAR)
        h.pad(" ")
        assertTrue(app.getString(R.string.tut_count, 2, total) in texts(activity))
        // A done tip disappears entirely, not only its bullet.
        assertFalse(texts(activity).any { it.contains(app.getString(R.string.tut_symbol_keypad)) })
        assertTrue("•  " + app.getString(R.string.tut_next_keypad) in texts(activity))

        // Marking every milestone done directly gives the full count and the all-done line.
        Milestone.entries.forEach { Tutorial.done(activity, it) }
        assertTrue(app.getString(R.string.tut_count, total, total) in texts(activity))
        assertTrue(app.getString(R.string.tut_all_done) in texts(activity))
    }
}
