package com.bririren.twyn

import android.view.KeyEvent
import com.bririren.twyn.engine.Composer
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.StripState

/**
 * Routes hardware key presses and releases to the composer, its panels and the jobs mapped
 * onto modifier keys.
 */
class KeyRouter(private val host: Host) {

    var holdAccents = false
    /**
     * When true, letters commit on press; when false, they pend until release or the next key, so
     * that a hold can turn them into a symbol instead.
     */
    var onPress = true
    var jobs: Map<MapKey, Job> = emptyMap()

    enum class Job { LEFT_WORD, RIGHT_WORD }

    enum class MapKey(val id: String) {
        SYM("sym"), SHIFT("shift"), ARROW("arrow"),
        SHIFT_LEFT("shift_left"), SHIFT_RIGHT("shift_right"),
        ALT("alt"), FN("fn"), STAR("star"), POUND("pound");

        companion object {
            /**
             * Returns null for an unknown id.
             */
            fun of(id: String): MapKey? = entries.firstOrNull { it.id == id }
            /** Keys this layout style offers for mapping to a job. */
            fun offered(style: KeyMap.Style): List<MapKey> = when (style) {
                KeyMap.Style.FULL -> listOf(SHIFT_LEFT, SHIFT_RIGHT, ALT, SYM, FN)
                KeyMap.Style.COMPACT -> listOf(SYM, SHIFT, ARROW)
                KeyMap.Style.KEYPAD -> listOf(SYM, STAR, POUND)
            }
        }
    }

    interface Host {
        val composer: Composer?
        val panelOpen: Boolean
        fun edit(block: () -> Unit)
        fun closeExpanded()
        /**
         * Does nothing while there is no composer.
         */
        fun nextMode() {
            val c = composer ?: return
            edit { c.nextMode() }
        }
        fun panelPickKey(key: Int)
        fun panelNextPage()
        fun openSettings()
        fun togglePanel()
        /** Sends a raw key code on; does nothing unless the host supports it. */
        fun sendKey(keyCode: Int) {}
        fun closePanels()
    }

    /**
     * Shared by the cycle keys and the side keys, so one step interval covers both.
     */
    private var lastStepAt = 0L
    private var held = false

    private fun letterKeyOf(c: Composer, keyCode: Int): Int = Companion.letterKeyOf(c.layout, keyCode)

