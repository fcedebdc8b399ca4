package com.bririren.twyn

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import android.view.KeyEvent
import com.bririren.twyn.engine.KeyMap
import java.util.Locale

// Detects the keyboards attached to the device and picks the layout to use.
object Keyboards {

    const val TILE_DESCRIPTOR = "d9bf35cac6ea4aa8e3d2e56aaf6548022165ff41"

    const val GENERIC_TILE_NAME = "gxa535_keyboard"

    @Volatile
    var genericTileStyle: KeyMap.Style? = null

    private val KEYPAD_TILE_DESCRIPTORS = setOf(
        "4b53bdc1e69f8a01a615a2566ad4b81a26b0a972",
        "a2123ae352c0418d95e0ba5179b86f8d758ae588",
    )

    private val KEYPAD_TILE_NAMES = setOf("gxa535_t9", "gxa535_phone")

    // Descriptors of further Sidephone tiles.
    private val OTHER_TILE_DESCRIPTORS = setOf(
        "b1d7968bf965b884f53acbd93afcef9c147f49bc",
        "f05ed236d375075c8e330f2c7ebfa7df98005b24",
    )

    private val KEYPAD_KEYS = intArrayOf(
        KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
        KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
        KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
        KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND,
    )

    private val NUMPAD_KEYS = intArrayOf(
        KeyEvent.KEYCODE_NUMPAD_2, KeyEvent.KEYCODE_NUMPAD_3,
        KeyEvent.KEYCODE_NUMPAD_4, KeyEvent.KEYCODE_NUMPAD_5,
        KeyEvent.KEYCODE_NUMPAD_6, KeyEvent.KEYCODE_NUMPAD_7,
        KeyEvent.KEYCODE_NUMPAD_8, KeyEvent.KEYCODE_NUMPAD_9, KeyEvent.KEYCODE_NUMPAD_0,
    )

    /** Whether this is the full alpha keyboard built into the Sidephone itself. */
    fun isTileDevice(d: InputDevice): Boolean {
        val name = d.name ?: ""
        // The generic tile counts as the alpha tile unless its style is set to KEYPAD, including
        // while the style is still null.
        return d.descriptor == TILE_DESCRIPTOR || name == "gxa535_qwerty" ||
            (name == GENERIC_TILE_NAME && genericTileStyle != KeyMap.Style.KEYPAD)
    }

    /** Whether this is the Sidephone's keypad tile. */
    fun isKeypadTile(d: InputDevice): Boolean {
        val name = d.name ?: ""
        // This is the other half of isTileDevice, so a generic tile is always exactly one of the
        // two.
        return d.descriptor in KEYPAD_TILE_DESCRIPTORS || name in KEYPAD_TILE_NAMES ||
            (name == GENERIC_TILE_NAME && genericTileStyle == KeyMap.Style.KEYPAD)
    }

    /** Whether this is any of the Sidephone's own tiles. */
    fun isSidephoneTile(d: InputDevice): Boolean {
        val name = d.name ?: ""
        // Any gxa535_ name counts as a tile, so isFullKeyboard and isKeypadDevice never pick up
        // one of these.
        return name.startsWith("gxa535_") || d.descriptor == TILE_DESCRIPTOR ||
            d.descriptor in KEYPAD_TILE_DESCRIPTORS ||
            d.descriptor in OTHER_TILE_DESCRIPTORS
    }

    /** A full alpha keyboard that is not built into the Sidephone. */
    fun isFullKeyboard(d: InputDevice): Boolean {
        return !d.isVirtual &&
            d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
            d.sources and (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON) ==
            (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON) &&
            !isSidephoneTile(d)
    }

