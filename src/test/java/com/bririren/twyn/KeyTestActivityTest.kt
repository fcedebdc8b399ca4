/*
 * Starts KeyTestActivity under Robolectric and reads the text of every TextView in the tree. The
 * first line must say no keyboard was found. After one hardware press of A, the log must show the
 * key and exactly one delay line.
 */
package com.bririren.twyn

import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyTestActivityTest {
    /**
     * Depth first, so texts come out in layout order.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun namesTheKeyboardAndLogsAKeyWithItsDelay() {
        val activity = Robolectric.buildActivity(KeyTestActivity::class.java).setup().get()
        val root = activity.findViewById<View>(android.R.id.content)
        val none = activity.getString(R.string.keyboard_found_none).replaceFirstChar { it.uppercaseChar() }
        // The resource text is compared with its first letter made uppercase.
        assertTrue(texts(root).first().startsWith(none))

        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0))
        val shown = texts(root)
        // 29 is Android's KEYCODE_A, logged next to the character 'a'.
        assertTrue(shown.any { it.contains("(29) press") && it.contains("'a'") })
        // Down time and event time are both now; exactly one line must equal the delay string
        // formatted with 0, 0 and 1.
        assertEquals(1, shown.count { it == activity.getString(R.string.key_test_delay, 0L, 0L, 1) })
    }
}