    fun down(code: Int, repeat: Int, now: Long, meta: Int = 0, scanCode: Int = 0): Boolean {
        // With no composer every key is consumed, both press and release.
        val composer = host.composer ?: return true
        val style = composer.layout.style
        val full = style == KeyMap.Style.FULL
        // On full keyboards right Alt is renamed before any other check, so everything below sees
        // either Sym or left Alt.
        val keyCode = if (full) fullKeyCode(code, scanCode) else code
        val mapKey = mapKeyOf(keyCode, scanCode, style)
        val job = if (mapKey != null) jobs[mapKey] else null

        // An app shortcut (a Ctrl or Meta chord) passes to the app unless its key has a mapped job.
        if (full && isAppChord(meta) && job == null) {
            fnUsed = true // a chord made while Fn is held must not fire Fn's own job on release
            flushLetter(composer)
            return false
        }

        // Panels claim the whole keyboard; the matching release is swallowed.
        if (host.panelOpen) {
            swallowUp = true
            panelKey(composer, keyCode, repeat, now, style)
            return true // claimed — never forwarded behind the panel
        }

        val letter = letterKeyOf(composer, keyCode)

        // Commit a pending bounce that turned out to be two different keys.
        if (repeat == 0 && pendingLetter >= 0 && pendingLetter != letter) flushLetter(composer)

        // Keys with a mapped job are handled as mapped modifiers; the job runs on release.
        if (mapKey != null && job != null) {
            // A key that maps to a MapKey but has no job falls through to ordinary handling.
            return mappedDown(composer, mapKey, code, repeat, now)
        }

        if (full) return fullDown(composer, keyCode, letter, repeat, now, meta)

        if (style == KeyMap.Style.KEYPAD) return keypadDown(composer, keyCode, letter, repeat, now)

        if (letter < 0 && repeat == 0) lastLetter = -1 // gesture target resets on any non-letter press

        when {
            letter >= 0 -> {
                when {
                    repeat == 0 -> {
                        held = false
                        if (onPress) {
                            lastLetter = letter
                            host.edit { composer.letter(letter, now) } // commit now: smallest delay
                        } else {
                            pendingLetter = letter; pendingAt = now // commit on release or the next key
                        }
                    }
                    repeat == 1 -> {
                        if (onPress) {
                            // The hold applies only if this key was the last letter typed; any
                            // non-letter press in between clears lastLetter.
                            if (lastLetter == letter) {
                                held = true
                                host.edit { composer.letterHold(letter) }
                            }
                        } else if (pendingLetter == letter) {
                            // Clearing the pending letter stops the release from also committing
                            // the plain letter, so the symbol replaces it.
                            held = true; pendingLetter = -1
                            host.edit { composer.symbolOf(letter, hardware = true) }
                        }
                    }
                }
            }
            keyCode == KeyEvent.KEYCODE_DEL -> {
                if (repeat == 0) { held = false; host.closeExpanded() }
                host.edit { composer.backspace() }
            }
            isEnterKey(keyCode) -> {
                if (repeat == 0) { host.closeExpanded(); host.edit { composer.enter() } }
            }
            keyCode == KeyEvent.KEYCODE_SPACE -> when (repeat) {
                // The space press only resets held; the space itself is typed on release, unless
                // the key was held.
                0 -> held = false
                // The first repeat counts as a hold and calls spaceKey once with its hold flag
                // set.
                1 -> { held = true; host.closeExpanded(); host.edit { composer.spaceKey(now, true) } }
                else -> Unit // further repeats are swallowed
            }
            isCycleKey(keyCode) -> when {
                repeat == 0 -> held = false
                // The first repeat steps at once; later repeats step only every STEP_MS. For
                // example, a step at 500 ms ignores repeats until 850 ms.
                !held || now - lastStepAt >= STEP_MS -> { held = true; lastStepAt = now; host.closeExpanded(); host.edit { composer.cycle() } }
                else -> Unit
            }
            isSymKey(keyCode) -> when (repeat) {
                0 -> held = false
                1 -> { held = true; host.closeExpanded(); host.edit { composer.symHold() } }
                else -> Unit
            }
            // Shift acts on release; the press only clears held so that a quick tap is recognised.
            isShiftKey(keyCode) -> if (repeat == 0) held = false
            else -> return false // every other key passes to the app untouched
        }
        return true
    }

