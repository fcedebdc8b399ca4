/*
 * Builds a diagnostic screen that logs every key press, hold and release the activity receives,
 * and keeps running figures for how late each fresh press arrived. onCreate lays out a device
 * summary, help text, a delay line, copy and clear buttons and a scrolling monospaced log.
 * onKeyDown and onKeyUp pass each event to add, which formats one line, updates the delay figures
 * and caps the log. The lines list is shared by add, the clear button and the copy button, so the
 * copied text holds the same lines the log shows, after a fresh device summary.
 */
package com.bririren.twyn

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bririren.twyn.engine.KeyMap

/**
 * Shows what the physical keyboard and the system give us.
 *
 * This prints the raw key events with their timing, modifiers, characters
 * and device, and keeps a running figure for the input delay.
 */
class KeyTestActivity : AppCompatActivity() {

    /**
     * Holds the formatted log lines, oldest first, capped at 300 by add. Both the log view and the
     * copied text are rebuilt from it.
     */
    private val lines = ArrayList<String>()
    private lateinit var log: TextView
    private lateinit var scroll: ScrollView
    private lateinit var delay: TextView
    /**
     * Count, sum and maximum of lag over first presses only. The shown average uses integer
     * division: lags of 8, 12 and 31 ms give 51 / 3 = 17 ms average, 31 ms worst, over 3 presses.
     */
    private var delays = 0
    private var delayTotal = 0L
    private var delayWorst = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.apply(this)
        super.onCreate(savedInstanceState)
        val accent = Theme.accent(this)
        // Converts 16 dp to pixels, so at density 2.0 this is 32 px. Half of it spaces the help
        // and delay lines.
        val pad = (16 * resources.displayMetrics.density).toInt()

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }

        // Detection runs once here and is reused by the copy button, so the first sentence of the
        // copied summary reflects the screen's opening. The device list inside describe is read
        // again on every call.
        val found = Keyboards.detect(this)
        box.addView(TextView(this).apply {
            text = describe(found)
            textSize = 14f
        })
        box.addView(TextView(this).apply {
            setText(R.string.key_test_help)
            textSize = 15f
            setPadding(0, pad / 2, 0, pad / 2)
        })
        delay = TextView(this).apply {
            textSize = 14f
            setTextColor(accent)
            setPadding(0, 0, 0, pad / 2)
        }
        box.addView(delay)

        // Copies the device summary and the event log to the clipboard.
        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            setText(R.string.key_test_copy)
            setTextColor(accent)
            setOnClickListener {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(
                    ClipData.newPlainText(
                        "Twyn key test",
                        describe(found) + "\n" + lines.joinToString("\n")
                    )
                )
                Toast.makeText(this@KeyTestActivity, R.string.key_test_copied, Toast.LENGTH_SHORT).show()
            }
        })
        actions.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            setText(R.string.key_test_clear)
            setTextColor(accent)
            setOnClickListener { lines.clear(); log.text = "" }
        })
        box.addView(actions)

        log = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
            gravity = Gravity.TOP
        }
        scroll = ScrollView(this).apply { addView(log) }
        // A height of 0 with weight 1 gives the log all the height left under the header views, so
        // only the log scrolls.
        box.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        Screen.set(this, box)
    }

    /**
     * Returns one sentence for the detected keyboard, a bracketed layout name when the layout was
     * forced, and then one line per real keyboard device. Each device line gives the device's
     * name, whether it is external, and the first 12 characters of its descriptor. The result's
     * first character is upper-cased.
     */
    private fun describe(found: Keyboards.Found): String = buildString {
        append(
            when {
                // Order matters: a missing device wins first, then a keypad layout, then a full
                // keyboard, and anything else counts as tile.
                found.device == null -> getString(R.string.keyboard_found_none)
                found.layout.isKeypad -> getString(R.string.keyboard_found_keypad, found.deviceName ?: "")
                found.full -> getString(R.string.keyboard_found_full, found.deviceName ?: "")
                else -> getString(R.string.keyboard_found_tile)
            }
        )
        if (found.forced) {
            append(" (").append(getString(when (found.layout.style) {
                KeyMap.Style.FULL -> R.string.keyboard_full
                KeyMap.Style.KEYPAD -> R.string.keyboard_t9
                KeyMap.Style.COMPACT -> R.string.keyboard_tile
            })).append(')')
        }
        for (id in InputDevice.getDeviceIds()) {
            val d = InputDevice.getDevice(id) ?: continue
            // All SOURCE_KEYBOARD bits must be present. A device that shares only some of them is
            // skipped.
            if (d.sources and InputDevice.SOURCE_KEYBOARD != InputDevice.SOURCE_KEYBOARD) continue
            if (d.isVirtual) continue
            if (d.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
                !Keyboards.isTileDevice(d) && !Keyboards.isKeypadDevice(d)) continue
            append("\n").append(d.name)
            append("  ").append(if (d.isExternal) "external" else "built in")
            append("  ").append(d.descriptor.take(12))
        }
    }.replaceFirstChar { it.uppercaseChar() }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Auto-repeats from a held key are labelled with their count, for example "hold 3".
        // Returning true for every key except back consumes the key, so the system does not act on
        // it.
        add(event, if (event.repeatCount == 0) "press" else "hold ${event.repeatCount}")
        // Let the system keep the back key, or the screen could not be left.
        return if (keyCode == KeyEvent.KEYCODE_BACK) super.onKeyDown(keyCode, event) else true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        add(event, "release")
        return if (keyCode == KeyEvent.KEYCODE_BACK) super.onKeyUp(keyCode, event) else true
    }

    /**
     * Builds one log line and appends it, for example "+4ms A (29) press  +shift  'A'  hw 30
     * name".
     */
    private fun add(event: KeyEvent, what: String) {
        val name = KeyEvent.keyCodeToString(event.keyCode).removePrefix("KEYCODE_")
        val line = buildString {
            // Time between the event being stamped and it reaching us.
            val lag = SystemClock.uptimeMillis() - event.eventTime
            // Only first presses update the delay figures. Releases and repeats are logged with
            // their lag but not counted, so auto-repeat does not pull the average.
            if (event.repeatCount == 0 && event.action == KeyEvent.ACTION_DOWN) {
                delays++
                delayTotal += lag
                if (lag > delayWorst) delayWorst = lag
                delay.text = getString(R.string.key_test_delay, delayTotal / delays, delayWorst, delays)
            }
            append("+").append(lag).append("ms ")
            append(name).append(" (").append(event.keyCode).append(") ").append(what)
            if (event.action == KeyEvent.ACTION_UP) {
                // On release, eventTime minus downTime is how long the key was held.
                append(" after ").append(event.eventTime - event.downTime).append("ms")
            }
            val mods = buildList {
                if (event.isShiftPressed) add("shift")
                if (event.isAltPressed) add("alt")
                if (event.isSymPressed) add("sym")
                if (event.isCtrlPressed) add("ctrl")
                if (event.isFunctionPressed) add("fn")
                if (event.isMetaPressed) add("meta")
                if (event.isCapsLockOn) add("caps")
            }
            if (mods.isNotEmpty()) append("  +").append(mods.joinToString("+"))
            // The character the key produces, and for letters also its alt character.
            val ch = event.unicodeChar
            // unicodeChar is 0 for keys that produce no character. Control characters such as
            // newline or tab are left out, so each event stays on one line of the log.
            if (ch > 0 && !Character.isISOControl(ch)) append("  '").append(String(Character.toChars(ch))).append('\'')
            if (event.keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                // Asks what the letter key would produce with alt held, whether or not alt is
                // actually down.
                val alt = event.getUnicodeChar(KeyEvent.META_ALT_ON)
                if (alt > 0 && !Character.isISOControl(alt)) append("  alt '").append(String(Character.toChars(alt))).append('\'')
            }
            append("  hw ").append(event.scanCode)
            event.device?.let { append("  ").append(it.name) }
        }
        lines.add(line)
        // Drops the oldest lines until no more than 300 remain.
        while (lines.size > 300) lines.removeAt(0)
        log.text = lines.joinToString("\n")
        // The scroll is posted so it runs after the new text has been laid out. Scrolling at once
        // could stop short of the newest line.
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }
}