    /** A keypad tile, or a non-alpha keyboard that has the phone keypad keys
     *  or the numpad digits.
     */
    fun isKeypadDevice(d: InputDevice): Boolean {
        if (isKeypadTile(d)) return true
        if (d.isVirtual || isSidephoneTile(d) || d.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return false
        if (d.sources and (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON) !=
            (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON)) return false

        // If hasKeys throws, the device is not treated as a keypad. The return inside catch leaves
        // the whole function.
        val keypad = try { d.hasKeys(*KEYPAD_KEYS) } catch (e: Exception) { return false }
        // Every key in the list must be present. Having only some of them is not enough.
        if (keypad!!.all { it }) return true
        val numpad = try { d.hasKeys(*NUMPAD_KEYS) } catch (e: Exception) { return false }
        return numpad!!.all { it }
    }

    private fun devices(context: Context): List<InputDevice> {
        val manager = context.getSystemService(Context.INPUT_SERVICE) as? InputManager
        // If the input service is unavailable, the static InputDevice lookups are used instead.
        // Ids that throw or no longer resolve are dropped.
        return (manager?.inputDeviceIds ?: InputDevice.getDeviceIds()).toList().mapNotNull {
            try {
                manager?.getInputDevice(it) ?: InputDevice.getDevice(it)
            } catch (e: Exception) {
                null
            }
        }
    }

    /** Chooses the layout and the keyboard device, honouring the user's keyboard setting. */
    fun detect(context: Context, prefs: Prefs = Prefs(context)): Found {
        val devices = devices(context)
        val tile = devices.firstOrNull { isTileDevice(it) }
        val full = devices.filter { isFullKeyboard(it) }
            .sortedBy { it.isExternal }
            .firstOrNull()
        val keypad = devices.filter { isKeypadDevice(it) }
            .sortedBy { it.isExternal }
            .firstOrNull()

        // Used when the chosen kind of keyboard is not connected.
        val fallback = tile ?: full ?: keypad

        // Any other setting falls through to automatic detection below.
        when (prefs.keyboard) {
            "tile" -> return if (tile != null) Found(KeyMap.TILE, tile, false)
                else Found(KeyMap.TILE, fallback, forced = true)
            "full" -> return if (full != null) Found(fullLayout(full), full, false)
                else Found(KeyMap.QWERTY, fallback, forced = true)
            "t9" -> return if (keypad != null) Found(KeyMap.T9, keypad, false)
                else Found(KeyMap.T9, fallback, forced = true)
            "none" -> return Found(virtualMap(prefs.onScreen), null, false, true)
        }

        if (tile != null) return Found(KeyMap.TILE, tile, false)
        // The full keyboard wins unless it is external and the keypad is internal.
        if (full != null && (keypad == null || !full.isExternal || keypad.isExternal)) {
            return Found(fullLayout(full), full, false)
        }

        // With no keyboard at all, the tile layout is used without a device.
        return if (keypad != null) Found(KeyMap.T9, keypad, false) else Found(KeyMap.TILE, null, false)
    }

    /** QWERTY, relabelled with the symbols the device's key map prints, if any. */
    private fun fullLayout(keyboard: InputDevice?): KeyMap {
        val printed = keyboard?.let(::printedBy) ?: return KeyMap.QWERTY
        return KeyMap.QWERTY.withPrinted(printed)
    }

    /** The rows of letters a language types, top to bottom, for the keys that print them. */
    fun letterRows(language: String?): List<String> = when (language) {
        "fr" -> if (Locale.getDefault().country == "CA") emptyList() // standard Canadian layout
            else listOf("azertyuiop", "qsdfghjklm", "wxcvbn")
        "de" -> listOf("qwertzuiop\u00fc", "asdfghjkl\u00f6\u00e4", "yxcvbnm")
        "da" -> listOf("qwertyuiop\u00e5", "asdfghjkl\u00e6\u00f8", "zxcvbnm")
        "es" -> listOf("qwertyuiop", "asdfghjkl\u00f1", "zxcvbnm")
        "pt" -> listOf("qwertyuiop", "asdfghjkl\u00e7", "zxcvbnm")
        else -> emptyList() // anything not mapped keeps the map's labels
    }

    /** Relabels each key typing an ASCII letter of the given rows with the label
     *  printed at that letter's position in the map's own rows. */
    fun printedByPlace(map: KeyMap, rows: List<String>): KeyMap {
        // Ambiguous and keypad maps keep their labels, and with no rows there is nothing to place.
        if (rows.isEmpty() || map.ambiguous || map.isKeypad) return map
        val printed = map.printed.copyOf()
        val accented = BooleanArray(map.keyCount)
        for ((row, letters) in rows.withIndex()) {
            for ((i, ch) in letters.withIndex()) {
                val key = map.keyOf(ch)
                // Non-ASCII letters and letters with no key are skipped, but they still take a
                // place in the row, so later letters line up with the map's own rows.
                if (key < 0 || ch.code >= 0x80) continue
                val intended = map.rows.getOrNull(row)?.getOrNull(i) ?: continue
                // This reads from the unchanged map.printed, so a label moved onto one key is
                // never moved again by a later letter.
                printed[key] = map.printed[intended]
                accented[key] = true
            }
        }
        // Keys that were not relabelled lose any label that now sits on a relabelled key.
        val placed = accented.indices.filter { accented[it] }.map { printed[it] }.toSet()
        for (key in 0 until map.keyCount) {
            // Blanking these keeps any label from showing on two keys at once.
            if (!accented[key]) printed[key] = if (map.printed[key] in placed) "" else map.printed[key]
        }
        return map.withPrinted(printed)
    }

    /** The layout the on-screen keyboard shows for the given setting. */
    fun virtualMap(onScreen: String): KeyMap = when (onScreen) {
        "compact" -> KeyMap.TILE
        "t9" -> KeyMap.T9
        else -> KeyMap.QWERTY
    }

    /** The symbols the device's key character map gives with Alt on each QWERTY
     *  letter key, or null if it gives none.
     */
    fun printedBy(device: InputDevice): Array<String>? {
        val map = (try { device.keyCharacterMap } catch (e: Exception) { null }) ?: return null
        val printed = KeyMap.QWERTY.printed.copyOf()
        var found = 0
        for (key in 0 until KeyMap.QWERTY.keyCount) {
            // This turns a lowercase letter's char code into its keycode. For example, 'c' (99)
            // minus 68 gives KEYCODE_C (31).
            val code = KeyMap.QWERTY.firstLetter(key).code - ('a'.code - KeyEvent.KEYCODE_A)
            val ch = try { map.get(code, KeyEvent.META_ALT_ON) } catch (e: Exception) { 0 }
            // Zero means nothing is mapped with Alt. Letters, whitespace and control characters
            // are not printed symbols.
            if (ch > 0 && !Character.isISOControl(ch) && !Character.isLetter(ch) && !Character.isWhitespace(ch)) {
                printed[key] = String(Character.toChars(ch))
                found++
            }
        }
        // Null tells fullLayout to keep plain QWERTY.
        return if (found > 0) printed else null
    }

    /** Whether two results describe the same keyboard, layout and all. */
    fun same(a: Found?, b: Found?): Boolean {
        // Two nulls are the same, and one null is never the same as a result.
        if (a == null || b == null) return a == b
        // The arrays are compared by content and devices by id, because separate lookups give
        // separate objects.
        return a.layout.name == b.layout.name &&
            a.layout.printed.contentEquals(b.layout.printed) &&
            a.device?.id == b.device?.id &&
            a.forced == b.forced && a.none == b.none
    }

    /** Whether an event from this device belongs to the keyboard we chose. */
    fun accepts(found: Found, event: KeyEvent, everyKeyboard: Boolean): Boolean {
        if (found.none) return false

        // every keyboard is accepted when that was asked for.
        if (everyKeyboard) return true

        // event.device can be null, so the device is looked up again by id.
        val device = event.device ?: InputDevice.getDevice(event.deviceId)

        if (found.layout.isKeypad) {
            // a keypad layout takes keys from keypads and virtual devices, or
            // from any device when it was forced.
            return device == null || device.isVirtual || isKeypadDevice(device) || found.forced
        }

        // Any layout that is not ambiguous counts as full.
        if (found.full) {
            return device == null || device.isVirtual || isFullKeyboard(device)
        }

        if (device == null) return false
        if (isTileDevice(device)) return true
        // otherwise only an internal, physical alpha keyboard is accepted
        if (device.isVirtual || device.isExternal) return false
        if (device.keyboardType != InputDevice.KEYBOARD_TYPE_ALPHABETIC ||
            (device.sources and (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON)) !=
            (InputDevice.SOURCE_KEYBOARD or InputDevice.SOURCE_CLASS_BUTTON)
        ) return false
        return true
    }

    class Found(val layout: KeyMap, val device: InputDevice?, val forced: Boolean, val none: Boolean = false) {
        val full: Boolean get() = !layout.ambiguous
        val deviceName: String? get() = device?.name
    }
}