    /**
     * Keypad layouts: digit keys type letters, side keys step while the composer is stepping,
     * and the zero, star, sym and pound keys run their tap and hold actions.
     */
    private fun keypadDown(c: Composer, code: Int, letter: Int, repeatCount: Int, now: Long): Boolean {
        if (letter < 0 && repeatCount == 0) lastLetter = -1 // gesture target resets on any non-letter press
        when {
            isSideKey(code) -> {
                // Whether the side key is taken is fixed at the press and reused for every repeat
                // and for the release, even if stepping ends meanwhile.
                if (repeatCount == 0) dpadTaken = c.stepping
                if (!dpadTaken) return false // not stepping — the app keeps its arrow keys
                // Holding a side key steps at most once per STEP_MS.
                if (repeatCount == 0 || now - lastStepAt >= STEP_MS) {
                    lastStepAt = now
                    host.closeExpanded()
                    // Passes whether the left side key was pressed, rather than the right.
                    host.edit { c.cycle(code == KeyEvent.KEYCODE_DPAD_LEFT) }
                }
            }
            letter >= 0 -> when {
                repeatCount == 0 -> {
                    held = false
                    if (onPress) { lastLetter = letter; host.edit { c.letter(letter, now) } }
                    else { pendingLetter = letter; pendingAt = now }
                }
                repeatCount == 1 -> {
                    if (onPress) {
                        if (lastLetter == letter) { held = true; host.edit { c.letterHold(letter) } }
                    } else if (pendingLetter == letter) {
                        held = true; pendingLetter = -1
                        host.edit { c.symbolOf(letter, hardware = true) }
                    }
                }
            }
            isBackspaceKey(code) -> {
                if (repeatCount == 0) { held = false; host.closeExpanded() }
                host.edit { c.backspace() }
            }
            isEnterKey(code) -> if (repeatCount == 0) { host.closeExpanded(); host.edit { c.enter() } }
            isKeypadSpace(code) -> when (repeatCount) {
                0 -> held = false
                1 -> {
                    held = true
                    // On keypads, holding the space key opens the settings, while holding the 0
                    // key types "0".
                    if (code == KeyEvent.KEYCODE_SPACE) host.openSettings()
                    else host.edit { c.insert("0", Composer.Insert.SYMBOL) }
                }
                else -> Unit
            }
            isStarKey(code) -> when (repeatCount) {
                0 -> held = false
                1 -> { held = true; host.closeExpanded(); host.togglePanel() }
                else -> Unit
            }
            isKeypadSymKey(code) -> when (repeatCount) {
                0 -> held = false
                1 -> { held = true; host.closeExpanded(); host.edit { c.symHold() } }
                else -> Unit
            }
            isPoundKey(code) -> when (repeatCount) {
                0 -> held = false
                1 -> { held = true; host.closeExpanded(); host.nextMode() }
                else -> Unit
            }
            else -> return false // every other key or combo passes to the app untouched
        }
        return true
    }

    /**
     * Full keyboards: letters type or pend, and the modifiers are tracked until released.
     * [chorded] means Alt or Sym is held (or reported in the meta state): a letter then types
     * its symbol straight away instead of pending or expanding.
     */
    private fun fullDown(c: Composer, code: Int, letter: Int, repeatCount: Int, now: Long, meta: Int): Boolean {
        val chorded = altDown || symDown || meta and (KeyEvent.META_ALT_ON or KeyEvent.META_SYM_ON) != 0
        val shifted = shiftsDown > 0 || meta and KeyEvent.META_SHIFT_ON != 0
        if (letter < 0 && repeatCount == 0) lastLetter = -1
        when {
            letter >= 0 -> {
                when {
                    repeatCount == 0 -> {
                        held = false
                        lastLetter = letter
                        // A letter typed with Fn held marks Fn as used, so Fn's release does not
                        // run its job.
                        if (fnDown) fnUsed = true
                        if (chorded) {
                            // The held modifier picks the symbol; it counts as used.
                            altUsed = true; symUsed = true
                            host.edit { c.symbolOf(letter) }
                        } else if (!onPress) {
                            if (shifted) shiftUsed = true
                            // The shift state is stored with the pending letter because shift may
                            // be released before the letter is committed on release.
                            pendingLetter = letter; pendingAt = now; pendingCapital = shifted
                        } else {
                            if (shifted) shiftUsed = true
                            host.edit { c.letter(letter, now, shifted) }
                        }
                    }
                    repeatCount == 1 -> {
                        if (!onPress) {
                            if (pendingLetter == letter) {
                                held = true; pendingLetter = -1
                                val cap = pendingCapital; pendingCapital = false
                                host.edit {
                                    // Accents are tried first when holdAccents is on; the symbol
                                    // is the fallback when accents are off or letterAccents
                                    // reports nothing taken.
                                    if (!holdAccents || !c.letterAccents(letter, now, false, cap)) c.symbolOf(letter, hardware = true)
                                }
                            }
                        } else if (lastLetter == letter && !chorded) {
                            held = true
                            host.edit {
                                if (!holdAccents || !c.letterAccents(letter, now)) c.letterHold(letter)
                            }
                        }
                    }
                }
            }
            code == KeyEvent.KEYCODE_DEL -> {
                if (repeatCount == 0) { held = false; host.closeExpanded() }
                host.edit { c.backspace() }
            }
            isEnterKey(code) -> when (repeatCount) {
                0 -> { held = false; host.closeExpanded(); host.edit { c.enter() } }
                else -> Unit // held enter does not repeat
            }
            code == KeyEvent.KEYCODE_SPACE -> when (repeatCount) {
                0 -> held = false
                1 -> { held = true; host.openSettings() } // holding space opens the settings
                else -> Unit
            }
            code == KeyEvent.KEYCODE_ALT_LEFT ->
                when (repeatCount) {
                    0 -> { altDown = true; altUsed = false; held = false }
                    // A long Alt hold counts as used, so releasing it changes no mode.
                    1 -> { altUsed = true }
                    else -> Unit
                }
            isFullSymKey(code) -> when (repeatCount) {
                0 -> { symDown = true; symUsed = false; held = false }
                // Holding Sym toggles the panel once and marks Sym as used, so its release does
                // not also send a sym tap.
                1 -> if (!symUsed) { held = true; symUsed = true; host.closeExpanded(); host.togglePanel() }
                else -> Unit
            }
            isShiftKey(code) -> when (repeatCount) {
                // Shift presses are counted so that releasing one shift while the other is still
                // down keeps letters shifted.
                0 -> { shiftsDown++; shiftUsed = false; held = false }
                // A shift held without typing marks held, so its release skips shiftTap.
                1 -> if (!shiftUsed) held = true
                else -> Unit
            }
            else -> return false
        }
        return true
    }

