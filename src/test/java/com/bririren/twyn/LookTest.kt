/*
 * Tests the keyboard's colours and the resizing of its on-screen keys. colours reaches the
 * service's private root view by reflection and draws its second child onto a Canvas that records
 * each rectangle's paint colour. This shows whether that strip's background matches the root's.
 * Resizing is started from the mode chip and done with drags on named handles. The result goes
 * into Prefs, and a new Harness must come up at the same size and key positions.
 */
package com.bririren.twyn

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The day and night colours, and resizing the on-screen keys from the mode chip. */
@RunWith(RobolectricTestRunner::class)
class LookTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The colour under the keys and the first the strip paints: its background. */
    private fun Harness.colours(): Pair<Int, Int> {
        // root is private to TwynService, so it is read by reflection.
        val root = TwynService::class.java.getDeclaredField("root").apply { isAccessible = true }.get(service) as ViewGroup
        val painted = mutableListOf<Int>()
        // Overriding drawRect records the colours without needing a bitmap.
        root.getChildAt(1).draw(object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { painted += paint.color }
        })
        return (root.background as ColorDrawable).color to painted.first()
    }

    @Test
    fun nightModeChangesTheColours() {
        val h = Harness("none")
        val day = h.colours()
        assertEquals(day.first, day.second)
        // The "+night" qualifier switches resources to night; the running service is told through
        // onConfigurationChanged, and idle lets it redraw.
        RuntimeEnvironment.setQualifiers("+night")
        h.service.onConfigurationChanged(app.resources.configuration)
        h.idle()
        val night = h.colours()
        assertNotEquals(day, night)
        assertEquals(night.first, night.second)
    }

    /**
     * All three events share down time t; the move and up land on the same point, so dx = dy = 0
     * acts as a tap.
     */
    private fun drag(view: View, from: Pair<Float, Float>, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, from.first, from.second),
                Triple(MotionEvent.ACTION_MOVE, from.first + dx, from.second + dy),
                Triple(MotionEvent.ACTION_UP, from.first + dx, from.second + dy))) {
            MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }
        }
    }

    @Test
    fun resizeFromTheModeChipChangesTheKeysAndIsKeptForNextTime() {
        val h = Harness("none")
        h.layout()
        val height = h.keys.height
        val q = h.keyOf('q')
        val qAt = h.keys.centreOf(q)
        h.tapModeChip()
        h.layout()
        // The resize entry is the chip panel's last item.
        val resize = h.panel.itemCount - 1
        h.tap(h.panel, (resize + 0.5f) * h.panel.width / h.panel.itemCount, h.panel.height / 2f)
        assertTrue(h.keys.resizing)

        // The top handle goes up 80 px, the left edge 300 px in, and the middle 150 px left; the
        // zero-length drag on "done" then ends resizing.
        drag(h.keys, h.keys.resizeSpots().getValue("top"), 0f, -80f)
        drag(h.keys, h.keys.resizeSpots().getValue("left"), 300f, 0f)
        drag(h.keys, h.keys.resizeSpots().getValue("middle"), -150f, 0f)
        val (x, y) = h.keys.resizeSpots().getValue("done")
        drag(h.keys, x to y, 0f, 0f)
        assertFalse(h.keys.resizing)

        val prefs = Prefs(app)
        val saved = Triple(prefs.touchHeight, prefs.touchWidth, prefs.touchSide)
        // Saved as percentages: height above 100 after the upward drag, width below 100 after the
        // left edge moved in, and side within 1..99.
        assertTrue("$saved", saved.first > 100 && saved.second < 100 && saved.third in 1..99)
        h.layout()
        assertTrue(h.keys.height > height)
        // With the left edge moved in, q's centre now sits further right.
        assertTrue(h.keys.centreOf(q).first > qAt.first)

        // The next keyboard comes up at the saved size.
        val next = Harness("none")
        assertEquals(saved, Triple(next.keys.heightPercent, next.keys.widthPercent, next.keys.sidePercent))
        next.layout()
        assertEquals(h.keys.height, next.keys.height)
        assertEquals(h.keys.centreOf(q), next.keys.centreOf(next.keyOf('q')))
    }
}
