package com.bririren.twyn

import android.content.Context
import android.os.Handler
import android.provider.ContactsContract
import android.provider.UserDictionary
import android.util.Log
import com.bririren.twyn.engine.CharModel
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.LanguageModel
import com.bririren.twyn.engine.Lexicon
import com.bririren.twyn.engine.Predictor
import com.bririren.twyn.engine.UserModel
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

/** The models, loaded in the background. [await] blocks until the current load finishes; [predictorFor] retargets the lexicon to whatever layout the surface needs (built once per layout, then reused). */
object Engine {
    private const val TAG = "Twyn"
    /** The word models and the user model of the current language. */
    @Volatile private var predictor: Predictor? = null
    @Volatile var keyboard: Keyboards.Found? = null; private set
    /** The code of the language the engine is running in (null until loaded). */
    @Volatile var language: String? = null; private set
    private var loading = false
    private lateinit var userFile: File
    private val others = HashMap<String, Predictor>()
    private var latch = CountDownLatch(1)

    /**
     * TILE is used until a keyboard has been detected.
     */
    val layout: KeyMap get() = keyboard?.layout ?: KeyMap.TILE
    /** The char model's extra letters (empty until loaded). */
    val extraLetters: String get() = predictor?.chars?.extraLetters ?: ""

    fun start(context: Context) {
        // Nothing here resets loading to false, so start loads at most once. Later reloads go
        // through restart.
        synchronized(this) { if (loading) return; loading = true }
        load(context.applicationContext)
    }

    /** Reload everything after a keyboard or language change. Saves the user model first, drops the live predictor and the ones cached for other layouts, then builds the models again off the main thread. */
    fun restart(context: Context) {
        synchronized(this) {
            // Must run before predictor is cleared, since saveUser reads it. userFile still names
            // the old language's file here.
            saveUser()
            loading = true
            latch = CountDownLatch(1)
            predictor = null
            synchronized(others) { others.clear() }
        }
        load(context.applicationContext)
    }

    private fun load(app: Context) {
        Languages.forget()   // the language may have changed: re-read
        var lang = Languages.effective(app)
        // Capture this load's latch now: a later restart swaps in a new latch, and this thread
        // must release only the one its own waiters hold.
        val gate = latch

        Thread({
            try {
                val t0 = System.currentTimeMillis()

                // KEYBOARD: detect the running source and take the layout from it.
                val found = Keyboards.detect(app)
                val layout = found.layout

                // LANGUAGE: the user model is per language too. A language with no data, or whose bytes are broken, falls back to English.
                var source = Languages.source(app, lang)
                if (source == null) {
                    Log.w(TAG, "no data for $lang; English instead")
                    lang = "en"
                    // English data is taken to exist. If it does not, the throw lands in the outer
                    // catch, which logs it and leaves no predictor.
                    source = Languages.source(app, lang)!!
                }
                val (lex, lm, chars) = try {
                    Triple(
                        Lexicon.load(ByteBuffer.wrap(source.read("$lang.lex")), layout),
                        LanguageModel.load(ByteBuffer.wrap(source.read("$lang.lm"))),
                        CharModel.load(ByteBuffer.wrap(source.read("$lang.chr"))),
                    )
                } catch (e: Exception) {
                    // English is the last fallback, so its failure goes to the outer catch instead
                    // of retrying.
                    if (lang == "en") throw e
                    Log.e(TAG, "the $lang download could not be read; English instead", e)
                    lang = "en"
                    val fb = Languages.source(app, lang)!!
                    Triple(
                        Lexicon.load(ByteBuffer.wrap(fb.read("en.lex")), layout),
                        LanguageModel.load(ByteBuffer.wrap(fb.read("en.lm"))),
                        CharModel.load(ByteBuffer.wrap(fb.read("en.chr"))),
                    )
                }
                // English keeps the plain file name; other languages get one each, e.g.
                // "user-de.txt".
                val file = File(app.filesDir, if (lang == "en") "user.txt" else "user-$lang.txt")
                val user = UserModel(layout)
                // An unreadable file leaves an empty model, and the next save overwrites the file.
                try { user.load(file) } catch (e: Exception) { Log.w(TAG, "user model unreadable, starting fresh", e) }
                user.decay(System.currentTimeMillis())   // age it by elapsed time

                synchronized(this) {
                    // A later restart owns the engine now: this load's models are dropped.
                    if (gate !== latch) return@Thread
                    userFile = file
                    language = lang
                    keyboard = found
                    predictor = Predictor(lex, lm, chars, user, language = lang)
                }
                val dt = System.currentTimeMillis() - t0
                Log.i(TAG, "engine loaded in $lang for the $layout layout (${found.deviceName ?: "no keyboard found"}) in $dt ms")
            } catch (e: Exception) {
                Log.e(TAG, "engine failed to load", e)
            } finally {
                // Released even on failure, so await never hangs. After a failed load, predictor
                // stays null and await returns null.
                gate.countDown()
            }
            // In the background, after the engine is live: build the touch layout's predictor now, so it is cached before the screen keys are used.
            try { predictorFor(touchLayout(app)) } catch (e: Exception) { Log.w(TAG, "on-screen keys not prepared", e) }
        }, "twyn-load").apply { start() }
    }