    fun up(code: Int, now: Long, meta: Int = 0, scanCode: Int = 0): Boolean {
        val composer = host.composer ?: return true
        val style = composer.layout.style
        val full = style == KeyMap.Style.FULL
        val keyCode = if (full) fullKeyCode(code, scanCode) else code
        val mapKey = mapKeyOf(keyCode, scanCode, style)
        val job = if (mapKey != null) jobs[mapKey] else null

        // App chords pass to the app, except releases of the modifiers tracked here.
        if (full && isAppChord(meta) && job == null &&
            !isShiftKey(keyCode) && keyCode != KeyEvent.KEYCODE_ALT_LEFT && !isFullSymKey(keyCode)
        ) return false

        // Releases are swallowed while a panel is open or when the press was claimed by one. The
        // modifier counters are still wound back here, because the panel's own handling may have
        // set altDown or symDown on the press.
        if (host.panelOpen || swallowUp) {
            swallowUp = false
            releaseModifier(keyCode)
            // releaseModifier does not touch Fn, so Fn's held flag is cleared separately; without
            // this a swallowed Fn release would leave fnDown stuck on.
            if (mapKey == MapKey.FN) fnDown = false
            return true
        }

        // Captured before clearing: every release resets held, and the tap action below runs only
        // if the key was not held.
        val wasHeld = held
        held = false

        // A mapped key's release runs its job.
        if (mapKey != null && job != null) return mappedUp(composer, mapKey, job, now, wasHeld)

        val letter = letterKeyOf(composer, keyCode)

        if (full) return fullUp(composer, keyCode, letter, now, wasHeld)

        if (style == KeyMap.Style.KEYPAD) return keypadUp(composer, keyCode, letter, now, wasHeld)

        when {
            letter >= 0 -> {
                if (!wasHeld && pendingLetter == letter) flushLetter(composer)
            }
            keyCode == KeyEvent.KEYCODE_DEL || isEnterKey(keyCode) -> Unit
            keyCode == KeyEvent.KEYCODE_SPACE -> if (!wasHeld) {
                host.closeExpanded()
                host.edit { composer.spaceKey(now, false) }
            }
            isCycleKey(keyCode) -> if (!wasHeld) { host.closeExpanded(); host.nextMode() }
            isSymKey(keyCode) -> if (!wasHeld) {
                // With shift pending, a sym tap uses up the shift and opens the panel.
                if (composer.shiftPending) { host.edit { composer.consumeShift() }; host.togglePanel() }
                else host.edit { composer.symTap(now) }
            }
            isShiftKey(keyCode) -> if (!wasHeld) host.edit { composer.shiftTap(now) }
            else -> return false
        }
        return true
    }

