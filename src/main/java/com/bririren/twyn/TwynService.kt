package com.bririren.twyn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.database.ContentObserver
import android.hardware.input.InputManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.provider.UserDictionary
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.Toast
import com.bririren.twyn.engine.Composer
import com.bririren.twyn.engine.ComposerSettings
import com.bririren.twyn.engine.FieldCaps
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.Milestone
import com.bririren.twyn.engine.OnScreenLayout
import com.bririren.twyn.engine.Predictor
import com.bririren.twyn.engine.ShadowSink
import com.bririren.twyn.engine.StripState
import com.bririren.twyn.engine.SwipeDecoder
import com.bririren.twyn.engine.TextSink
import kotlin.collections.ArrayDeque

/**
 * The input method service: routes physical keys and the on-screen keyboard into the engine's
 * composers, and keeps the suggestion strip and the panels in step with them.
 *
 * Text goes through [sink], a [ShadowSink] over the current input connection that also tracks
 * where the cursor should be after our own edits.
 */
class TwynService : InputMethodService(), SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        private const val TAG = "Twyn"
        /** How long after opening the library editor a return brings the library tab back. */
        private const val REOPEN_WINDOW_MS = 3 * 60_000L
        /** Wait after input device changes before detecting the keyboard again. */
        private const val REDETECT_DELAY_MS = 400L
        /** Delay before the engine's user data is saved. */
        private const val SAVE_DELAY_MS = 4000L
        /** Next-word suggestions offered on a keypad layout. */
        private const val KEYPAD_NEXT_WORDS = 6
        /** How long one of our own cursor positions counts as the echo of a selection report. */
        private const val REPORT_WINDOW_MS = 1500L
    }

    private lateinit var prefs: Prefs
    private val handler = Handler(Looper.getMainLooper())

    // One composer for the physical keys, one for the on-screen keyboard.
    private var keysComposer: Composer? = null
    private var touchComposer: Composer? = null

    private var root: LinearLayout? = null
    private var strip: StripView? = null
    private var panel: PanelView? = null
    private var keyboardView: KeyboardView? = null
    private var fieldKind = Composer.FieldKind.TEXT
    private var fieldCaps = FieldCaps.SENTENCES
    private var hasEditor = false
    private var modesOpen = false
    private var stripState = StripState.EMPTY
    // Set while a back press is being used as backspace, so its release is swallowed too.
    private var backTaken = false
    private var lastTab = PanelView.Tab.EMOJI
    // The field's latest reported selection.
    private var selStart = -1
    private var selEnd = -1
    private var panelTab: PanelView.Tab? = null
    // Whether the on-screen keyboard is the active input.
    private var touch = false
    private var touchModeKeyDown = false
    private var reopenLibraryUntil = 0L
    // The mode chosen in the last field, restored when the same field opens again.
    private var lastFieldKey: String? = null
    private var lastFieldMode: Composer.TypingMode? = null
    private val connection = ConnectionSink()
    private val sink = ShadowSink(connection)

    /** Whichever composer is active: touch mode has its own, separate from the physical keys'. */
    private val composer: Composer?
        get() = if (touch) touchComposer else keysComposer

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // Starting the service also announces a download that arrived while it was not running.
        Languages.forget()
        Languages.noticeDownloads(this)?.let { languageArrived(it.language) }
        prefs.sp.registerOnSharedPreferenceChangeListener(this)
        Engine.start(this)
        Library.load(this)
        // The personal dictionary is read again after it changes.
        try {
            // With notifyForDescendants true, a change to any single word also marks the
            // dictionary to be read again.
            contentResolver.registerContentObserver(
                UserDictionary.Words.CONTENT_URI, true, dictionaryObserver)
        } catch (e: Exception) {
            Log.i(TAG, "no personal dictionary observer: $e")
        }
        // A keyboard coming or going changes which layout should be loaded.
        try {
            (getSystemService(Context.INPUT_SERVICE) as? InputManager)
                ?.registerInputDeviceListener(deviceListener, handler)
        } catch (e: Exception) {
            Log.i(TAG, "no input device listener: $e")
        }
        // Language downloads are packages: watch them being added, replaced or removed.
        try {
            registerReceiver(packageReceiver, IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addAction(Intent.ACTION_PACKAGE_REPLACED)
                addAction(Intent.ACTION_PACKAGE_REMOVED)
                addDataScheme("package")
            }, Context.RECEIVER_NOT_EXPORTED)
        } catch (e: Exception) {
            Log.i(TAG, "no package receiver: $e")
        }
    }

    /** A language download arrived that was not here before: tell the user it is now in use. */
    private fun languageArrived(language: String) {
        Log.i(TAG, "the $language download is new: typing in it")
        try {
            Toast.makeText(this, getString(R.string.language_switched, Languages.name(language)),
                Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            Log.i(TAG, "no toast: $e")
        }
    }

    /**
     * An existing language's download changed: reload when the engine is running that language,
     * or a language other than the one now in effect.
     */
    private fun languageDownloadChanged(language: String) {
        if (Engine.language == null) return
        // Returns when the engine already runs the language in effect and the changed download is
        // a different language. It reloads when the changed download is the running one, or when
        // the running language is no longer the one in effect.
        if (Engine.language == Languages.effective(this) && Engine.language != language) return
        Log.i(TAG, "the $language download changed; loading the words again")
        reloadForKeyboard()
    }

    private val packageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val language = Languages.languageOf(intent.data?.schemeSpecificPart) ?: return
            // A replacement sends a removal with EXTRA_REPLACING followed by an add. Only the
            // second half is acted on, so the language is not dropped in between.
            val removedThenAdded = intent.action == Intent.ACTION_PACKAGE_REMOVED &&
                intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
            if (removedThenAdded) return
            Languages.forget()
            // Posted, so the check runs after onReceive has returned.
            handler.post {
                // A new download is announced; otherwise a changed one may need a reload.
                val notice = Languages.noticeDownloads(this@TwynService)
                if (notice != null) languageArrived(notice.language)
                // Any notice that is not a change skips the reload check. A new download with
                // changed false is announced and reloaded as well.
                if (notice?.changed != true) languageDownloadChanged(language)
            }
        }
    }

    private val dictionaryObserver = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) { personalDictionaryDirty = true }
    }
    /** Whether the personal dictionary must be read again at the next field. */
    private var personalDictionaryDirty = true

    /** A keyboard was attached, detached, or changed: find out what it is, later. */
    private val deviceListener = object : InputManager.InputDeviceListener {
        override fun onInputDeviceAdded(deviceId: Int) = devicesChanged()
        override fun onInputDeviceRemoved(deviceId: Int) = devicesChanged()
        override fun onInputDeviceChanged(deviceId: Int) = devicesChanged()
    }
    private val redetectRunnable = Runnable { redetectKeyboard() }

    private fun devicesChanged() {
        // One check, a moment after the events stop.
        handler.removeCallbacks(redetectRunnable)
        handler.postDelayed(redetectRunnable, REDETECT_DELAY_MS)
    }

    private fun redetectKeyboard() {
        // If detection fails, the running engine is kept as it is.
        val now = try { Keyboards.detect(this, prefs) } catch (e: Exception) { return }
        // Before the engine has a keyboard there is nothing to compare against.
        val running = Engine.keyboard ?: return
        if (!Keyboards.same(now, running)) {
            Log.i(TAG, "keyboard changed: ${running.layout} (${running.deviceName}) to " +
                "${now.layout} (${now.deviceName})")
            reloadForKeyboard()
        }
    }

    /** Restart the engine against the keyboard and language in effect now. */
    private fun reloadForKeyboard() {
        // The router is reset first so that no key held down under the old layout is routed again
        // afterwards.
        router.reset()
        // The field is closed by the engine that is being replaced, then its composers are dropped.
        edit {
            composer?.endField()
        }
        // With both composers null, the next onStartInput builds new ones against the restarted
        // predictor.
        keysComposer = null
        touchComposer = null
        // Every reload starts on the physical keys. enterTouch or the touch pref brings the
        // on-screen keyboard back at the next field.
        touch = false
        showKeys()
        closePanels()
        Engine.restart(this)
    }

    /** A letter held on the physical keys, timed here. */
    private var holdEvent: KeyEvent? = null
    private var holdSent = false
    private val router = KeyRouter(object : KeyRouter.Host {
        override val composer: Composer? get() = keysComposer
        override val panelOpen: Boolean get() = panelTab != null
        override fun edit(block: () -> Unit) = this@TwynService.edit(block)
        override fun openSettings() = this@TwynService.openSettings()
        override fun closeExpanded() = this@TwynService.closeExpanded()
        override fun togglePanel() = this@TwynService.togglePanel()
        override fun closePanels() = this@TwynService.closePanels()
        override fun panelPickKey(key: Int) { panel?.pickKey(key) }
        override fun panelNextPage() { panel?.nextPage() }
        override fun nextMode() = this@TwynService.nextMode()
        override fun sendKey(keyCode: Int) = sendDownUpKeyEvents(keyCode)
    })

    private val holdClock = Runnable {
        val held = holdEvent ?: return@Runnable
        // Does nothing once the key is released (holdEvent is cleared), once the hold was already
        // sent, or once touch mode or no editor applies.
        if (holdSent || !hasEditor || touch) return@Runnable
        holdSent = true
        // The hold time passed: route it as the key's first repeat.
        router.down(held.keyCode, 1, SystemClock.uptimeMillis(), held.metaState, held.scanCode)
    }

    override fun onCreateInputView(): View {
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        panel = PanelView(this, object : PanelView.Listener {
            override fun onPick(text: String, kind: PanelView.Kind) = onPanelPick(text, kind)
            override fun onTab(tab: PanelView.Tab?) = if (tab == null) closePanels() else showTab(tab)
            override fun onLibrarySlot(slot: Int) = editLibrarySlot(slot)
        }).apply { visibility = View.GONE }
        strip = StripView(this, object : StripView.Listener {
            override fun onItemTapped(index: Int) =
                edit { composer?.tapItem(index) }
            override fun onExpand() = showExpanded()
            override fun onModeChipTapped() = showModes()
            override fun onModeChipHeld() = openSettings()
            // A save is scheduled only when a word was actually added.
            override fun onAddWord() = edit { if (composer?.addCurrentWord() != null) scheduleSave() }
            override fun onForget(index: Int) {
                edit {
                    // An index no longer in the strip is ignored.
                    val word = stripState.items.getOrNull(index) ?: return@edit
                    composer?.forgetWord(word)
                    scheduleSave()
                }
            }
            override fun onEmojiTapped() = togglePanel()
            override fun onMicTapped() = onMic()
        })
        keyboardView = KeyboardView(this, object : KeyboardView.Listener {
            // Only the touch composer takes these, and only while touch is on.
            override fun onLetter(index: Int, near: Int, character: Char?) {
                touchEdit { it.letter(index, SystemClock.uptimeMillis(), near = near, character = character) }
            }
            override fun onLetterHeld(index: Int) {
                touchEdit { comp ->
                    // Accents are tried first when the pref is on. If none are offered, the symbol
                    // is typed instead.
                    if (!prefs.holdAccents
                        || !comp.letterAccents(index, SystemClock.uptimeMillis(), false)) {
                        // Accents off or none to offer: hold types the letter's symbol.
                        comp.symbolOf(index, true)
                    }
                }
            }
            override fun onDigit(text: String) {
                touchEdit { it.insert(text, Composer.Insert.SYMBOL) }
            }
            override fun onKey(kind: OnScreenLayout.Kind) = onTouchKey(kind)
            override fun onSymHeld() = togglePanel()
            override fun onKeyHeld(kind: OnScreenLayout.Kind) = onTouchKeyHeld(kind)
            override fun onBackspace() {
                touchEdit { it.backspace() }
            }
            override fun onSwipe(xs: FloatArray, ys: FloatArray, n: Int) = onTouchSwipe(xs, ys, n)
            override fun onResized(height: Int, width: Int, side: Int) {
                prefs.sp.edit()
                    .putInt("touch_height", height)
                    .putInt("touch_width", width)
                    .putInt("touch_side", side).apply()
            }
        }).apply { visibility = View.GONE }
        layout.addView(panel, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(strip, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(keyboardView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        keyboardView!!.accent = Theme.accent(this)
        // Keep the keys above the navigation and caption bars.
        layout.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, 0, 0,
                insets.getInsets(WindowInsets.Type.navigationBars() or WindowInsets.Type.captionBar()).bottom)
            insets
        }
        root = layout
        paintUnderKeys()
        strip!!.accent = Theme.accent(this)
        panel!!.accent = strip!!.accent
        panel!!.layout = Engine.layout
        strip!!.panelTab = panelTab
        strip!!.micShown = Voice.available(this)
        strip!!.render(stripState)
        applyLook()
        showKeys()
        return layout
    }

    /** Colours the area under the keys and the navigation bar's glyphs to match the theme. */
    private fun paintUnderKeys() {
        root?.setBackgroundColor(Theme.colors(this).background)
        // Dark navigation glyphs on a light theme.
        val night = Theme.isNight(this)
        try {
            // Only the light navigation flag is changed. A night theme clears it, and a day theme
            // sets it.
            window?.window?.insetsController?.setSystemBarsAppearance(
                if (night) 0 else WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        } catch (e: Exception) {
        }
    }

    /** The prefs that are about how the keys feel and how big the on-screen keyboard is. */
    private fun applyLook() {
        val haptics = prefs.haptics
        strip?.haptics = haptics
        keyboardView?.let { keys ->
            keys.haptics = haptics
            keys.holdMs = prefs.holdMs
            keys.heightPercent = prefs.touchHeight
            keys.widthPercent = prefs.touchWidth
            keys.sidePercent = prefs.touchSide
        }
    }

    /**
     * With no editor, the keyboard view is never shown.
     */
    override fun onEvaluateInputViewShown(): Boolean = hasEditor
    override fun onShowInputRequested(flags: Int, configChange: Boolean): Boolean = hasEditor

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // TYPE_NULL means the target is not a text editor.
        hasEditor = attribute != null && attribute.inputType != EditorInfo.TYPE_NULL
        if (!hasEditor) {
            router.reset()
            closePanels()
            if (isInputViewShown) requestHideSelf(0)
            return
        }
        // The language in effect may have changed since the engine loaded.
        if (Engine.language != null && Engine.language != Languages.effective(this)) reloadForKeyboard()
        val engine = Engine.await()
        if (engine == null) {
            Log.e(TAG, "engine unavailable")
            return
        }
        // The personal dictionary changed since it was last read.
        if (personalDictionaryDirty) {
            personalDictionaryDirty = false
            Engine.loadPersonalDictionary(this, handler)
        }
        // A composer is reused only while it runs on the exact predictor the engine has now. After
        // a restart, a new one is built.
        val c = keysComposer?.takeIf { it.predictor === engine } ?: newComposer(engine, forTouch = false).also { keysComposer = it }
        val touchComp = touchComposerFor()
        panel?.layout = c.layout
        panel?.letters = engine.chars.extraLetters
        panel?.marks = engine.words.marks
        applyPrefs(c)
        touchComp?.let(::applyPrefs)
        selStart = attribute?.initialSelStart ?: -1
        selEnd = attribute?.initialSelEnd ?: -1
        // A collapsed initial selection tells where the cursor is.
        connection.reset(if (selStart >= 0 && selStart == selEnd) selStart else -1)
        // The sink is reset after the connection so that it starts from the new cursor.
        sink.reset()
        fieldKind = fieldKindOf(attribute)
        fieldCaps = fieldCapsOf(attribute)
        // Touch mode needs a touch composer, plus either the saved touch pref or no physical
        // keyboard.
        touch = touchComp != null && (prefs.touchOn || noKeys())
        edit {
            if (touch) {
                touchComp!!.startField(fieldKind, fieldCaps)
            } else {
                c.startField(fieldKind, fieldCaps)
                // A return to the same field restores the mode last chosen there.
                val mode = lastFieldMode
                // Restored only on the physical keys, and only when the field matches by package,
                // field id and input type.
                if (mode != null && fieldKeyOf(attribute) == lastFieldKey) c.setMode(mode)
            }
        }
        showKeys()
    }

    /** A composer writing to the shared sink; only the one on screen updates the strip. */
    private fun newComposer(predictor: Predictor, forTouch: Boolean): Composer =
        Composer(predictor, sink, ComposerSettings()) { state ->
            if (touch == forTouch) onStrip(state)
        }.apply {
            onMilestone = { Tutorial.done(this@TwynService, it) }
        }

    /** The touch composer for the on-screen layout, built along with its layouts when needed. */
    private fun touchComposerFor(): Composer? {
        if (!touchOffered()) return null
        return Engine.predictorFor(Engine.touchLayout(this)).let { engine ->
            if (engine == null) null else touchComposer?.takeIf { it.predictor === engine }
                ?: newComposer(engine, forTouch = true).also { fresh ->
                    touchComposer = fresh
                    swipe = SwipeDecoder(engine)
                    lettersLayout = OnScreenLayout.forRows(engine.layout, Keyboards.letterRows(Engine.language))
                    padLayout = OnScreenLayout.numberPad(engine.layout)
                    applyPrefs(fresh)
                }
        }
    }

    // No physical keys: none detected, or no device that is not forced.
    private fun noKeys(): Boolean = Engine.keyboard?.let { it.none || (it.device == null && !it.forced) } == true

    /**
     * The "none" choice turns off the on-screen keyboard completely.
     */
    private fun touchOffered(): Boolean = prefs.onScreen != "none"

    private fun fieldKeyOf(info: EditorInfo?): String? =
        info?.let { "${it.packageName}/${it.fieldId}/${it.inputType}" }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        if (!hasEditor) return
        strip?.micShown = Voice.available(this)
        showKeys()
        // Back in another app soon after editing a library slot: show the library again.
        if (reopenLibraryUntil > 0L && info?.packageName != packageName) {
            // The window is cleared at the first start in another app, whether or not it has
            // expired.
            val wasBack = System.currentTimeMillis() < reopenLibraryUntil
            reopenLibraryUntil = 0L
            if (wasBack) showTab(PanelView.Tab.LIBRARY)
        }
        // Voice input asked to start once the keyboard is back.
        if (Voice.startWhenBack) {
            Voice.startWhenBack = false
            handler.post { onMic() }
        }
    }

    override fun onFinishInput() {
        // Remember the mode chosen in the field being left.
        keysComposer?.let {
            // The mode is remembered only for fields typed on the physical keys. A mode the user
            // never chose stores null, so nothing is restored.
            if (hasEditor && !touch) {
                lastFieldKey = fieldKeyOf(currentInputEditorInfo)
                lastFieldMode = if (it.modeChosen) it.typingMode else null
            }
        }
        // Cleared first, so a hold clock that is still pending sees no editor and does nothing.
        hasEditor = false
        stopListening()
        stopHoldClock()
        router.reset()
        keyboardView?.stopResize()
        edit {
            composer?.endField()
        }
        closePanels()
        // A field closing schedules a save. onDestroy saves at once instead.
        scheduleSave()
        super.onFinishInput()
    }

    override fun onDestroy() {
        stopListening()
        handler.removeCallbacks(saveRunnable)
        handler.removeCallbacks(redetectRunnable)
        try {
            (getSystemService(Context.INPUT_SERVICE) as? InputManager)
                ?.unregisterInputDeviceListener(deviceListener)
        } catch (e: Exception) {
        }
        try {
            unregisterReceiver(packageReceiver)
        } catch (e: Exception) {
        }
        // Saved directly, because the delayed save was cancelled above.
        Engine.saveUser()
        prefs.sp.unregisterOnSharedPreferenceChangeListener(this)
        try {
            contentResolver.unregisterContentObserver(dictionaryObserver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    /** The mic key: stops listening, or starts voice input the way this device allows. */
    private fun onMic() {
        // While listening, the mic key stops dictation instead of starting it.
        if (Voice.listening) {
            Voice.stop()
            return
        }
        val option = Voice.option(this)
        when (option.way) {
            Voice.Way.RECOGNIZER -> {
                closePanels()
                val placed = Voice.start(this, object : Voice.Listener {
                    override fun onHeard(partial: String) {
                        strip?.listening = partial
                    }
                    override fun onDone(text: String?) {
                        strip?.listening = null
                        if (!text.isNullOrBlank()) edit { composer?.dictated(text) }
                    }
                    override fun onFailed(messageRes: Int) {
                        strip?.listening = null
                        Toast.makeText(this@TwynService, messageRes, Toast.LENGTH_SHORT).show()
                    }
                })
                // An empty listening text marks dictation as started before any words are heard.
                if (placed) strip?.listening = "" else Toast
                    .makeText(this, R.string.voice_failed, Toast.LENGTH_SHORT).show()
            }
            Voice.Way.MIC_NEEDED -> {
                startActivity(Intent(this, VoicePermissionActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
            }
            Voice.Way.KEYBOARD -> option.imeId?.let {
                try {
                    switchInputMethod(it)
                } catch (e: Exception) {
                    Toast.makeText(this, R.string.voice_failed, Toast.LENGTH_SHORT).show()
                }
            }
            Voice.Way.KEYBOARD_OFF -> {
                // The voice keyboard is turned off: say so and open the input method settings.
                Toast.makeText(this, getString(R.string.voice_turn_on, option.name ?: ""),
                    Toast.LENGTH_LONG).show()
                try {
                    startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) { /* no settings app to land in */ }
            }
            Voice.Way.NONE -> Toast.makeText(this, R.string.voice_none, Toast.LENGTH_LONG).show()
        }
    }

    private fun stopListening() {
        if (Voice.listening) Voice.cancel()
        strip?.listening = null
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        selStart = newSelStart
        selEnd = newSelEnd
        val c = composer ?: return
        if (!hasEditor) return
        // Not a move of the user's: our own edit echoed back, a position not yet known, the cursor
        // still inside the word being composed, or a composition region while nothing is composed.
        val echoed = newSelStart == newSelEnd
            && (connection.expected(newSelStart)
                || connection.cursor < 0
                || (c.composing && candidatesStart in 0..newSelEnd && newSelEnd <= candidatesEnd
                    && !c.cursorInsideWord)
                || (!c.composing && candidatesStart >= 0))
        if (!echoed) {
            // The field's report wins over what the sink expected.
            connection.reset(if (newSelStart == newSelEnd) newSelStart else -1)
            sink.reset()
            // A range selected while nothing is composing leaves the composer alone.
            if (newSelStart == newSelEnd || c.composing) edit { c.cursorMoved() }
        } else if (connection.cursor < 0 && newSelStart == newSelEnd) {
            // The first position the field reports.
            connection.reset(newSelStart)
            return
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            // Written by enterTouch and leaveTouch, which have already switched.
            "touch_on" -> return
            "language" -> {
                if (Engine.language != Languages.effective(this)) reloadForKeyboard()
                return
            }
            "keyboard", "every_keyboard" -> {
                reloadForKeyboard()
                return
            }
            "on_screen" -> {
                // With no keyboard at all, the engine is restarted rather than having its touch
                // composer rebuilt.
                if (Engine.keyboard?.none == true) {
                    reloadForKeyboard()
                    return
                } else if (!touchOffered()) {
                    // The mode is left before the composer is dropped, so an open field goes back
                    // to the physical keys.
                    leaveTouch(null)
                    touchComposer = null
                } else {
                    // Rebuild the touch composer for the new layout, moving the open field over.
                    val was = touch
                    // The old touch composer closes the field before the new one opens it, so the
                    // field passes from one to the other.
                    if (was) edit { touchComposer?.endField() }
                    touchComposer = null
                    touchComposerFor()?.let { fresh ->
                        if (was && hasEditor) edit { fresh.startField(fieldKind, fieldCaps) }
                    }
                }
                showKeys()
            }
        }
        // Every other key, and these cases after their own handling, reapply the settings to both
        // composers.
        keysComposer?.let(::applyPrefs)
        touchComposer?.let(::applyPrefs)
        strip?.let {
            it.accent = Theme.accent(this)
            it.render(stripState)
        }
        panel?.accent = Theme.accent(this)
        keyboardView?.accent = Theme.accent(this)
        applyLook()
        if (key == "contacts") refreshContacts()
    }

    /** The colours follow the system theme without a restart. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paintUnderKeys()
        strip?.accent = Theme.accent(this)
        panel?.accent = Theme.accent(this)
        keyboardView?.let { it.accent = Theme.accent(this); it.refreshColors() }
    }

    private fun applyPrefs(c: Composer) {
        c.settings.autoCapitalize = prefs.autoCapitalize
        // More next-word suggestions on a keypad.
        c.settings.nextWordCount = if (c.layout.isKeypad) KEYPAD_NEXT_WORDS else 3
        c.settings.spaceAcceptsNext = prefs.spaceAcceptsNext
        c.settings.doubleSpacePeriod = prefs.doubleSpacePeriod
        c.settings.letterLockMs = prefs.letterLockMs
        c.settings.marks = prefs.marks
        router.onPress = prefs.responsive
        router.holdAccents = prefs.holdAccents
        c.settings.emojiSuggestions = prefs.emojiSuggestions
        c.settings.learnWords = prefs.learnWords
        c.predictor.settings.blockOffensive = prefs.blockOffensive
        c.predictor.settings.useContacts = prefs.contacts
        c.predictor.settings.slipTolerance = prefs.slipTolerance
        c.predictor.settings.nextWordSuggestions = prefs.nextWords
        c.predictor.settings.learnWords = prefs.learnWords
        c.predictor.settings.learnPhrasing = prefs.learnPhrasing
        // Keys the user assigned to moving by words.
        router.jobs = buildMap {
            KeyRouter.MapKey.of(prefs.leftWordKey)?.let { put(it, KeyRouter.Job.LEFT_WORD) }
            KeyRouter.MapKey.of(prefs.rightWordKey)?.let { put(it, KeyRouter.Job.RIGHT_WORD) }
        }
        // Contacts are loaded once. Turning the pref off later goes through refreshContacts from
        // the change listener.
        if (prefs.contacts && !contactsLoaded) refreshContacts()
    }

    private var contactsLoaded = false
    private fun refreshContacts() {
        // Loading needs both the pref and the permission. Missing either one clears any contacts
        // already loaded.
        val granted = prefs.contacts && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
        if (granted) {
            contactsLoaded = true
            Engine.loadContacts(this, handler)
        } else {
            contactsLoaded = false
            Engine.clearContacts()
        }
    }

    private fun fieldKindOf(info: EditorInfo?): Composer.FieldKind {
        if (info == null) return Composer.FieldKind.TEXT
        val cls = info.inputType and InputType.TYPE_MASK_CLASS
        // Number, phone and date fields all use the number kind.
        if (cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE || cls == InputType.TYPE_CLASS_DATETIME) return Composer.FieldKind.NUMBER
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        // Passwords, addresses and filters are typed exactly as keyed.
        if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            || variation == InputType.TYPE_TEXT_VARIATION_URI
            || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
            || variation == InputType.TYPE_TEXT_VARIATION_FILTER) return Composer.FieldKind.EXACT_ONLY
        // The field asked for no suggestions.
        if (info.inputType and InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0) return Composer.FieldKind.EXACT_ONLY
        return Composer.FieldKind.TEXT
    }

    private fun fieldCapsOf(info: EditorInfo?): FieldCaps {
        // Missing info gets sentence caps, and a non-text class gets none.
        val flags = info?.inputType ?: return FieldCaps.SENTENCES
        if (flags and InputType.TYPE_MASK_CLASS != InputType.TYPE_CLASS_TEXT) return FieldCaps.NONE
        // When several cap flags are set, characters win over words, and words win over sentences.
        return when {
            flags and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0 -> FieldCaps.CHARACTERS
            flags and InputType.TYPE_TEXT_FLAG_CAP_WORDS != 0 -> FieldCaps.WORDS
            flags and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES != 0 -> FieldCaps.SENTENCES
            else -> FieldCaps.NONE
        }
    }

    /** Whether the key comes from the keyboard the engine is typing for. */
    private fun isOurKey(event: KeyEvent): Boolean {
        val keyboard = Engine.keyboard ?: return false
        return Keyboards.accepts(keyboard, event, keyboard.forced)
    }

    /** Whether back should delete: a keypad with the option on, and something to delete. */
    private fun backDeletes(event: KeyEvent): Boolean {
        if (prefs.backDeletes && Engine.layout.isKeypad) {
            // A repeat keeps deleting only when the first press was taken as a delete. Otherwise a
            // held back key would start deleting partway through.
            if (event.repeatCount > 0) return backTaken
            val c = composer ?: return false
            if (c.composing) return true
            try {
                // If the text cannot be read, back keeps its usual meaning.
                if (sink.textBeforeCursor(1).isNotEmpty()) return true
            } catch (e: Exception) {
            }
        }
        return false
    }

    // This device reports one name for both its keypad and compact styles: the keys it sends
    // tell which one it is.
    private fun tileByItsKeys(event: KeyEvent): Boolean {
        val running = Engine.keyboard ?: return false
        val device = event.device ?: return false
        // Only this one device name applies. A forced or absent keyboard keeps its layout.
        if (device.name != Keyboards.GENERIC_TILE_NAME || running.forced || running.none) return false
        val style = when (event.keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_POUND -> KeyMap.Style.KEYPAD
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> KeyMap.Style.COMPACT
            else -> return false
        }
        // Nothing changes when the keys confirm the style already loaded.
        if (running.layout.style == style) return false
        Keyboards.genericTileStyle = style
        Log.i(TAG, "tile told by its keys: $style")
        reloadForKeyboard()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back deletes only with an editor open. Otherwise it falls through to the system.
        if (hasEditor && keyCode == KeyEvent.KEYCODE_BACK && backDeletes(event)) {
            if (event.repeatCount == 0) {
                backTaken = true
                closeExpanded()
            }
            if (touch) touchEdit { it.backspace() } else edit { keysComposer?.backspace() }
            return true
        }
        if (hasEditor && keyCode != KeyEvent.KEYCODE_BACK && isOurKey(event)) {
            // The key that reveals the style is consumed by the reload and is not typed.
            if (tileByItsKeys(event)) return true
            // Typing on the keys stops dictation.
            if (Voice.listening && event.repeatCount == 0) stopListening()
            if (!isInputViewShown && event.repeatCount == 0) requestShowSelf(InputMethodManager.SHOW_IMPLICIT)
            // A letter on the physical keys leaves touch mode.
            if (touch && KeyRouter.letterKeyOf(Engine.layout, keyCode) >= 0 && event.repeatCount == 0) {
                leaveTouch(null)
            }
            // Keys the touch handlers do not use go to the default handling.
            if (touch) return touchKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
            // Keys with a hold action are timed here; the repeats wait for the hold clock.
            if (heldByTime(keyCode, event.scanCode)) {
                if (event.repeatCount == 0) {
                    handler.removeCallbacks(holdClock)
                    holdEvent = event
                    holdSent = false
                    handler.postDelayed(holdClock, prefs.holdMs.toLong())
                } else if (holdEvent?.keyCode == keyCode) {
                    // The hold time has not passed yet, so this repeat is consumed with no effect.
                    if (!holdSent) return true
                    return router.down(keyCode, event.repeatCount + 1, event.eventTime, event.metaState, event.scanCode) || super.onKeyDown(keyCode, event)
                }
            }
            if (router.down(keyCode, event.repeatCount, event.eventTime, event.metaState, event.scanCode)) return true
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    /** Whether a held key of the current layout is timed by the hold clock. */
    private fun heldByTime(keyCode: Int, scanCode: Int): Boolean {
        val layout = keysComposer?.layout ?: return false
        if (KeyRouter.letterKeyOf(layout, keyCode) >= 0) return true
        return when (layout.style) {
            KeyMap.Style.FULL ->
                keyCode == KeyEvent.KEYCODE_SPACE
                    || KeyRouter.isFullSymKey(KeyRouter.fullKeyCode(keyCode, scanCode))
            KeyMap.Style.COMPACT ->
                keyCode == KeyEvent.KEYCODE_SPACE || KeyRouter.isSymKey(keyCode)
                    || KeyRouter.isCycleKey(keyCode)
            KeyMap.Style.KEYPAD ->
                KeyRouter.isKeypadSpace(keyCode) || KeyRouter.isKeypadSymKey(keyCode)
                    || KeyRouter.isStarKey(keyCode) || keyCode == KeyEvent.KEYCODE_POUND
        }
    }

    private fun stopHoldClock() {
        handler.removeCallbacks(holdClock)
        holdEvent = null
        holdSent = false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Releasing the key before the hold time cancels the clock, so a short press never becomes
        // a hold.
        if (holdEvent?.keyCode == keyCode) stopHoldClock()
        // The release of a back press that deleted is swallowed too, so it cannot also close the
        // keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && backTaken) {
            backTaken = false
            return true
        }
        if (hasEditor && keyCode != KeyEvent.KEYCODE_BACK && isOurKey(event)) {
            if (touch) return touchKeyUp(keyCode, event) || super.onKeyUp(keyCode, event)
            if (router.up(keyCode, event.eventTime, event.metaState, event.scanCode)) return true
            return super.onKeyUp(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    /** The physical key that switches modes in the current layout's style. */
    private fun isModeKey(keyCode: Int, scanCode: Int): Boolean = when (Engine.layout.style) {
        KeyMap.Style.FULL -> KeyRouter.fullKeyCode(keyCode, scanCode) == KeyEvent.KEYCODE_ALT_LEFT
        KeyMap.Style.COMPACT -> KeyRouter.isCycleKey(keyCode)
        KeyMap.Style.KEYPAD -> KeyRouter.isPoundKey(keyCode)
    }

    /** Every space key the style has. */
    private fun isSpaceKey(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_SPACE || (Engine.layout.isKeypad && KeyRouter.isKeypadSpace(keyCode))

    private fun touchKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isModeKey(keyCode, event.scanCode)) {
            // The mode switches only on a release whose press came in touch mode. A mode key
            // pressed before touch started cannot cycle the mode when it is released.
            if (event.repeatCount == 0) touchModeKeyDown = true
            return true
        }
        if (KeyRouter.isBackspaceKey(keyCode)) {
            touchEdit { it.backspace() }
            return true
        }
        // The press is consumed so that the release handler alone types the space.
        if (isSpaceKey(keyCode)) return true // space fires on the release, like the mode key.
        if (KeyRouter.isEnterKey(keyCode)) {
            if (event.repeatCount == 0) touchEdit { it.enter() }
            return true
        }
        return false
    }

    private fun touchKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (isModeKey(keyCode, event.scanCode)) {
            if (touchModeKeyDown) { touchModeKeyDown = false; nextMode() }
            return true
        }
        if (isSpaceKey(keyCode)) {
            touchEdit { it.space(event.eventTime) }
            return true
        }
        // Backspace and enter act on the press, and their releases are swallowed.
        return KeyRouter.isBackspaceKey(keyCode) || KeyRouter.isEnterKey(keyCode)
    }

    /** Runs [block] on the touch composer in one batch, while touch is on. */
    private inline fun touchEdit(block: (Composer) -> Unit) {
        val c = touchComposer ?: return
        if (!touch) return
        closeExpanded()
        edit { block(c) }
    }

    private fun onTouchKey(kind: OnScreenLayout.Kind) {
        val now = SystemClock.uptimeMillis()
        when (kind) {
            // The arrows move the cursor rather than type.
            OnScreenLayout.Kind.LEFT, OnScreenLayout.Kind.RIGHT -> {
                if (!touch) return
                closeExpanded()
                sendDownUpKeyEvents(if (kind == OnScreenLayout.Kind.LEFT) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT)
                return
            }
            else -> {}
        }
        touchEdit { c ->
            when (kind) {
                OnScreenLayout.Kind.SHIFT -> c.shiftTap(now)
                // Shift then sym opens the panel.
                OnScreenLayout.Kind.SYM ->
                    if (c.shiftPending) { c.consumeShift(); togglePanel() } else c.symTap(now)
                OnScreenLayout.Kind.COMMA -> c.insert(",", Composer.Insert.SYMBOL)
                OnScreenLayout.Kind.PERIOD -> c.insert(".", Composer.Insert.SYMBOL)
                OnScreenLayout.Kind.SPACE -> c.space(now)
                OnScreenLayout.Kind.ENTER -> c.enter()
                OnScreenLayout.Kind.NUMBERS -> c.numberLock = true
                OnScreenLayout.Kind.LETTERS -> c.numberLock = false
                OnScreenLayout.Kind.STAR -> c.cycle()
                OnScreenLayout.Kind.POUND -> c.shiftTap(now)
                else -> {}
            }
        }
    }

    private fun onTouchKeyHeld(kind: OnScreenLayout.Kind) {
        when (kind) {
            OnScreenLayout.Kind.SYM -> {
                touchEdit { it.symHold() }
            }
            // Holding space types a zero.
            OnScreenLayout.Kind.SPACE -> {
                touchEdit { it.insert("0", Composer.Insert.SYMBOL) }
            }
            OnScreenLayout.Kind.STAR -> {
                closeExpanded()
                togglePanel()
            }
            OnScreenLayout.Kind.POUND -> {
                touchEdit { it.nextMode(keptModes()) }
            }
            else -> {}
        }
    }

    // The swipe decoder and the two on-screen pages, built with the touch composer.
    private var swipe: SwipeDecoder? = null
    private var lettersLayout: OnScreenLayout? = null
    private var padLayout: OnScreenLayout? = null

    /**
     * A swipe over the letters: decoded into words, or, when nothing is decoded, the letter
     * under its first point is typed.
     */
    private fun onTouchSwipe(xs: FloatArray, ys: FloatArray, n: Int) {
        val c = touchComposer ?: return
        val matcher = swipe ?: return
        val letters = keyboardView?.layout ?: return
        if (!touch || !letters.hasLetters || n == 0) return
        // Exact mode skips decoding, so a swipe there types the letter where it started.
        val guesses = if (!c.exactMode) matcher.decode(xs, ys, n, letters, c.contextForNextWord()) else emptyList()
        if (guesses.isEmpty()) {
            val key = letters.keyAt(xs[0], ys[0])
            if (key.kind == OnScreenLayout.Kind.LETTER) {
                touchEdit { it.letter(key.index, SystemClock.uptimeMillis()) }
            }
            return
        }
        touchEdit { it.gesture(guesses) }
    }

    /** Steps to the next typing mode; [ModeCycle.TOUCH] stands for the on-screen keyboard. */
    private fun nextMode() {
        if (touch && noKeys()) {
            touchEdit { it.nextMode(keptModes()) }
        } else {
            // The on-screen keyboard counts as ModeCycle.TOUCH, after the typing modes' ordinals.
            val current = if (touch) ModeCycle.TOUCH else (keysComposer ?: return).typingMode.ordinal
            val next = ModeCycle.next(current, prefs.cycleModes, touchOffered())
            if (next != current) {
                if (next == ModeCycle.TOUCH) {
                    enterTouch()
                } else if (touch) {
                    leaveTouch(Composer.TypingMode.entries[next])
                } else {
                    edit { keysComposer?.setMode(Composer.TypingMode.entries[next]) }
                }
                Tutorial.done(this, Milestone.MODE_SWITCHED)
            }
        }
    }

    /** The enabled modes the cycle may pass through, or the full set (never an empty stop). */
    private fun keptModes(): Set<Composer.TypingMode> {
        // An empty result would leave the cycle nowhere to stop, so every mode is kept instead.
        val kept = Composer.TypingMode.entries.filterTo(mutableSetOf()) { it.ordinal in prefs.cycleModes }
        return kept.ifEmpty { Composer.TypingMode.entries.toSet() }
    }

    /** Switches to the on-screen keyboard, when one is offered. */
    private fun enterTouch() {
        if (touch) return
        val c = touchComposerFor() ?: return
        // The keys' field is closed while touch is still off, so its final strip update is still
        // shown.
        edit { keysComposer?.endField() }
        touch = true
        // This write is ignored by the preference listener, which returns for touch_on.
        prefs.touchOn = true
        if (hasEditor) edit { c.startField(fieldKind, fieldCaps) }
        showKeys()
        Tutorial.done(this, Milestone.MODE_SWITCHED)
    }

    /** Switches back to the physical keys, optionally into [next] mode. */
    private fun leaveTouch(next: Composer.TypingMode?) {
        if (!touch) return
        // Without a keys composer, touch mode stays on.
        val c = keysComposer ?: return
        edit { touchComposer?.endField() }
        touch = false
        prefs.touchOn = false
        if (hasEditor) edit {
            c.startField(fieldKind, fieldCaps)
            // A mode is set only when it differs from the current one.
            if (next != null && next != c.typingMode) c.setMode(next)
        }
        showKeys()
    }

    /** Shows the on-screen keyboard while touch is on in an editor, and redraws the strip. */
    private fun showKeys() {
        // The on-screen keys show only in touch mode with an editor open. Any resize in progress
        // stops when they hide.
        val touchShown = touch && hasEditor
        keyboardView?.let { keys ->
            if (!touchShown) keys.stopResize()
            keys.visibility = if (touchShown) View.VISIBLE else View.GONE
        }
        composer?.let { onStrip(it.state()) }
    }

    /** Brings the on-screen keys in line with the touch composer: page, shift and sym. */
    private fun updateKeys() {
        val keys = keyboardView ?: return
        val c = touchComposer ?: return
        keys.layout = if (c.numberLock) padLayout else lettersLayout
        // The view takes shift as 0 for off, 1 for the next letter and 2 for locked.
        keys.shiftState = when (c.shift) {
            Composer.Shift.OFF -> 0
            Composer.Shift.NEXT -> 1
            Composer.Shift.LOCK -> 2
        }
        keys.capitalNext = c.capitalNext
        keys.symPending = c.sym == Composer.Sym.NEXT
    }

    private fun onStrip(update: StripState) {
        var state = update
        // In touch mode beside physical keys the chip names the touch mode, unless it shows a symbol or number layer.
        if (touch && !noKeys() && state.modeChip != "SYM" && state.modeChip != "123") {
            state = StripState(state.kind, state.items, state.highlighted, getString(R.string.mode_touch),
                state.canAddWord, state.exactMode)
        }
        stripState = state
        strip?.row = composer?.layout?.isKeypad == true
        strip?.render(state)
        if (touch) updateKeys()
        // An expanded word list follows the strip while it is open.
        if (panel?.visibility == View.VISIBLE && panelTab == null && !modesOpen) {
            // The list stays open only while there are more than 3 words, the same rule
            // showExpanded uses.
            if (state.kind == StripState.Kind.WORDS && state.items.size > 3) {
                panel?.showWords(state.items, state.highlighted)
            } else closeExpanded()
        }
        // Each strip update pushes the save back, so saving happens 4 s after the strip last
        // changed.
        handler.removeCallbacks(saveRunnable)
        handler.postDelayed(saveRunnable, SAVE_DELAY_MS)
    }

    /** The mode chip: the modes, resizing in touch mode, and the next language. */
    private fun showModes() {
        val c = composer ?: return
        setPanelTab(null)
        modesOpen = true
        // Touch is offered as a mode only beside physical keys, and when the on-screen keyboard is allowed.
        val offerTouch = !noKeys() && touchOffered()
        // The touch mode is marked as current only when touch is offered as a mode.
        val current = if (touch && offerTouch) ModeCycle.TOUCH else c.typingMode.ordinal
        val labels = buildList {
            if (touch) add(getString(R.string.resize))
            Languages.next(this@TwynService, Engine.language ?: Languages.effective(this@TwynService))?.let {
                add(Languages.name(it))
            }
        }
        panel?.showModes(current, labels, offerTouch)
        panel?.visibility = View.VISIBLE
    }

    private fun showExpanded() {
        val state = stripState
        if (state.kind != StripState.Kind.WORDS || state.items.size <= 3) return
        setPanelTab(null)
        panel?.showWords(state.items, state.highlighted)
        panel?.visibility = View.VISIBLE
    }

    private fun closeExpanded() {
        // An open tab stays open.
        if (panelTab != null) return
        modesOpen = false
        panel?.visibility = View.GONE
    }

    private fun togglePanel() {
        if (panelTab != null) { closePanels(); return }
        showTab(lastTab)
    }

    private fun showTab(tab: PanelView.Tab) {
        val panel = panel ?: return
        modesOpen = false
        setPanelTab(tab)
        lastTab = tab
        Tutorial.done(this, Milestone.PANEL_OPENED)
        when (tab) {
            PanelView.Tab.EMOJI -> panel.showEmoji()
            PanelView.Tab.SYMBOLS -> panel.showSymbols()
            PanelView.Tab.LIBRARY -> panel.showLibrary(Library.items())
        }
        panel.visibility = View.VISIBLE
    }

    private fun setPanelTab(tab: PanelView.Tab?) {
        panelTab = tab
        strip?.panelTab = tab
    }

    private fun closePanels() {
        setPanelTab(null)
        modesOpen = false
        panel?.visibility = View.GONE
    }

    private fun onPanelPick(text: String, kind: PanelView.Kind) {
        when (kind) {
            PanelView.Kind.MODE -> {
                // The pick is checked in this order: resize first, then a language name, then the
                // touch mode, then a typing mode.
                val index = PanelView.modeNames(this).indexOf(text)
                closePanels()
                val language = Languages.ALL.firstOrNull { Languages.name(it) == text }
                if (text == getString(R.string.resize)) {
                    if (touch) keyboardView?.startResize()
                } else if (language != null) {
                    // Saved as a setting; the preference listener reloads.
                    prefs.sp.edit().putString("language", language).apply()
                } else if (index == PanelView.TOUCH) {
                    enterTouch()
                } else if (index >= 0) {
                    if (touch && noKeys()) edit { composer?.setMode(Composer.TypingMode.entries[index]) }
                    else if (touch) leaveTouch(Composer.TypingMode.entries[index])
                    else edit { keysComposer?.setMode(Composer.TypingMode.entries[index]) }
                }
                // Any mode pick, the touch mode included, counts toward the tutorial.
                if (index >= 0) Tutorial.done(this, Milestone.MODE_SWITCHED)
            }
            PanelView.Kind.WORD -> {
                // With duplicate words, the first one in the strip is taken.
                val index = stripState.items.indexOf(text)
                closeExpanded()
                if (index >= 0) edit { composer?.tapItem(index) }
            }
            PanelView.Kind.EMOJI -> { edit { composer?.insert(text, Composer.Insert.EMOJI) }; afterPanelPick() }
            PanelView.Kind.SYMBOL -> { edit { composer?.insert(text, Composer.Insert.SYMBOL) }; afterPanelPick() }
            PanelView.Kind.LIBRARY -> { edit { composer?.insert(text, Composer.Insert.TEXT) }; afterPanelPick() }
        }
    }

    // The panel stays open after a pick only when the user asked for that.
    private fun afterPanelPick() {
        if (!prefs.keepPanelOpen) closePanels()
    }

    /** Opens the library editor for a slot; a return soon after shows the library tab again. */
    private fun editLibrarySlot(slot: Int) {
        // A window of 3 minutes, which is 180,000 ms.
        reopenLibraryUntil = System.currentTimeMillis() + REOPEN_WINDOW_MS
        startActivity(
            Intent(this, LibraryActivity::class.java)
                .putExtra(LibraryActivity.EXTRA_SLOT, slot)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        )
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private val saveRunnable = Runnable { Engine.saveUser() }
    private fun scheduleSave() {
        handler.removeCallbacks(saveRunnable)
        handler.postDelayed(saveRunnable, SAVE_DELAY_MS)
    }

    /** Runs [block] inside one batch edit on both the input connection and the sink. */
    private inline fun edit(block: () -> Unit) {
        // Both batches always close, even when the block throws. They close in reverse order, the
        // sink's first.
        val ic = currentInputConnection
        ic?.beginBatchEdit()
        sink.beginBatch()
        try {
            // A block that calls edit again nests one batch inside the other.
            block()
        } finally {
            sink.endBatch()
            ic?.endBatchEdit()
        }
    }

    /**
     * Writes to the current input connection and tracks where the cursor should be after our own
     * edits, so selection reports that only echo them can be recognised.
     */
    private inner class ConnectionSink : TextSink {
        /**
         * Read on every use, because the connection changes with each field.
         */
        private val ic get() = currentInputConnection
        /** Where we believe the cursor is, once we have been told.  Negative until then. */
        var cursor = -1
            private set
        /** Where our own composing text starts. */
        private var start = -1

        /** Cursor positions our own edits produced, each with when it was set. */
        private val recent = ArrayDeque<LongArray>()

        fun reset(at: Int) {
            cursor = at
            start = -1
            recent.clear()
            if (at >= 0) recent.addLast(longArrayOf(at.toLong(), SystemClock.uptimeMillis()))
        }

        /** Asks the field for the cursor when it is not known yet. */
        private fun sync() {
            // Asks only while the position is unknown. The extracted offsets are relative to
            // startOffset, and only a collapsed selection gives a cursor.
            if (cursor >= 0) return
            val text = try { ic?.getExtractedText(ExtractedTextRequest(), 0) } catch (e: Exception) { null }
            if (text != null && text.selectionStart >= 0 && text.selectionStart == text.selectionEnd) reset(text.startOffset + text.selectionStart)
        }

        /**
         * Records nothing while the cursor is unknown, so every echo check stays false until a
         * position has been learned from the field.
         */
        private fun expect(at: Int) {
            if (cursor < 0) return
            // A delete running past the start of the text would give a negative position; it is
            // held at 0.
            val at = at.coerceAtLeast(0)
            cursor = at
            recent.addLast(longArrayOf(at.toLong(), SystemClock.uptimeMillis()))
            // Keeps at most the 24 latest positions, so a long burst of edits cannot grow the
            // queue without limit.
            while (recent.size > 24) recent.removeFirst()
        }

        /** Whether [at] is a recent position of our own; older entries up to it are dropped. */
        fun expected(at: Int): Boolean {
            if (cursor < 0) return false
            val now = SystemClock.uptimeMillis()
            while (recent.isNotEmpty() && now - recent.first()[1] > REPORT_WINDOW_MS) recent.removeFirst()
            val index = recent.indexOfFirst { it[0] == at.toLong() }
            if (index < 0) return false
            repeat(index) { recent.removeFirst() }
            return true
        }

        override fun textBeforeCursor(n: Int): CharSequence = ic?.getTextBeforeCursor(n, 0) ?: ""
        override fun textAfterCursor(n: Int): CharSequence = ic?.getTextAfterCursor(n, 0) ?: ""
        override fun setComposing(text: CharSequence) {
            sync()
            ic?.setComposingText(text, 1)
            // The composing text starts where the cursor was at the first setComposing and stays
            // there until it is finished or committed. For example, with the cursor at 10,
            // composing "he" expects 12, and then "hel" expects 13.
            if (start < 0) start = cursor
            expect(start + text.length)
        }
        override fun finishComposing() {
            ic?.finishComposingText()
            start = -1
        }
        override fun commit(text: CharSequence) {
            sync()
            ic?.commitText(text, 1)
            // A commit replaces any composing text, so the new cursor is counted from where that
            // text started. For example, with "hel" composing from 10, committing "hello " expects
            // 16.
            expect((if (start < 0) cursor else start) + text.length)
            start = -1
        }
        override fun deleteBefore(n: Int) {
            sync()
            ic?.deleteSurroundingText(n, 0)
            // A delete reaching back past the composing start moves that start back with it. For
            // example, with start 10 and cursor 12, deleting 4 moves the start to 8 and expects
            // the cursor at 8.
            if (start >= 0) start = minOf(start, cursor - n)
            expect(cursor - n)
        }
        override fun deleteAfter(n: Int) {
            // Text after the cursor is removed, so the tracked position does not change.
            ic?.deleteSurroundingText(0, n)
        }
        override fun markComposing(before: Int, after: Int): Boolean {
            val ic = ic ?: return false
            sync()
            if (cursor < 0) return false
            // The region spans before characters behind the cursor and after characters ahead of
            // it. The cursor itself does not move, so the same position is expected again.
            if (!ic.setComposingRegion(cursor - before, cursor + after)) return false
            start = cursor - before
            expect(cursor)
            return true
        }
        /**
         * When the connection is missing or gives back null, the answer comes from the last
         * selection the field reported.
         */
        override fun hasSelection(): Boolean =
            ic?.getSelectedText(0)?.isNotEmpty()
                ?: (selStart >= 0 && selEnd >= 0 && selStart != selEnd)

        override fun deleteSelection() {
            ic?.commitText("", 1)
            // Committing empty text replaces the selection, which leaves the cursor at its lower
            // end. With no known selection the cursor becomes unknown, and expect then records
            // nothing.
            cursor = if (selStart >= 0 && selEnd >= 0) minOf(selStart, selEnd) else -1
            expect(cursor)
            start = -1
        }
        override fun editorAction() {
            // After an editor action the field may move or replace its text, so the position is
            // learned again at the next edit.
            cursor = -1
            start = -1
            val info = currentInputEditorInfo
            val action = info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: EditorInfo.IME_ACTION_NONE
            val noEnter = info != null && (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0
            // IME_FLAG_NO_ENTER_ACTION asks for a newline rather than the action, so it is handled
            // like having no action.
            if (action == EditorInfo.IME_ACTION_NONE || action == EditorInfo.IME_ACTION_UNSPECIFIED || noEnter) {
                // No action to perform: a plain enter key.
                sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            } else {
                ic?.performEditorAction(action)
            }
        }
    }

    /**
     * Never fullscreen, so the field stays visible above the keys.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

}