    /** The layout the touch surface runs on, from the on-screen-keys preference and the detected layout. */
    fun touchLayout(context: Context): KeyMap = when (Prefs(context).onScreen) {
        "compact" -> if (layout.isTile) layout else KeyMap.TILE
        "t9" -> KeyMap.T9
        // Full keys: the letter rows of the language, placed by the printed keys.
        else ->
            // An ambiguous source is placed as QWERTY.
            Keyboards.printedByPlace(if (layout.ambiguous) KeyMap.QWERTY else layout, Keyboards.letterRows(language))
    }

    /**
     * The name alone is not enough: two maps with the same name but different printed keys get
     * separate cache entries.
     */
    private fun keyOf(map: KeyMap): String = map.name + "|" + map.printed.joinToString("\u0000")

    /** Retargeted predictor: the same language model, a lexicon built for this layout, and the same user model remapped to the new layout. For the live layout this is [await] itself. Built once synchronously; cached per model+layout. */
    fun predictorFor(map: KeyMap): Predictor? {
        // This blocks until loading finishes, so calling it on the main thread during a load
        // stalls that thread.
        val p = await() ?: return null
        // The live layout, by identity or by equal key, needs no retargeted copy.
        if (p.layout === map || keyOf(p.layout) == keyOf(map)) return p
        synchronized(others) {
            val hit = others[keyOf(map)]
            // The layout-keyed cache is used only if it belongs to the current language model.
            if (hit != null && hit.lm === p.lm) return hit
            // The language and char models are shared; only the lexicon and the user model are
            // remapped.
            val built = Predictor(p.lexicon.forLayout(map), p.lm, p.chars, p.user.forLayout(map), p.settings, p.language)
            others[keyOf(map)] = built
            return built
        }
    }

    /** Block until the current load finishes. */
    fun await(): Predictor? { latch.await(); return predictor }

    val isReady: Boolean get() = predictor != null

    /** Persist the user model. */
    fun saveUser() {
        val p = predictor ?: return
        try {
            p.user.save(userFile)
        } catch (e: Exception) {
            Log.w(TAG, "could not save the user model", e)
        }
    }

    /** Read the device's contacts (if permitted) and tap them into the user model, off the main thread. Results are handed to the main thread before touching the model; if the model was replaced in the meantime the tap is skipped. */
    fun loadContacts(context: Context, main: Handler) {
        val p = predictor ?: return
        val app = context.applicationContext
        // The layout is fixed at call time, so typeability is judged against it even if the
        // predictor changes later.
        val layout = p.layout
        Thread({
            val names = HashSet<String>()
            try {
                app.contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        val name = c.getString(0) ?: continue
                        // Every space/dash/comma-separated token that is a plausible word is a name to recognise.
                        for (raw in name.split(' ', '-', ',')) {
                            val t = raw.trim().trim('.', '(', ')', '"')
                            // Only tokens of two or more letters or apostrophes that the layout
                            // can type are kept. "Mary-Jane O'Brien" gives "Mary", "Jane" and
                            // "O'Brien"; "J." trims to "J" and is dropped.
                            if (t.length >= 2 && t.all { it.isLetter() || it == '\'' } && layout.typeable(t)) names.add(t)
                        }
                    }
                }
            } catch (e: SecurityException) {
                Log.i(TAG, "contacts permission not granted")   // expected until the user grants it
            } catch (e: Exception) {
                Log.w(TAG, "could not read contacts", e)
            }
            // This runs even when the query failed, so a denied permission replaces any earlier
            // contacts with an empty set.
            main.post { if (predictor === p) p.user.setContacts(names) }   // tap on the main thread
        }, "twyn-contacts").apply { start() }
    }

    /** Forget the loaded contact names. */
    fun clearContacts() {
        predictor?.user?.setContacts(emptyList())
    }

    /** Read the device's personal dictionary off the main thread and tap it in on the main thread: each shortcut typeable on this layout becomes an expansion of its word; otherwise a typeable word not already known is learned. Skipped if the model was replaced meanwhile. */
    fun loadPersonalDictionary(context: Context, main: Handler) {
        val p = predictor ?: return
        val app = context.applicationContext
        val layout = p.layout
        Thread({
            val pairs = ArrayList<Pair<String, String?>>()
            try {
                app.contentResolver.query(
                    UserDictionary.Words.CONTENT_URI,
                    arrayOf(UserDictionary.Words.WORD, UserDictionary.Words.SHORTCUT),
                    null, null, null,
                )?.use { c ->
                    while (c.moveToNext()) {
                        val word = c.getString(0)?.trim()
                        if (word.isNullOrEmpty()) continue
                        pairs.add(word to c.getString(1)?.trim())
                    }
                }
            } catch (e: Exception) {
                Log.i(TAG, "personal dictionary not readable: $e")
            }
            // Unlike contacts, an empty or unreadable dictionary posts nothing and leaves the
            // model unchanged.
            if (pairs.isEmpty()) return@Thread
            main.post {
                if (predictor !== p) return@post
                // All the words from this pass share one timestamp.
                val now = System.currentTimeMillis()
                for ((word, shortcut) in pairs) {
                    // A typeable shortcut wins: the word becomes its expansion and is not learned
                    // as a word.
                    if (!shortcut.isNullOrEmpty() && layout.typeable(shortcut)) {
                        p.user.setShortcut(shortcut, word)
                        continue
                    }
                    // Known-ness is checked on the lowercase form, but the word is learned with
                    // its own case.
                    if (!layout.typeable(word) || p.user.isKnown(word.lowercase())) continue
                    p.user.learnWord(word, now, 3)
                }
            }
        }, "twyn-dictionary").apply { start() }
    }
}