    // --- keypad release face -------------------------------------------------

    private fun keypadUp(c: Composer, code: Int, letter: Int, now: Long, wasHeld: Boolean): Boolean {
        val numberLock = c.numberLock
        if (isSideKey(code)) {
            // The release goes where its press went.
            val taken = dpadTaken
            dpadTaken = false
            // Returns what the press returned, so the app never sees a release without its press,
            // or a press without its release.
            return taken
        }
        when {
            letter >= 0 -> {
                if (!wasHeld && pendingLetter == letter) flushLetter(c)
            }
            isBackspaceKey(code) || isEnterKey(code) -> Unit
            isKeypadSpace(code) -> if (!wasHeld) {
                host.closeExpanded()
                // Under number lock the 0 key types "0", but the space key still types a space.
                if (numberLock && code != KeyEvent.KEYCODE_SPACE) host.edit { c.insert("0", Composer.Insert.SYMBOL) }
                else host.edit { c.space(now) }
            }
            isStarKey(code) -> if (!wasHeld) {
                host.closeExpanded()
                if (numberLock) host.edit { c.insert("*", Composer.Insert.SYMBOL) }
                else host.edit { c.cycle() }
            }
            isKeypadSymKey(code) -> if (!wasHeld) {
                when {
                    // Under number lock only the 1 keys type "1"; the Sym and PictSymbols keys
                    // keep their sym behaviour.
                    numberLock && code != KeyEvent.KEYCODE_SYM && code != KeyEvent.KEYCODE_PICTSYMBOLS ->
                        host.edit { c.insert("1", Composer.Insert.SYMBOL) }
                    c.shiftPending -> { host.edit { c.consumeShift() }; host.togglePanel() }
                    else -> host.edit { c.symTap(now) }
                }
            }
            isPoundKey(code) -> if (!wasHeld) {
                if (numberLock) {
                    host.closeExpanded()
                    host.edit { c.setMode(Composer.TypingMode.WORDS) }
                } else {
                    host.edit { c.shiftTap(now) }
                }
            }
            else -> return false
        }
        return true
    }

    // --- full-keyboard release face ----------------------------------------

    private fun fullUp(c: Composer, code: Int, letter: Int, now: Long, wasHeld: Boolean): Boolean {
        when {
            letter >= 0 -> {
                if (!wasHeld && pendingLetter == letter) flushLetter(c)
            }
            code == KeyEvent.KEYCODE_DEL || isEnterKey(code) -> Unit
            code == KeyEvent.KEYCODE_SPACE -> if (!wasHeld) {
                host.closeExpanded()
                host.edit { c.space(now) }
            }
            code == KeyEvent.KEYCODE_ALT_LEFT -> {
                val used = altUsed; altDown = false; altUsed = false
                if (!used) {
                    host.closeExpanded()
                    // An Alt tap that went into nothing cycles while accenting and otherwise
                    // switches mode.
                    if (c.accenting) host.edit { c.cycle() } else host.nextMode()
                }
            }
            isFullSymKey(code) -> {
                val used = symUsed; symDown = false; symUsed = false
                if (!used && !wasHeld) host.edit { c.symTap(now) }
            }
            isShiftKey(code) -> {
                val used = shiftUsed
                // The guard keeps the count from going negative when a release arrives without its
                // press, for example after reset().
                if (shiftsDown > 0) shiftsDown--
                shiftUsed = false
                if (!used && !wasHeld) host.edit { c.shiftTap(now) }
            }
            else -> return false
        }
        return true
    }

    // --- mapped modifiers ---------------------------------------------------

    private fun releaseModifier(code: Int) {
        // A swallowed release also ends any mapped hold, so the next press starts fresh.
        mappedHeld = false
        when {
            code == KeyEvent.KEYCODE_ALT_LEFT -> { altDown = false; altUsed = false }
            isFullSymKey(code) -> { symDown = false; symUsed = false }
            isShiftKey(code) -> {
                if (shiftsDown > 0) shiftsDown--
                shiftUsed = false
            }
        }
    }

