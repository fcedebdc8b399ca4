package com.bririren.twyn

import android.text.InputType
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    private fun Harness.show(what: String) = println("$what -> '${text}' ${state.kind} ${state.items} h=${state.highlighted} chip=${state.modeChip} add=${state.canAddWord}")
    private val step = KeyEvent.KEYCODE_CTRL_LEFT

    @Test
    fun tile() {
        val h = Harness("tile", mapOf("double_space_period" to true))
        h.type("how are you"); h.show("typed")
        h.key(step, hold = true); h.show("step")
        h.type(" "); h.show("space")
        h.key(step, hold = true); h.show("cycle marks")
        h.key(step, hold = true); h.show("cycle marks2")
        h.type("i"); h.show("letter after mark")
        h.type(" am"); h.show("am")
        h.type("  "); h.show("double space")
        h.key(KeyEvent.KEYCODE_SPACE, hold = true); h.show("space hold")
        h.type("xqzt"); h.show("garbage")
        h.key(KeyEvent.KEYCODE_ENTER); h.show("enter")
        h.key(KeyEvent.KEYCODE_SHIFT_LEFT); h.show("shift1")
        h.key(KeyEvent.KEYCODE_SHIFT_LEFT); h.show("shift2")
        h.type("ok"); h.show("ok locked")
        h.key(KeyEvent.KEYCODE_SHIFT_LEFT); h.show("shift3")
        h.type(" love"); h.show("love")
        h.key(KeyEvent.KEYCODE_ALT_LEFT, hold = true); h.show("sym hold")
        h.key(KeyEvent.KEYCODE_Q); h.key(KeyEvent.KEYCODE_W); h.show("sym locked q w")
        h.key(KeyEvent.KEYCODE_ALT_LEFT); h.show("sym tap")
        h.key(KeyEvent.KEYCODE_DEL); h.key(KeyEvent.KEYCODE_DEL); h.show("del del")
    }

    @Test
    fun full() {
        val h = Harness("full", mapOf("hold_accents" to true))
        h.type("teh"); h.show("teh")
        h.type(" "); h.show("space")
        h.type("caf"); h.key(KeyEvent.KEYCODE_E, hold = true); h.show("accent")
        h.key(KeyEvent.KEYCODE_ALT_LEFT); h.show("alt cycles accent")
        h.type(" "); h.show("space")
        h.key(KeyEvent.KEYCODE_Q, meta = KeyEvent.META_ALT_ON); h.show("alt q")
        h.type(" hi"); h.key(KeyEvent.KEYCODE_PERIOD); h.show("period key passes")
    }

    @Test
    fun numberField() {
        val h = Harness("t9", inputType = InputType.TYPE_CLASS_NUMBER)
        h.pad("234"); h.show("digits")
    }

    @Test
    fun touch() {
        val h = Harness("none")
        h.swipe("hello"); h.show("swipe")
        h.swipe("world"); h.show("swipe2")
        h.tapWord("x"); h.show("letter after swipe")
    }
}
