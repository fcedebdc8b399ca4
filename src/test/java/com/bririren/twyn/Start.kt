package com.bririren.twyn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import com.bririren.twyn.engine.OnScreenLayout
import com.bririren.twyn.engine.StripState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: Twyn run as Android runs it, with Robolectric as the host. It opens the launcher
 * screen, starts TwynService and input on the screen's try field, types `-Dkeys` on the keyboard
 * `-Dkeyboard` names (tile, full, keypad or screen), prints the field and the strip after each
 * word, and draws the input view to a PNG. Not part of the test run; README's "Start" tells how
 * to call it and the syntax of `-Dkeys`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    private val board = System.getProperty("keyboard").orEmpty().ifEmpty { "tile" }
    private lateinit var h: Harness
    /** What was typed since the last print, and the letters of the word being typed. */
    private val typed = StringBuilder()
    private val word = StringBuilder()
    /** A tap on the strip took the word with its space: the space that follows is not typed again. */
    private var spaced = false

    @Test
    fun start() {
        val pref = mapOf("tile" to "tile", "full" to "full", "keypad" to "t9", "screen" to "none")[board]
            ?: error("-Dkeyboard is tile, full, keypad or screen, not $board")
        h = Harness(pref, screen = SetupActivity::class.java)
        Engine.await()
        println("Twyn: ${h.activity.javaClass.simpleName}'s try field, keyboard $board (layout ${Engine.layout})")
        val keys = System.getProperty("keys").orEmpty()
        var i = 0
        while (i < keys.length) {
            val end = keys.indexOf('}', i)
            if (keys[i] == '{' && end > i) {
                named(keys.substring(i + 1, end))
                i = end + 1
            } else char(keys[i++])
        }
        if (typed.isNotEmpty()) show()
        picture()
    }

    /** A named key: `{enter}`, or `{hold:e}` to hold a key past the hold time. */
    private fun named(name: String) {
        typed.append("{$name}")
        if (name == "space" || name == "enter") choose()
        if (name == "backspace" && word.isNotEmpty()) word.setLength(word.length - 1)
        if (name.startsWith("hold:")) press(name.substring(5), hold = true) else press(name)
        if (name != "shift") show()
    }

    private fun char(c: Char) {
        typed.append(c)
        val layout = Engine.layout
        when {
            c == ' ' -> { choose(); if (!spaced) press("space"); spaced = false; show() }
            c == '\n' -> { choose(); press("enter"); show() }
            layout.keyOf(c) >= 0 -> {
                spaced = false
                // Shift where the capital the composer gives (or not) is not the one asked for.
                if (c.isUpperCase() != h.composer.capitalNext && (c.isUpperCase() || word.isEmpty())) press("shift")
                word.append(c)
                press(c.toString())
            }
            c == '\'' && word.isNotEmpty() -> word.append(c) // the lexicon's words carry it: no key
            else -> symbol(c)
        }
    }

    /**
     * A character with no letter key: on the full keyboard the key that prints it, which Twyn
     * passes to the app; elsewhere the letter key printing it held, the on-screen period and
     * comma keys, or after a word the sentence marks stepped through on the strip.
     */
    private fun symbol(c: Char) {
        val afterWord = word.isNotEmpty()
        choose()
        val map = if (board == "screen") h.keys.layout!!.map else Engine.layout
        val printed = map.printed.indexOf("$c")
        val screenKey = mapOf('.' to OnScreenLayout.Kind.PERIOD, ',' to OnScreenLayout.Kind.COMMA)[c]
        when {
            board == "full" -> toApp(c)
            printed >= 0 && (board == "screen" || !(afterWord && c in MARKS)) -> press(if (map.isKeypad) "$c" else "${map.firstLetter(printed)}", hold = true)
            board == "screen" && screenKey != null -> h.tap(h.keyOf(screenKey))
            c in MARKS && afterWord && board != "screen" -> {
                press("space")
                repeat(MARKS.length) { if (!h.state.run { kind == StripState.Kind.PUNCTUATION && items[highlighted] == "$c" }) press("step") }
            }
            else -> println("  (no key types '$c' on the $board keyboard)")
        }
        show()
    }

    /** A key Twyn does not take goes to the app's field, which then tells Twyn where the cursor is. */
    private fun toApp(c: Char) {
        val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(charArrayOf(c))
            ?.filter { !KeyEvent.isModifierKey(it.keyCode) }
        if (events.isNullOrEmpty()) return println("  (no key types '$c')")
        val old = h.edit.selectionStart
        for (e in events) {
            val taken = if (e.action == KeyEvent.ACTION_DOWN) h.service.onKeyDown(e.keyCode, e) else h.service.onKeyUp(e.keyCode, e)
            if (!taken) h.edit.dispatchKeyEvent(e)
        }
        val text = h.edit.text
        h.service.onUpdateSelection(old, old, h.edit.selectionStart, h.edit.selectionEnd,
            BaseInputConnection.getComposingSpanStart(text), BaseInputConnection.getComposingSpanEnd(text))
        h.idle()
    }

    /**
     * At a word's end, the word meant is taken if the strip offers it: stepped to on the tile and
     * the keypad, tapped on the strip on the full and on-screen keyboards.
     */
    private fun choose() {
        val w = word.toString()
        word.setLength(0)
        val s = h.state
        if (w.isEmpty() || s.kind != StripState.Kind.WORDS) return
        val want = s.items.indexOf(w).takeIf { it >= 0 } ?: s.items.indexOfFirst { it.equals(w, ignoreCase = true) }
        if (want < 0 || want == s.highlighted) return
        if (board == "tile" || board == "keypad") repeat(s.items.size) { if (h.state.highlighted != want) press("step") }
        else if (want in s.slots()) { h.tapItem(want); spaced = true }
    }

    /** Presses the key named [name] (a letter or digit, or space, enter, backspace, shift, sym, mode, step). */
    private fun press(name: String, hold: Boolean = false) {
        if (board == "screen") {
            if (name == "mode") return h.tapModeChip()
            val key = if (name.length == 1) h.keys.layout!!.keyFor(name[0])
                else SCREEN[name]?.let { kind -> h.keys.layout!!.keys.firstOrNull { it.kind == kind } }
            return if (key == null) println("  (no $name key on the screen)") else h.tap(key, hold)
        }
        val (code, held) = code(name) ?: return println("  (no $name key on the $board keyboard)")
        h.key(code, hold = hold || held)
    }

    /** The key code of key [name] on this keyboard, and whether its job needs a hold. */
    private fun code(name: String): Pair<Int, Boolean>? {
        val keypad = board == "keypad"
        return when (name) {
            "space" -> (if (keypad) KeyEvent.KEYCODE_0 else KeyEvent.KEYCODE_SPACE) to false
            "enter" -> KeyEvent.KEYCODE_ENTER to false
            "backspace" -> KeyEvent.KEYCODE_DEL to false
            "shift" -> (if (keypad) KeyEvent.KEYCODE_POUND else KeyEvent.KEYCODE_SHIFT_LEFT) to false
            "sym" -> mapOf("full" to KeyEvent.KEYCODE_SYM, "keypad" to KeyEvent.KEYCODE_1)
                .getOrDefault(board, KeyEvent.KEYCODE_ALT_LEFT) to false
            "mode" -> when (board) {
                "full" -> KeyEvent.KEYCODE_ALT_LEFT to false
                "keypad" -> KeyEvent.KEYCODE_POUND to true
                else -> KeyEvent.KEYCODE_CTRL_LEFT to false
            }
            "step" -> when (board) {
                "keypad" -> KeyEvent.KEYCODE_STAR to false
                "tile" -> KeyEvent.KEYCODE_CTRL_LEFT to true
                else -> null
            }
            else -> {
                val c = name.singleOrNull() ?: return null
                val layout = Engine.layout
                val k = layout.keyOf(c)
                when {
                    c.isDigit() -> KeyEvent.KEYCODE_0 + (c - '0')
                    k < 0 -> return null
                    layout.isKeypad -> KeyEvent.KEYCODE_2 + k
                    // The tile's key sends the code of its first letter.
                    else -> KeyEvent.KEYCODE_A + (layout.firstLetter(k) - 'a')
                } to false
            }
        }
    }

    private fun show() {
        val s = h.state
        val items = s.items.mapIndexed { i, w -> if (i == s.highlighted) "[$w]" else w }.joinToString(" ")
        println("%-22s field \"%s\"   strip %s (%s): %s".format("typed \"$typed\"", h.text, s.kind, s.modeChip + if (s.exactMode) " exact" else "", items))
        typed.setLength(0)
    }

    /** Draws the input view (strip and on-screen keys) into a PNG in the build directory. */
    private fun picture() {
        h.layout()
        val bitmap = Bitmap.createBitmap(h.root.width, h.root.height, Bitmap.Config.ARGB_8888)
        h.root.draw(Canvas(bitmap))
        val dir = File(Start::class.java.getResource("/robolectric.properties")!!.toURI()).parentFile.parentFile
        val file = File(dir, "twyn-start-$board.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture of the input view: ${file.absolutePath}")
    }

    companion object {
        /** Sentence marks, typed after a word as the strip offers them. */
        private const val MARKS = ".,?!"
        private val SCREEN = mapOf(
            "space" to OnScreenLayout.Kind.SPACE, "enter" to OnScreenLayout.Kind.ENTER,
            "backspace" to OnScreenLayout.Kind.BACKSPACE, "shift" to OnScreenLayout.Kind.SHIFT,
            "sym" to OnScreenLayout.Kind.SYM,
        )
    }
}