    /** Drop all modifier and pending state. */
    fun reset() {
        pendingLetter = -1; pendingCapital = false; lastLetter = -1; held = false; swallowUp = false
        altDown = false; altUsed = false; symDown = false; symUsed = false
        shiftsDown = 0; shiftUsed = false; fnDown = false; fnUsed = false; mappedHeld = false
    }

    /** True once the held mapped modifier has been spent, so its release is swallowed. */
    private var mappedHeld = false

    private fun mappedDown(c: Composer, mapKey: MapKey, code: Int, repeatCount: Int, now: Long): Boolean {
        when (repeatCount) {
            0 -> {
                held = false
                mappedHeld = false
                when (mapKey) {
                    MapKey.SHIFT_LEFT, MapKey.SHIFT_RIGHT -> { shiftsDown++; shiftUsed = false }
                    MapKey.ALT -> { altDown = true; altUsed = false }
                    MapKey.SYM -> if (!c.layout.ambiguous) { symDown = true; symUsed = false } // sym is held as a modifier only on unambiguous layouts
                    // The raw code is kept, before any right-Alt remapping, so that ownJob sends
                    // on exactly what the keyboard reported.
                    MapKey.FN -> { fnDown = true; fnUsed = false; fnCode = code }
                    else -> Unit
                }
            }
            // A hold fires the key's own job once. mappedHeld blocks later repeats and makes the
            // release do nothing; a modifier that already went into a letter fires nothing.
            1 -> if (!mappedHeld && !usedWith(mapKey)) {
                held = true; mappedHeld = true
                host.closeExpanded()
                ownJob(c, mapKey, now, hold = true)
            }
            else -> Unit // a held mapped key repeats nothing
        }
        return true
    }

    private fun mappedUp(c: Composer, mapKey: MapKey, job: Job, now: Long, wasHeld: Boolean): Boolean {
        val used = usedWith(mapKey)
        when (mapKey) {
            MapKey.SHIFT_LEFT, MapKey.SHIFT_RIGHT -> { if (shiftsDown > 0) shiftsDown--; shiftUsed = false }
            MapKey.ALT -> { altDown = false; altUsed = false }
            MapKey.SYM -> { symDown = false; symUsed = false }
            MapKey.FN -> { fnDown = false; fnUsed = false }
            else -> Unit
        }
        val wasMappedHeld = mappedHeld
        mappedHeld = false
        // The job runs only on a clean tap: not held, not spent by a hold, and not combined with a
        // letter.
        if (!used && !wasHeld && !wasMappedHeld) {
            host.closeExpanded()
            var side = false
            // LEFT_WORD asks takeSide for the left slot and RIGHT_WORD for the right one. side is
            // read on the next line, so it counts on edit having run the block by then; otherwise
            // the own job runs as well.
            host.edit { side = c.takeSide(if (job == Job.LEFT_WORD) StripState.LEFT else StripState.RIGHT) }
            if (!side) ownJob(c, mapKey, now, hold = false) // nothing to take: the key does its own job
        }
        return true
    }

    private fun usedWith(key: MapKey): Boolean = when (key) {
        MapKey.SHIFT_LEFT, MapKey.SHIFT_RIGHT -> shiftUsed
        MapKey.ALT -> altUsed
        MapKey.SYM -> symUsed
        MapKey.FN -> fnUsed
        else -> false
    }

    /** The modifier's own action; Fn sends its own key code on. */
    private fun ownJob(c: Composer, mapKey: MapKey, now: Long, hold: Boolean) {
        when (mapKey) {
            MapKey.SHIFT_LEFT, MapKey.SHIFT_RIGHT, MapKey.SHIFT, MapKey.POUND ->
                host.edit { c.shiftTap(now, hold) }
            MapKey.ALT, MapKey.ARROW -> host.nextMode()
            MapKey.SYM -> when {
                c.layout.ambiguous && c.shiftPending -> { host.edit { c.consumeShift() }; host.togglePanel() }
                else -> host.edit { c.symTap(now, hold) }
            }
            MapKey.FN -> host.sendKey(fnCode)
            MapKey.STAR -> host.edit { c.cycle() }
        }
    }

