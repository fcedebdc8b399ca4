package com.bririren.twyn

import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import com.bririren.twyn.engine.KeyMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

/** The keyboard is detected again when a device comes or goes, and the generic tile tells its style by its keys. */
@RunWith(RobolectricTestRunner::class)
class HardwareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val input = shadowOf(app.getSystemService(InputManager::class.java))

    @After
    fun forgetStyle() { Keyboards.genericTileStyle = null }

    private fun device(id: Int, name: String, sources: Int = InputDevice.SOURCE_KEYBOARD) = InputDeviceBuilder.newBuilder()
        .setId(id).setName(name).setDescriptor("d$id").setExternal(true).setSources(sources)
        .setKeyboardType(InputDevice.KEYBOARD_TYPE_ALPHABETIC).build()

    /** The system telling its input device listeners that device [id] was added (1) or removed (2). */
    private fun announce(what: Int, id: Int) {
        val global = Class.forName("android.hardware.input.InputManagerGlobal")
        global.getDeclaredMethod("sendMessageToInputDeviceListenersLocked", Int::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(global.getMethod("getInstance").invoke(null), what, id)
    }

    @Test
    fun aKeyboardAddedOrRemovedIsDetectedAgainAndLoaded() {
        val h = Harness("auto")
        assertTrue(Engine.layout.isTile)
        val before = Engine.await()
        // A device that is no keyboard changes nothing.
        input.addInputDevice(device(6, "Mouse", InputDevice.SOURCE_MOUSE))
        announce(1, 6)
        h.idle(500)
        assertSame(before, Engine.await())

        input.addInputDevice(device(7, "USB keyboard"))
        announce(1, 7)
        h.idle(500)
        Engine.await()
        assertEquals(KeyMap.Style.FULL, Engine.layout.style)
        assertEquals("USB keyboard", Engine.keyboard!!.deviceName)
        h.restart()
        h.type("this is ")
        assertEquals("This is ", h.text)

        input.removeInputDevice(7)
        announce(2, 7)
        h.idle(500)
        Engine.await()
        assertTrue(Engine.layout.isTile)
    }

    @Test
    fun theGenericTileTellsItsStyleByTheFirstKeyItSends() {
        input.addInputDevice(device(8, Keyboards.GENERIC_TILE_NAME))
        val h = Harness("auto")
        assertTrue(Engine.layout.isTile)
        fun press(code: Int) {
            val t = android.os.SystemClock.uptimeMillis()
            val event = KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, 8, 0)
            // Robolectric's events find no device by their id alone.
            shadowOf(event).setDevice(InputDevice.getDevice(8))
            h.service.onKeyDown(code, event)
            h.idle()
            Engine.await()
        }
        press(KeyEvent.KEYCODE_2)
        h.restart()
        h.pad("43556 ")
        assertEquals("Hello ", h.text)
        // The key that told the style was not typed; a letter tells it back.
        press(KeyEvent.KEYCODE_A)
        assertTrue(Engine.layout.isTile)
    }
}
