package com.bririren.twyn.engine

import com.bririren.twyn.ModeCycle

/**
 * The typing engine: turns key presses, taps and swipes into text through [sink] and tells the
 * strip what to show through [onStrip] after every change.
 *
 * A word is composed key by key and shown in the field as composing text: in [TypingMode.WORDS]
 * the strip offers the [predictor]'s words for the keys, one highlighted, and the field shows the
 * highlighted one (as far as the keys reach); in [TypingMode.EXACT] each key types its own letter,
 * the likeliest of an ambiguous key first, and the same key again within
 * [ComposerSettings.letterLockMs] changes that letter; in [TypingMode.NUMBERS] keys type their
 * digits. Space, a tap or a side key takes a word; the strip then offers the next words, and the
 * cycle keys step through sentence marks.
 */
class Composer(
    val predictor: Predictor,
    private val sink: TextSink,
    val settings: ComposerSettings,
    private val onStrip: (StripState) -> Unit,
) {
    enum class FieldKind { TEXT, NUMBER, EXACT_ONLY }

    /** Ordinals 0–2 are ModeCycle's positions. */
    enum class TypingMode { WORDS, EXACT, NUMBERS }

    enum class Insert { SYMBOL, EMOJI, TEXT }

    enum class Shift { OFF, NEXT, LOCK }

    enum class Sym { OFF, NEXT, LOCK }

    /** Told when the user does something the tutorial counts. */
    var onMilestone: (Milestone) -> Unit = {}

    /** The key system the keys arrive in: the predictor's. */
    val layout: KeyMap get() = predictor.layout

    private val lexicon get() = predictor.lexicon
    private val lm get() = predictor.lm
    private val user get() = predictor.user

    private var fieldKind = FieldKind.TEXT
    private var fieldCaps = FieldCaps.SENTENCES

    var typingMode = TypingMode.WORDS
        private set

    /** True once the user chose a mode in this field. */
    var modeChosen = false
        private set

    /** Letters are typed as keyed: the exact mode, or a field that wants no guessing. */
    val exactMode: Boolean get() = typingMode == TypingMode.EXACT || fieldKind == FieldKind.EXACT_ONLY

    /** The numbers page: keys type digits. Setting it switches to [TypingMode.NUMBERS] and back. */
    var numberLock: Boolean
        get() = typingMode == TypingMode.NUMBERS
        set(value) {
            if (value == numberLock) return
            finishWord()
            typingMode = if (value) TypingMode.NUMBERS else lettersMode
            emit()
        }

    /** The letters mode a numbers page returns to. */
    private var lettersMode = TypingMode.WORDS

    var shift = Shift.OFF
        private set
    var sym = Sym.OFF
        private set

    /** Shift was tapped for the next letter. */
    val shiftPending: Boolean get() = shift == Shift.NEXT

    /** The next letter comes out as a capital. */
    val capitalNext: Boolean get() = shift != Shift.OFF || autoCapital()

    // ── The word being composed ─────────────────────────────────────────────

    private val keys = ByteArray(MAX_KEYS)
    private val near = IntArray(MAX_KEYS)
    /** A character a position must show (an on-screen key's own letter, an accent, an exact letter). */
    private val fixed = arrayOfNulls<Char>(MAX_KEYS)
    private val upper = BooleanArray(MAX_KEYS)
    private var len = 0
    /** The context before the word, taken when its first key came. */
    private var wordCtx = Context.START
    private var candidates: List<Candidate> = emptyList()
    private var highlighted = 0
    /** The word came whole from a swipe. */
    private var swiped = false
    /** A word taken up again from the field, and whether the cursor sits inside it. */
    private var retaken: String? = null
    private var inside = false
    private var stepped = false

    /** Exact mode: the ranked letters of the last key, which one is shown, and when it was pressed. */
    private var choices: List<Char> = emptyList()
    private var choice = 0
    private var lastKey = -1
    private var lastKeyAt = 0L

    /** Accented forms offered for the last letter. */
    private var accents: List<Char> = emptyList()
    private var accentAt = 0

    // ── After a word ────────────────────────────────────────────────────────

    private var next: List<String> = emptyList()
    private var nextAt = -1
    /** Sentence marks being cycled after [markWord], and which one is written. */
    private var marks: List<String> = emptyList()
    private var markAt = -1
    private var markWord = ""
    /** The space before the cursor is one this composer put after a word. */
    private var autoSpace = false
    private var lastWasSpace = false
    /** The text before the cursor where a shift tap turned the automatic capital off; null for none. */
    private var suppressAuto: String? = null

    private var symbols: List<String> = emptyList()
    private var symAt = 0
    private var symStepped = false

    val composing: Boolean get() = len > 0

    /** The cursor sits inside the word taken up again, not at its end. */
    val cursorInsideWord: Boolean get() = inside

    /** The strip has something the cycle keys step through. */
    val stepping: Boolean
        get() = accents.isNotEmpty() || choices.size > 1 || marks.isNotEmpty() ||
            (len > 0 && !exactMode && candidates.size > 1) || (sym != Sym.OFF && symbols.size > 1) || next.isNotEmpty()

    /** Accented forms of a held letter are on offer. */
    val accenting: Boolean get() = accents.isNotEmpty()

    private var current = StripState.EMPTY

    // ── Fields ──────────────────────────────────────────────────────────────

    /** A field opens: everything starts afresh, in the mode its kind asks for. */
    fun startField(kind: FieldKind, caps: FieldCaps) {
        clearWord()
        clearAfter()
        fieldKind = kind
        fieldCaps = caps
        lettersMode = if (kind == FieldKind.EXACT_ONLY) TypingMode.EXACT else TypingMode.WORDS
        typingMode = if (kind == FieldKind.NUMBER) TypingMode.NUMBERS else lettersMode
        modeChosen = false
        shift = Shift.OFF
        sym = Sym.OFF
        suppressAuto = null
        emit()
    }

    /** The field closes: the composing word stays as written and the strip empties. */
    fun endField() {
        finishWord()
        clearAfter()
        shift = Shift.OFF
        sym = Sym.OFF
        emit()
    }

    /** What the strip shows now. */
    fun state(): StripState = current

    // ── Letters ─────────────────────────────────────────────────────────────

    /**
     * Key [index] was typed at [now]. [shifted] gives a capital; [near] is a neighbouring key a
     * touch came close to, -1 for none; [character] is an on-screen key's own letter.
     */
    fun letter(index: Int, now: Long, shifted: Boolean = false, near: Int = -1, character: Char? = null) {
        if (index !in 0 until layout.keyCount) return
        settle()
        if (sym != Sym.OFF) {
            typeSymbolOf(index, character)
            onMilestone(Milestone.SYMBOL_TYPED)
            if (sym == Sym.NEXT) sym = Sym.OFF
            emit()
            return
        }
        if (numberLock) {
            finishWord()
            clearAfter()
            sink.commit(digitOf(index))
            emit()
            return
        }
        if (exactMode && len > 0 && index == lastKey && now - lastKeyAt < settings.letterLockMs &&
            choices.size > 1 && character == null
        ) {
            // The same key within the lock window changes the letter it typed.
            lastKeyAt = now
            choice = (choice + 1) % choices.size
            fixed[len - 1] = choices[choice]
            show()
            return
        }
        if (swiped) takeWord(highlighted, Milestone.WORD_TAKEN)
        if (inside) { sink.finishComposing(); clearWord() }
        if (len >= MAX_KEYS) return
        val capital = shifted || capitalNext
        if (shift == Shift.NEXT) shift = Shift.OFF
        suppressAuto = null
        if (len == 0) start()
        retaken = null
        lastKeyAt = now
        if (exactMode) {
            lastKey = index
            choices = if (character != null) listOf(character) else predictor.letters(index, composedText())
            choice = 0
            push(index, near, choices[0], capital)
            if (choices.size < 2) choices = emptyList()
            show()
            return
        }
        lastKey = index
        push(index, near, character, capital)
        predict()
        show()
    }

    private fun push(index: Int, nearKey: Int, character: Char?, capital: Boolean) {
        keys[len] = index.toByte()
        near[len] = nearKey
        fixed[len] = character
        upper[len] = capital
        len++
    }

    /** A word starts: the context before it is taken now. */
    private fun start() {
        clearAfter()
        wordCtx = Context.of(before(CONTEXT_CHARS), lexicon, lm)
    }

    private fun digitOf(index: Int): String =
        layout.printed.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: layout.firstLetter(index).toString()

    // ── Words ───────────────────────────────────────────────────────────────

    /** The candidates for the keys typed, in the order the strip shows them. */
    private fun predict() {
        highlighted = 0
        stepped = false
        if (exactMode) { candidates = emptyList(); return }
        val typed = keys.copyOf(len)
        val touchNear = if ((0 until len).any { near[it] >= 0 }) near.copyOf(len) else null
        val found = predictor.words(typed, len, wordCtx, touchNear).filter { fits(it.word) }
        val out = ArrayList<Candidate>(found.size + 3)
        val retake = retaken
        val literal = retake ?: predictor.spell(typed, len, fixed.take(len), "")
        val literalWord = Candidate(literal, Candidate.Kind.LITERAL, Double.NEGATIVE_INFINITY)
        if (retake != null || !layout.ambiguous) {
            // What is written (or keyed on a one-letter-a-key board) comes first, in the lexicon's
            // spelling when it has one.
            val same = found.firstOrNull { it.word.equals(literal, ignoreCase = true) && layout.sequence(it.word).size == len }
            out += if (retake == null && same != null) same else literalWord
            out += found.filter { !it.word.equals(literal, ignoreCase = true) }
        } else {
            out += found
            if (out.none { it.word.equals(literal, ignoreCase = true) }) out += literalWord
        }
        shortcutFor(typed, literal)?.let { out.add(minOf(1, out.size), it) }
        if (settings.emojiSuggestions) {
            EmojiTable.forWord(out[0].word)?.let { e ->
                if (out.none { it.word == e }) out.add(minOf(2, out.size), Candidate(e, Candidate.Kind.EMOJI, 0.0))
            }
        }
        candidates = out
    }

    /** Whether [word] shows every fixed character at its key's place. */
    private fun fits(word: String): Boolean {
        if ((0 until len).none { fixed[it] != null }) return true
        val at = keyChars(word)
        for (i in 0 until len) {
            val f = fixed[i] ?: continue
            if (i >= at.size || !word[at[i]].equals(f, ignoreCase = true)) return false
        }
        return true
    }

    /** The expansion of a shortcut typed with these keys. */
    private fun shortcutFor(typed: ByteArray, literal: String): Candidate? {
        for ((short, expansion) in user.shortcuts) {
            val match = if (layout.ambiguous) layout.sequence(short).contentEquals(typed) else short.equals(literal, ignoreCase = true)
            if (match) return Candidate(expansion, Candidate.Kind.SHORTCUT, 0.0)
        }
        return null
    }

    /** Indices of the characters of [word] that have a key, in order. */
    private fun keyChars(word: String): IntArray =
        word.indices.filter { layout.keyOf(word[it]) >= 0 }.toIntArray()

    /** [word] with the capitals the keys were typed with. */
    private fun cased(word: String): String {
        if (len == 0) return word
        if (len >= 2 && (0 until len).all { upper[it] }) return word.uppercase()
        val at = keyChars(word)
        val sb = StringBuilder(word)
        for (i in 0 until minOf(len, at.size)) if (upper[i]) sb.setCharAt(at[i], sb[at[i]].uppercaseChar())
        return sb.toString()
    }

    /** What the strip shows for candidate [c]. */
    private fun label(c: Candidate): String = when (c.kind) {
        Candidate.Kind.EMOJI -> c.word
        Candidate.Kind.SHORTCUT -> if (upper[0]) c.word.replaceFirstChar { it.uppercaseChar() } else c.word
        else -> cased(c.word)
    }

    /** What the field shows for candidate [c]: as far as the keys reach, whole once stepped to. */
    private fun visible(c: Candidate): String {
        val text = label(c)
        if (swiped || stepped || c.kind == Candidate.Kind.SHORTCUT || c.kind == Candidate.Kind.EMOJI) return text
        val at = keyChars(text)
        return if (at.size > len) text.substring(0, at[len]) else text
    }

    /** The letters of an exact-mode word as they stand. */
    private fun composedText(): String {
        val sb = StringBuilder()
        for (i in 0 until len) {
            val ch = fixed[i] ?: layout.firstLetter(keys[i].toInt())
            sb.append(if (upper[i]) ch.uppercaseChar() else ch)
        }
        return sb.toString()
    }

    /** The text the field shows for the word now. */
    private fun shownText(): String = when {
        len == 0 -> ""
        exactMode -> composedText()
        else -> candidates.getOrNull(highlighted)?.let(::visible) ?: ""
    }

    /** Puts the word into the field and the strip. */
    private fun show() {
        if (len > 0) sink.setComposing(shownText())
        emit()
    }

    /** Steps the highlighted word (or letter, accent, symbol or mark) on by one, or back. */
    fun cycle(back: Boolean = false) {
        val d = if (back) -1 else 1
        when {
            accents.isNotEmpty() -> {
                accentAt = Math.floorMod(accentAt + d, accents.size)
                fixed[len - 1] = accents[accentAt]
                refresh()
            }
            choices.size > 1 -> {
                choice = Math.floorMod(choice + d, choices.size)
                fixed[len - 1] = choices[choice]
                show()
            }
            sym != Sym.OFF && symbols.isNotEmpty() -> {
                symAt = Math.floorMod(symAt + d, symbols.size)
                symStepped = true
                emit()
            }
            len > 0 && !exactMode -> {
                if (candidates.size < 2) return
                highlighted = Math.floorMod(highlighted + d, candidates.size)
                stepped = true
                onMilestone(Milestone.WORD_STEPPED)
                show()
            }
            marks.isNotEmpty() -> writeMark(Math.floorMod(markAt + d, marks.size))
            // Stepping back after a word walks the next words; forward, the marks.
            next.isNotEmpty() && back -> {
                nextAt = if (nextAt < 0) 0 else Math.floorMod(nextAt - 1, next.size)
                emit()
            }
            else -> startMarks(back)
        }
    }

    /**
     * Takes candidate [index] of the composing word with a space after it: learned, promoted when
     * it was not the first offered, and paired with the word before.
     */
    private fun takeWord(index: Int, milestone: Milestone) {
        val c = candidates.getOrNull(index) ?: return
        val text = label(c)
        val before = retaken
        if (c.kind != Candidate.Kind.SHORTCUT && c.kind != Candidate.Kind.EMOJI) {
            learn(text, if (index > 0 && !swiped) c else null)
        }
        val fixedWord = before != null && text != before
        sink.commit("$text ")
        clearWord()
        autoSpace = true
        onMilestone(milestone)
        if (fixedWord) onMilestone(Milestone.WORD_FIXED)
        offerNext()
    }

    /** Learns [word] as typed or taken, [promoted] when the user picked it over the first offer. */
    private fun learn(word: String, promoted: Candidate?) {
        if (fieldKind != FieldKind.TEXT || word.none { it.isLetter() }) return
        val known = lexicon.find(word) >= 0 || user.isKnown(word.lowercase())
        // On an ambiguous board, letters no word fits are only guesses: they are added on request.
        val typed = exactMode || !layout.ambiguous
        if (settings.learnWords && (known || typed)) user.learnWord(word, System.currentTimeMillis())
        if (settings.learnWords && promoted != null && promoted.kind != Candidate.Kind.LITERAL) {
            user.promote(keys, len, promoted.word)
        }
        if (predictor.settings.learnPhrasing && wordCtx.previousWord.isNotEmpty()) user.learnPair(wordCtx.previousWord, word)
    }

    /**
     * The composing word stays as the field shows it, or [whole]: the highlighted word in full
     * (words mode); no space follows.
     */
    private fun finishWord(whole: Boolean = false) {
        settle()
        if (len == 0) return
        if (whole && !exactMode && candidates.isNotEmpty()) {
            val c = candidates[highlighted]
            val text = label(c)
            learn(text, null)
            sink.commit(text)
        } else {
            val text = shownText()
            if (exactMode) learn(text, null)
            sink.finishComposing()
        }
        clearWord()
    }

    private fun clearWord() {
        len = 0
        candidates = emptyList()
        highlighted = 0
        swiped = false
        retaken = null
        inside = false
        choices = emptyList()
        accents = emptyList()
        lastKey = -1
    }

    private fun clearAfter() {
        next = emptyList(); nextAt = -1
        marks = emptyList(); markAt = -1
        autoSpace = false
        lastWasSpace = false
    }

    /** Accents and marks being stepped are taken as they stand. */
    private fun settle() {
        if (accents.isNotEmpty()) { accents = emptyList(); if (len > 0 && !exactMode) predict() }
        if (marks.isNotEmpty()) acceptMark()
    }

    // ── Space, taps and sides ───────────────────────────────────────────────

    /**
     * Space: the composing word's highlighted word is taken with a space, and the strip offers the
     * next words. A second space types a period while [ComposerSettings.doubleSpacePeriod], else
     * takes the highlighted next word (the first while [ComposerSettings.spaceAcceptsNext]).
     */
    fun space(now: Long) {
        if (accents.isNotEmpty()) settle()
        if (marks.isNotEmpty()) { acceptMark(); emit(); return }
        if (sym != Sym.OFF && symStepped) {
            typeSymbol(symbols[symAt])
            onMilestone(Milestone.SYMBOL_TYPED)
            if (sym == Sym.NEXT) sym = Sym.OFF
            symStepped = false
            emit()
            return
        }
        if (len > 0) {
            if (!exactMode) {
                takeWord(highlighted, Milestone.WORD_TAKEN)
            } else {
                val text = shownText()
                learn(text, null)
                sink.commit("$text ")
                clearWord()
                autoSpace = true
                offerNext()
            }
            lastWasSpace = true
            return
        }
        val before = before(3)
        if (settings.doubleSpacePeriod && lastWasSpace && before.length >= 2 && before.last() == ' ' &&
            before[before.length - 2].isLetterOrDigit()
        ) {
            sink.deleteBefore(1)
            sink.commit(". ")
            learnMark(previousWord(), ".")
            clearAfter()
            offerNext()
            return
        }
        if (nextAt >= 0) {
            takeNext(nextAt)
            lastWasSpace = true
            return
        }
        sink.commit(" ")
        clearAfter()
        lastWasSpace = true
        offerNext()
    }

    /** The tile's space key: a tap is [space]; a hold also ends the sentence with a period. */
    fun spaceKey(now: Long, hold: Boolean) {
        if (!hold) { space(now); return }
        if (len > 0 || marks.isNotEmpty()) space(now)
        val before = before(2)
        if (before.isEmpty() || before.last() != ' ') sink.commit(" ")
        val word = previousWord()
        if (word.isEmpty()) { emit(); return }
        sink.deleteBefore(1)
        sink.commit(". ")
        learnMark(word, ".")
        onMilestone(Milestone.PUNCTUATION_TAKEN)
        clearAfter()
        offerNext()
    }

    /** A tap on strip item [index]. */
    fun tapItem(index: Int) {
        when (current.kind) {
            StripState.Kind.WORDS -> if (index in candidates.indices) takeWord(index, Milestone.WORD_TAPPED)
            StripState.Kind.NEXT_WORDS -> if (index in next.indices) takeNext(index)
            StripState.Kind.PUNCTUATION -> if (index in marks.indices) {
                if (index != markAt) writeMark(index)
                acceptMark()
                emit()
            }
            StripState.Kind.SYMBOLS -> when {
                accents.isNotEmpty() -> if (index in accents.indices) {
                    fixed[len - 1] = accents[index]
                    settle()
                    show()
                }
                choices.isNotEmpty() -> if (index in choices.indices) {
                    choice = index
                    fixed[len - 1] = choices[index]
                    choices = emptyList()
                    show()
                }
                index in symbols.indices -> {
                    typeSymbol(symbols[index])
                    onMilestone(Milestone.SYMBOL_TYPED)
                    if (sym == Sym.NEXT) sym = Sym.OFF
                    emit()
                }
            }
            StripState.Kind.EMPTY -> Unit
        }
    }

    /** Takes the strip's left (1) or right (2) slot; false when that slot is empty. */
    fun takeSide(side: Int): Boolean {
        val k = current.kind
        if (k != StripState.Kind.WORDS && k != StripState.Kind.NEXT_WORDS && k != StripState.Kind.PUNCTUATION) return false
        val slots = current.slots()
        val index = slots.getOrNull(side) ?: return false
        if (index < 0) return false
        tapItem(index)
        return true
    }

    /** Takes next word [index] with a space after it. */
    private fun takeNext(index: Int) {
        val word = next.getOrNull(index) ?: return
        val ctx = Context.of(before(CONTEXT_CHARS), lexicon, lm)
        val b = before(1)
        sink.commit(if (b.isNotEmpty() && !b[0].isWhitespace()) " $word " else "$word ")
        if (fieldKind == FieldKind.TEXT) {
            if (settings.learnWords) user.learnWord(word, System.currentTimeMillis())
            if (predictor.settings.learnPhrasing) user.learnPair(ctx.previousWord, word)
        }
        clearAfter()
        autoSpace = true
        onMilestone(Milestone.NEXT_WORD_TAKEN)
        offerNext()
    }

    /** The next words after the text before the cursor, when it ends with a space or a line. */
    private fun offerNext() {
        next = emptyList()
        nextAt = -1
        val before = before(CONTEXT_CHARS)
        if (before.isBlank() || !before.last().isWhitespace() || fieldKind != FieldKind.TEXT || exactMode) { emit(); return }
        val ctx = Context.of(before, lexicon, lm)
        val capital = autoCapital()
        next = predictor.nextWords(ctx, settings.nextWordCount).map {
            if (capital) it.word.replaceFirstChar { c -> c.uppercaseChar() } else it.word
        }
        if (settings.spaceAcceptsNext && next.isNotEmpty()) nextAt = 0
        emit()
    }

    // ── Sentence marks ──────────────────────────────────────────────────────

    /** The word before the cursor, past any spaces. */
    private fun previousWord(): String = Context.of(before(CONTEXT_CHARS), lexicon, lm).previousWord

    /** Starts cycling the sentence marks after the word just written. */
    private fun startMarks(back: Boolean) {
        val before = before(CONTEXT_CHARS)
        val trimmed = before.trimEnd(' ')
        if (trimmed.isEmpty() || before.length - trimmed.length > 1 || !trimmed.last().isLetterOrDigit()) return
        markWord = previousWord()
        marks = settings.marks.ifEmpty { likelyMarks(trimmed) }
        writeMark(if (back) marks.size - 1 else 0)
    }

    /** The marks likeliest after the sentence in [before]: the user's own first. */
    private fun likelyMarks(before: String): List<String> {
        val out = LinkedHashSet<String>()
        user.markAfter(markWord)?.let(out::add)
        val sentence = before.substring(before.indexOfLast { it == '.' || it == '!' || it == '?' || it == '\n' } + 1)
        val first = sentence.trim().trimStart { it.toString() in predictor.words.openers }.substringBefore(' ').lowercase()
        if (first in predictor.words.questionStarts) out += "?"
        if (markWord.lowercase() in predictor.words.exclaim) out += "!"
        out += DEFAULT_MARKS
        return out.toList()
    }

    /** Writes mark [index] after the word, in place of the mark or space there. */
    private fun writeMark(index: Int) {
        val before = before(CONTEXT_CHARS)
        if (markAt >= 0) sink.deleteBefore(marks[markAt].length + 1)
        else if (before.endsWith(" ")) sink.deleteBefore(1)
        markAt = index
        sink.commit(marks[index] + " ")
        next = emptyList(); nextAt = -1
        emit()
    }

    /** The mark written stays: it is learned after its word and the next words follow. */
    private fun acceptMark() {
        val mark = marks.getOrNull(markAt)
        marks = emptyList()
        markAt = -1
        if (mark == null) return
        learnMark(markWord, mark)
        onMilestone(Milestone.PUNCTUATION_TAKEN)
        autoSpace = true
        offerNext()
    }

    private fun learnMark(word: String, mark: String) {
        if (settings.learnWords && fieldKind == FieldKind.TEXT && word.isNotEmpty()) user.learnMark(word, mark)
    }

    // ── Deleting, enter, the cursor ─────────────────────────────────────────

    /** Takes back a key of the composing word, else deletes before the cursor (or the selection). */
    fun backspace() {
        accents = emptyList()
        lastWasSpace = false
        if (sink.hasSelection()) {
            if (len > 0) { sink.finishComposing(); clearWord() }
            clearAfter()
            sink.deleteSelection()
            emit()
            return
        }
        if (marks.isNotEmpty()) {
            sink.deleteBefore(marks[markAt].length + 1)
            sink.commit(" ")
            marks = emptyList(); markAt = -1
            offerNext()
            return
        }
        if (len > 0 && !inside) {
            if (swiped) {
                sink.setComposing("")
                sink.finishComposing()
                clearWord()
                emit()
                return
            }
            len--
            choices = emptyList()
            retaken = null
            if (len == 0) {
                sink.setComposing("")
                sink.finishComposing()
                clearWord()
                emit()
                return
            }
            if (!exactMode) predict()
            show()
            return
        }
        if (inside) { sink.finishComposing(); clearWord() }
        clearAfter()
        val b = before(2)
        val n = if (b.length == 2 && Character.isSurrogatePair(b[0], b[1])) 2 else 1
        sink.deleteBefore(n)
        if (!retake()) emit()
    }

    /** Enter: the composing word is taken as space would take it, then the field's action runs. */
    fun enter() {
        if (sym == Sym.NEXT) sym = Sym.OFF
        finishWord(whole = true)
        clearAfter()
        sink.editorAction()
        emit()
    }

    /**
     * The user moved the cursor: the composing word stays as written; a word the cursor now
     * touches is taken up again, so its alternatives can be picked.
     */
    fun cursorMoved() {
        accents = emptyList()
        marks = emptyList(); markAt = -1
        if (len > 0) { sink.finishComposing(); clearWord() }
        clearAfter()
        if (!retake()) emit()
    }

    /** Takes up the word the cursor touches as composing text; false when there is none. */
    private fun retake(): Boolean {
        if (fieldKind != FieldKind.TEXT || typingMode != TypingMode.WORDS) return false
        val b = before(MAX_KEYS + 1)
        val a = sink.textAfterCursor(MAX_KEYS + 1).toString()
        val back = b.length - b.indexOfLast { !isWordChar(it) } - 1
        val ahead = a.indexOfFirst { !isWordChar(it) }.let { if (it < 0) a.length else it }
        if (back == 0 || back > MAX_KEYS || ahead >= MAX_KEYS) return false
        val word = b.substring(b.length - back) + a.substring(0, ahead)
        if (!layout.typeable(word) || word.first().let { it == '\'' || it == '-' }) return false
        val seq = layout.sequence(word)
        if (seq.size > MAX_KEYS || !sink.markComposing(back, ahead)) return false
        wordCtx = Context.of(b.substring(0, b.length - back), lexicon, lm)
        len = 0
        for ((i, ch) in word.filter { layout.keyOf(it) >= 0 }.withIndex()) {
            push(seq[i].toInt(), -1, if (ch.code >= 0x80) ch.lowercaseChar() else null, ch.isUpperCase())
        }
        retaken = word
        inside = ahead > 0
        predict()
        emit()
        return true
    }

    private fun isWordChar(c: Char) = c.isLetter() || c == '\'' || c == '\u2019'

    /** The context the next word will be written in: the text before the cursor. */
    fun contextForNextWord(): Context = Context.of(before(CONTEXT_CHARS), lexicon, lm)

    // ── Shift ───────────────────────────────────────────────────────────────

    /**
     * Shift: for the next letter, locked on a second tap or a hold, off on the next tap. A tap
     * while a capital comes anyway (a sentence start) turns that capital off instead.
     */
    fun shiftTap(now: Long, hold: Boolean = false) {
        val was = shift
        val auto = autoCapital()
        shift = when {
            hold -> if (was == Shift.LOCK) Shift.OFF else Shift.LOCK
            was == Shift.OFF -> if (auto) Shift.OFF else Shift.NEXT
            was == Shift.NEXT -> Shift.LOCK
            else -> Shift.OFF
        }
        suppressAuto = if (shift == Shift.OFF && (auto || was == Shift.LOCK)) before(CONTEXT_CHARS) else null
        emit()
    }

    /** Drops a pending shift (it went into opening a panel). */
    fun consumeShift() {
        if (shift == Shift.NEXT) shift = Shift.OFF
        emit()
    }

    /** A capital comes at a sentence start and as the field's caps ask, without shift. */
    private fun autoCapital(): Boolean {
        if (numberLock || (suppressAuto != null && suppressAuto == before(CONTEXT_CHARS))) return false
        return when (fieldCaps) {
            FieldCaps.CHARACTERS -> true
            FieldCaps.NONE -> false
            FieldCaps.WORDS -> len == 0
            FieldCaps.SENTENCES -> len == 0 && settings.autoCapitalize && Context.startsSentence(before(CONTEXT_CHARS))
        }
    }

    // ── Modes ───────────────────────────────────────────────────────────────

    /** Switches to [mode], by the user's choice. */
    fun setMode(mode: TypingMode) {
        finishWord()
        clearAfter()
        if (mode != TypingMode.NUMBERS) lettersMode = mode
        typingMode = mode
        modeChosen = true
        sym = Sym.OFF
        emit()
    }

    /** Switches to the mode after this one among [kept]. */
    fun nextMode(kept: Set<TypingMode> = TypingMode.entries.toSet()) {
        val m = TypingMode.entries[ModeCycle.next(typingMode.ordinal, kept.mapTo(HashSet()) { it.ordinal }, touchOffered = false)]
        if (m != typingMode) { setMode(m); onMilestone(Milestone.MODE_SWITCHED) }
    }

    // ── Symbols ─────────────────────────────────────────────────────────────

    /** The sym key: symbols for the next key, locked on a second tap or a hold, off on the next. */
    fun symTap(now: Long, hold: Boolean = false) {
        finishWord()
        marks = emptyList(); markAt = -1
        sym = when {
            hold -> if (sym == Sym.LOCK) Sym.OFF else Sym.LOCK
            sym == Sym.OFF -> Sym.NEXT
            sym == Sym.NEXT -> Sym.LOCK
            else -> Sym.OFF
        }
        symbols = Symbols.panel(layout, predictor.chars.extraLetters, predictor.words.marks)
        symAt = 0
        symStepped = false
        emit()
    }

    /** The sym key held: the symbols stay on until it is tapped. */
    fun symHold() = symTap(0L, hold = true)

    /**
     * Types key [index]'s printed symbol in place of its letter (its letter when it prints none).
     * [hardware]: the symbol came from holding the key.
     */
    fun symbolOf(index: Int, hardware: Boolean = false) {
        if (index !in 0 until layout.keyCount) return
        finishWord()
        typeSymbolOf(index, null)
        onMilestone(if (hardware) Milestone.SYMBOL_HELD else Milestone.SYMBOL_TYPED)
        emit()
    }

    private fun typeSymbolOf(index: Int, character: Char?) {
        finishWord()
        val s = layout.printed.getOrNull(index)?.takeIf { it.isNotEmpty() }
        typeSymbol(s ?: (character ?: layout.firstLetter(index)).toString())
    }

    /**
     * Writes [s]; a sentence mark right after a word this composer spaced goes before that space
     * and is learned after the word.
     */
    private fun typeSymbol(s: String) {
        val before = before(CONTEXT_CHARS)
        if (s in SPACED_MARKS && autoSpace && before.endsWith(" ") && before.length >= 2 && !before[before.length - 2].isWhitespace()) {
            val word = previousWord()
            sink.deleteBefore(1)
            sink.commit("$s ")
            learnMark(word, s)
            clearAfter()
            autoSpace = true
            offerNext()
            return
        }
        sink.commit(s)
        clearAfter()
        if (s in SPACED_MARKS) offerNext()
    }

    /**
     * A letter held after it was typed: it turns into its key's symbol. A press that typed no
     * letter (the sym layer's symbol, a digit) stays as it is.
     */
    fun letterHold(index: Int) {
        val s = layout.printed.getOrNull(index)?.takeIf { it.isNotEmpty() } ?: return
        if (len == 0 || swiped || keys[len - 1].toInt() != index) return
        len--
        choices = emptyList()
        if (len == 0) { sink.setComposing(""); sink.finishComposing(); clearWord() }
        else { if (!exactMode) predict(); sink.setComposing(shownText()) }
        finishWord()
        typeSymbol(s)
        onMilestone(Milestone.SYMBOL_HELD)
        emit()
    }

    /**
     * Offers the accented forms of key [index]'s letters, the first written at once and the rest
     * stepped with [cycle]; [replace]: the key's letter was already typed and gives way. False when
     * the letters have no accented forms.
     */
    fun letterAccents(index: Int, now: Long, replace: Boolean = true, capital: Boolean = false): Boolean {
        if (index !in 0 until layout.keyCount || numberLock || sym != Sym.OFF) return false
        val replacing = replace && len > 0 && !swiped && keys[len - 1].toInt() == index
        val previous = if (replacing) composedPrefix(len - 1) else composedPrefix(len)
        val extra = predictor.chars.extraLetters
        val forms = predictor.letters(index, previous)
            .flatMap { base -> (ACCENTS[base] ?: "").toList() }
            .sortedBy { if (it in extra) extra.indexOf(it) else extra.length }
        if (forms.isEmpty()) return false
        val cap: Boolean
        if (replacing) {
            cap = upper[len - 1]
            len--
        } else {
            cap = capital || capitalNext
            if (shift == Shift.NEXT) shift = Shift.OFF
            if (swiped) takeWord(highlighted, Milestone.WORD_TAKEN)
            if (inside) { sink.finishComposing(); clearWord() }
            if (len == 0) start()
        }
        if (len >= MAX_KEYS) return false
        choices = emptyList()
        lastKey = index
        lastKeyAt = now
        push(index, -1, forms[0], cap)
        accents = forms
        accentAt = 0
        refresh()
        return true
    }

    /** The first [n] letters of the word as the field shows them. */
    private fun composedPrefix(n: Int): String {
        val shown = shownText()
        if (exactMode) return shown.take(n)
        val at = keyChars(shown)
        return if (n < at.size) shown.substring(0, at[n]) else shown
    }

    /** Re-predicts with the fixed characters as they are and shows the result. */
    private fun refresh() {
        if (!exactMode) predict()
        show()
    }

    // ── Inserts, dictation, swipes ──────────────────────────────────────────

    /** A symbol, an emoji or a library phrase at the cursor, the composing word finished first. */
    fun insert(text: String, kind: Insert) {
        if (text.isEmpty()) return
        finishWord()
        when (kind) {
            Insert.SYMBOL -> typeSymbol(text)
            Insert.EMOJI -> { sink.commit(text); clearAfter() }
            Insert.TEXT -> {
                val b = before(1)
                sink.commit(if (b.isNotEmpty() && !b[0].isWhitespace()) " $text" else text)
                clearAfter()
            }
        }
        emit()
    }

    /** Dictated [text], spaced from the text around it and capitalised at a sentence start. */
    fun dictated(text: String) {
        finishWord()
        clearAfter()
        var t = text.trim()
        if (t.isEmpty()) return
        if (capitalNext) t = t.replaceFirstChar { it.uppercaseChar() }
        if (shift == Shift.NEXT) shift = Shift.OFF
        val b = before(1)
        val a = sink.textAfterCursor(1).toString()
        if (b.isNotEmpty() && !b[0].isWhitespace() && t[0] !in CLOSERS) t = " $t"
        if (a.isEmpty() || (!a[0].isWhitespace() && a[0] !in CLOSERS)) t = "$t "
        sink.commit(t)
        autoSpace = t.endsWith(" ")
        offerNext()
    }

    /** A swipe's words, best first: the best is composed, the others wait in the strip. */
    fun gesture(guesses: List<Candidate>) {
        val best = guesses.firstOrNull() ?: return
        if (swiped) takeWord(highlighted, Milestone.WORD_TAKEN) else finishWord()
        clearAfter()
        val b = before(1)
        if (b.isNotEmpty() && (b[0].isLetterOrDigit() || b[0].toString() in SPACED_MARKS)) sink.commit(" ")
        val capital = capitalNext
        if (shift == Shift.NEXT) shift = Shift.OFF
        start()
        val seq = layout.sequence(best.word)
        for (i in 0 until minOf(seq.size, MAX_KEYS)) push(seq[i].toInt(), -1, null, capital && i == 0 || shift == Shift.LOCK)
        swiped = true
        candidates = guesses.filter { !predictor.blocked(it.word) }.ifEmpty { listOf(best) }
        highlighted = 0
        onMilestone(Milestone.SWIPED)
        show()
    }

    // ── The user's words ────────────────────────────────────────────────────

    /** The word being composed when no dictionary knows it, so the strip offers to add it. */
    private fun addable(): String? {
        if (len < 2 || fieldKind != FieldKind.TEXT || numberLock) return null
        val word = if (exactMode) composedText() else candidates.getOrNull(highlighted)
            ?.takeIf { it.kind == Candidate.Kind.LITERAL }?.let(::label) ?: return null
        val lower = word.lowercase()
        if (!layout.typeable(word) || !UserModel.looksLikeAWord(lower)) return null
        if (lexicon.find(word) >= 0 || user.isKnown(lower)) return null
        return word
    }

    /** Adds the word the strip offers to add for good; null when there is none. */
    fun addCurrentWord(): String? {
        val word = addable() ?: return null
        user.remember(word)
        user.learnWord(word, System.currentTimeMillis(), ADDED_USES)
        emit()
        return word
    }

    /** Forgets [word]: never offered again until it is typed and added. */
    fun forgetWord(word: String) {
        user.forget(word)
        onMilestone(Milestone.WORD_FORGOTTEN)
        when {
            len > 0 && !exactMode && !swiped -> { predict(); show() }
            len > 0 && swiped -> {
                candidates = candidates.filter { !it.word.equals(word, ignoreCase = true) }
                if (candidates.isEmpty()) { sink.setComposing(""); sink.finishComposing(); clearWord(); emit() }
                else { highlighted = 0; show() }
            }
            next.isNotEmpty() -> offerNext()
            else -> emit()
        }
    }

    // ── The strip ───────────────────────────────────────────────────────────

    private fun chip(): String = when {
        sym != Sym.OFF -> "SYM"
        numberLock -> "123"
        shift == Shift.LOCK || fieldCaps == FieldCaps.CHARACTERS -> "ABC"
        capitalNext -> "Abc"
        else -> "abc"
    }

    private fun build(): StripState {
        val chip = chip()
        val exact = exactMode
        val add = addable() != null
        val symbolsKind = StripState.Kind.SYMBOLS
        return when {
            accents.isNotEmpty() -> StripState(symbolsKind, accents.map { (if (upper[len - 1]) it.uppercaseChar() else it).toString() }, accentAt, chip, false, exact)
            choices.size > 1 -> StripState(symbolsKind, choices.map { (if (upper[len - 1]) it.uppercaseChar() else it).toString() }, choice, chip, add, exact)
            sym != Sym.OFF -> StripState(symbolsKind, symbols, symAt, chip, false, exact)
            len > 0 && !exact -> StripState(StripState.Kind.WORDS, candidates.map(::label), highlighted, chip, add, false)
            len > 0 -> StripState(StripState.Kind.EMPTY, emptyList(), -1, chip, add, true)
            marks.isNotEmpty() -> StripState(StripState.Kind.PUNCTUATION, marks, markAt, chip, false, exact)
            next.isNotEmpty() -> StripState(StripState.Kind.NEXT_WORDS, next, nextAt, chip, false, exact)
            else -> StripState(StripState.Kind.EMPTY, emptyList(), -1, chip, false, exact)
        }
    }

    private fun emit() {
        if (sym == Sym.OFF) symStepped = false
        current = build()
        onStrip(current)
    }

    private fun before(n: Int): String = sink.textBeforeCursor(n).toString()

    companion object {
        /** Longest word composed key by key. */
        private const val MAX_KEYS = 48
        /** How much text before the cursor the context is read from. */
        private const val CONTEXT_CHARS = 160
        /** Uses a word added from the strip counts as. */
        private const val ADDED_USES = 5

        /** Sentence marks in the order offered when the user set none and nothing is learned. */
        private val DEFAULT_MARKS = listOf(".", ",", "?", "!")
        /** Marks that go right after a word, with the space after them. */
        private val SPACED_MARKS = setOf(".", ",", "?", "!", ";", ":")
        private val CLOSERS = setOf('.', ',', '?', '!', ';', ':', ')', '\'', '"')

        /** Accented forms of each base letter. */
        private val ACCENTS = mapOf(
            'a' to "áàâäãåæā", 'c' to "çćč", 'd' to "ďð", 'e' to "éèêëēęě", 'g' to "ğ",
            'i' to "íìîïī", 'l' to "ł", 'n' to "ñńň", 'o' to "óòôöõøœō", 'r' to "ř",
            's' to "ßśš", 't' to "ťþ", 'u' to "úùûüūů", 'y' to "ýÿ", 'z' to "žźż",
        )
    }
}