    /** State of the physical modifier keys. */
    private var shiftsDown = 0
    private var shiftUsed = false // shift went into a letter
    private var altDown = false
    private var altUsed = false
    private var symDown = false
    private var symUsed = false
    private var fnDown = false
    private var fnUsed = false
    private var fnCode = 0

    private var pendingLetter = -1
    private var pendingCapital = false
    private var lastLetter = -1
    private var swallowUp = false
    private var pendingAt = 0L

    // Side keys are taken only while the composer is stepping; their release follows the press.
    private var dpadTaken = false

    private fun flushLetter(c: Composer) {
        val code = pendingLetter; val shifted = pendingCapital
        // Pending state is cleared before the edit, so a re-entrant flush cannot commit the same
        // letter twice.
        pendingLetter = -1; pendingCapital = false
        // Commits with the press time, not the time of the flush.
        if (code >= 0) host.edit { c.letter(code, pendingAt, shifted) }
    }

    private fun panelKey(c: Composer, code: Int, repeatCount: Int, now: Long, style: KeyMap.Style) {
        val letter = letterKeyOf(c, code)
        when {
            // In a panel a letter picks an entry once per press, while backspace (below) repeats.
            letter >= 0 -> if (repeatCount == 0) host.panelPickKey(letter)
            code == KeyEvent.KEYCODE_SPACE || (style == KeyMap.Style.KEYPAD && isKeypadSpace(code)) -> {
                if (repeatCount == 0) host.edit { c.space(now) }
            }
            isBackspaceKey(code) -> host.edit { c.backspace() }
            isEnterKey(code) -> if (repeatCount == 0) host.edit { c.enter() }
            // Page keys turn the panel's page; the sym and shift keys close the panels.
            style == KeyMap.Style.FULL && code == KeyEvent.KEYCODE_ALT_LEFT ->
                if (repeatCount == 0) { altDown = true; altUsed = true; host.panelNextPage() }
            style == KeyMap.Style.FULL && (isFullSymKey(code) || isShiftKey(code)) ->
                if (repeatCount == 0) {
                    if (isFullSymKey(code)) { symDown = true; symUsed = true }
                    host.closePanels()
                }
            style == KeyMap.Style.KEYPAD && isStarKey(code) -> if (repeatCount == 0) host.panelNextPage()
            style == KeyMap.Style.KEYPAD && (isKeypadSymKey(code) || isPoundKey(code)) ->
                if (repeatCount == 0) host.closePanels()
            // Reached only by COMPACT layouts, the only remaining style.
            style != KeyMap.Style.FULL && style != KeyMap.Style.KEYPAD && isCycleKey(code) ->
                if (repeatCount == 0) host.panelNextPage()
            style != KeyMap.Style.FULL && style != KeyMap.Style.KEYPAD && (isSymKey(code) || isShiftKey(code)) ->
                if (repeatCount == 0) host.closePanels()
        }
    }

    companion object {
        private const val SCAN_LEFT_SHIFT = 0x2A
        private const val SCAN_RIGHT_SHIFT = 0x36
        private const val SCAN_RIGHT_ALT = 0x64

        /** Minimum gap between steps while a key is held. */
        const val STEP_MS = 350L

        // Scan codes that some keyboards send for their Fn key.
        private val FN_SCANS = setOf(
            0xFB,
            0x1D0,
        )

        fun isFnKey(keyCode: Int, scanCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_FUNCTION || scanCode in FN_SCANS

        /** Which shift key this is, by scan code first, then by key code. */
        fun shiftSide(keyCode: Int, scanCode: Int): MapKey = when (scanCode) {
            SCAN_LEFT_SHIFT -> MapKey.SHIFT_LEFT
            SCAN_RIGHT_SHIFT -> MapKey.SHIFT_RIGHT
            else -> if (keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) MapKey.SHIFT_RIGHT else MapKey.SHIFT_LEFT
        }

        /** The mappable key this code stands for under the layout's style, if any. */
        fun mapKeyOf(keyCode: Int, scanCode: Int, style: KeyMap.Style): MapKey? = when (style) {
            KeyMap.Style.FULL -> when {
                // Fn is checked first, so a key reporting an Fn scan code maps to FN whatever its
                // key code.
                isFnKey(keyCode, scanCode) -> MapKey.FN
                isFullSymKey(keyCode) -> MapKey.SYM
                keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT -> shiftSide(keyCode, scanCode)
                keyCode == KeyEvent.KEYCODE_ALT_LEFT -> MapKey.ALT
                else -> null
            }
            KeyMap.Style.COMPACT -> when {
                // isSymKey includes both Alt keys, so on compact layouts Alt maps to SYM.
                isSymKey(keyCode) -> MapKey.SYM
                isShiftKey(keyCode) -> MapKey.SHIFT
                isCycleKey(keyCode) -> MapKey.ARROW
                else -> null
            }
            KeyMap.Style.KEYPAD -> when {
                // The sym check precedes the pound check; because isPoundKey includes the shift
                // keys, shift maps to POUND here.
                isKeypadSymKey(keyCode) -> MapKey.SYM
                isStarKey(keyCode) -> MapKey.STAR
                isPoundKey(keyCode) -> MapKey.POUND
                else -> null
            }
        }

        /** Letter keys go through the layout; keypad layouts also take the digits 2–9. */
        fun letterKeyOf(layout: KeyMap, keyCode: Int): Int = when (keyCode) {
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> layout.keyOf('a' + (keyCode - KeyEvent.KEYCODE_A))
            in KeyEvent.KEYCODE_2..KeyEvent.KEYCODE_9 -> if (layout.isKeypad) keyCode - KeyEvent.KEYCODE_2 else -1
            in KeyEvent.KEYCODE_NUMPAD_2..KeyEvent.KEYCODE_NUMPAD_9 ->
                if (layout.isKeypad) keyCode - KeyEvent.KEYCODE_NUMPAD_2 else -1
            else -> -1
        }

        fun isKeypadSymKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_1 || keyCode == KeyEvent.KEYCODE_NUMPAD_1 || isSymKey(keyCode)

        fun isStarKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_STAR || keyCode == KeyEvent.KEYCODE_NUMPAD_MULTIPLY

        /**
         * Covers the shift and caps-lock keys as well as pound.
         */
        fun isPoundKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_POUND || isShiftKey(keyCode)

        fun isKeypadSpace(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_0 || keyCode == KeyEvent.KEYCODE_NUMPAD_0 || keyCode == KeyEvent.KEYCODE_SPACE

        fun isFullSymKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_SYM || keyCode == KeyEvent.KEYCODE_PICTSYMBOLS

        /** Right Alt is read as Sym when its scan code says so, otherwise as left Alt. */
        fun fullKeyCode(keyCode: Int, scanCode: Int): Int = when (keyCode) {
            KeyEvent.KEYCODE_ALT_RIGHT -> if (scanCode == SCAN_RIGHT_ALT) KeyEvent.KEYCODE_SYM else KeyEvent.KEYCODE_ALT_LEFT
            else -> keyCode
        }

        /** Ctrl or Meta held: a shortcut meant for the app. */
        fun isAppChord(meta: Int): Boolean =
            meta and (KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON) != 0

        /**
         * The d-pad centre counts as enter.
         */
        fun isEnterKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER

        fun isBackspaceKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_CLEAR

        fun isCycleKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_CTRL_LEFT || keyCode == KeyEvent.KEYCODE_CTRL_RIGHT

        fun isSideKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT

        /**
         * Caps lock is treated as a shift key everywhere.
         */
        fun isShiftKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT || keyCode == KeyEvent.KEYCODE_CAPS_LOCK

        fun isSymKey(keyCode: Int) =
            keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_ALT_RIGHT || keyCode == KeyEvent.KEYCODE_SYM ||
                keyCode == KeyEvent.KEYCODE_PICTSYMBOLS
    }
}
