/*
 * Drives the keyboard end to end: each test builds a fresh Harness, which writes its prefs,
 * restarts the Engine for the chosen keyboard and starts TwynService on an EditText. The test then
 * sends key events, taps and swipes and checks the field's text and the strip's state. Many tests
 * read a strip item before acting and expect that item in the text, so they hold whatever order
 * the predictor ranks rather than fixed words. Holds run the main looper past the hold time, so a
 * hold and a tap of the same key reach the service as different gestures.
 */
package com.bririren.twyn

import android.view.KeyEvent
import com.bririren.twyn.engine.Composer
import com.bririren.twyn.engine.Context
import com.bririren.twyn.engine.EmojiTable
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.OnScreenLayout
import com.bririren.twyn.engine.StripState
import com.bririren.twyn.engine.Symbols
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Typing through TwynService, KeyRouter and the Composer, as the keys, the screen and the strip drive them. */
@RunWith(RobolectricTestRunner::class)
class ComposerTest {
    private val step = KeyEvent.KEYCODE_CTRL_LEFT   // the tile's cycle key: a hold steps, a tap switches mode

    @Test
    fun engineLoadsEnglishOnTheTileAndPredicts() {
        Harness("auto")
        // Engine.await() waits for loading and may give null; the not-null assertion fails the
        // test if no predictor was loaded for the "auto" keyboard.
        val p = Engine.await()!!
        assertTrue(p.layout.isTile)
        // The keys are the whole sequence for "hello", so words() is asked with len equal to its
        // size and may offer exact matches, completions and slips.
        val keys = p.layout.sequence("hello")
        assertTrue(p.words(keys, keys.size, Context.START).any { it.word.equals("hello", ignoreCase = true) })
        // The trailing space makes "thank" the previous word in the context; nextWords sorts by
        // descending score, so first() is the top-ranked next word.
        assertEquals("you", p.nextWords(Context.of("thank ", p.lexicon, p.lm), 3).first().word)
    }

    @Test
    fun tileTypesAWordAndOffersNextWords() {
        val h = Harness("tile")
        h.type("hello")
        assertEquals(StripState.Kind.WORDS, h.state.kind)
        // The first highlighted word shows capitalised because the Harness field asks for sentence
        // capitals and nothing is typed before it.
        assertEquals("Hello", h.state.items[h.state.highlighted])
        h.type(" ")
        assertEquals("Hello ", h.text)
        assertEquals(StripState.Kind.NEXT_WORDS, h.state.kind)
        assertTrue(h.state.items.isNotEmpty())
    }

    @Test
    fun spaceAgainTakesTheNextWordOrTypesAPeriod() {
        val h = Harness("tile")
        h.type("hello ")
        // The first next word is read before the second space, because that space writes it and
        // the strip then changes.
        val next = h.state.items[0]
        h.type(" ")
        assertEquals("Hello $next ", h.text)
        // With double_space_period on, the same two spaces give a period instead of the next word.
        val dot = Harness("tile", mapOf("double_space_period" to true))
        dot.type("hello  ")
        assertEquals("Hello. ", dot.text)
    }

    @Test
    fun cycleAfterAWordWritesSentenceMarks() {
        val h = Harness("tile")
        h.type("how are you ")
        // A hold of the cycle key after a finished word puts a sentence mark before its space; a
        // second hold swaps that mark for the next one.
        h.key(step, hold = true)
        assertEquals("How are you? ", h.text)
        assertEquals(StripState.Kind.PUNCTUATION, h.state.kind)
        h.key(step, hold = true)
        assertEquals("How are you. ", h.text)
        // The "i" after a period comes out capitalised, so the mark also sets the next sentence
        // start.
        h.type("i")
        assertEquals("How are you. I", h.text)
    }

    @Test
    fun steppingTakesAnotherWord() {
        val h = Harness("tile")
        h.type("hel")
        // One hold moves the highlight from item 0 to item 1, and the space then writes the
        // highlighted word and not the first.
        val second = h.state.items[1]
        h.key(step, hold = true)
        assertEquals(1, h.state.highlighted)
        h.type(" ")
        assertEquals("$second ", h.text)
    }

    @Test
    fun fullKeyboardTypesASentenceWithACapital() {
        val h = Harness("full")
        h.type("this is good ")
        assertEquals("This is good ", h.text)
        // Caps lock turned off after "NO ": the sentence after "?" gets its capital, until shift takes it off there.
        val tile = Harness("tile")
        repeat(3) { tile.key(KeyEvent.KEYCODE_SHIFT_LEFT) }   // the first takes the sentence start's capital off
        tile.type("no ")
        tile.key(KeyEvent.KEYCODE_SHIFT_LEFT)
        tile.key(KeyEvent.KEYCODE_ALT_LEFT)
        // ALT then U writes "?" after the capitalised word and ahead of its space, and the next
        // letter would again be a capital.
        tile.key(KeyEvent.KEYCODE_U)
        assertEquals("NO? ", tile.text)
        assertTrue(tile.composer.capitalNext)
        tile.key(KeyEvent.KEYCODE_SHIFT_LEFT)
        tile.type("thanks")
        assertEquals("NO? thanks", tile.text)
    }

    @Test
    fun keypadTypesAWordOnItsDigits() {
        val h = Harness("t9")
        // "43556" are the keypad digits for hello, and the space maps to the 0 key, which ends the
        // word.
        h.pad("43556 ")
        assertEquals("Hello ", h.text)
        // The word row pans under the finger, away from the highlighted first word.
        h.pad("4")
        // A pan of 300 px left on a 360 px wide view should leave a positive rowScroll; the
        // strip's items are the failure message.
        assertTrue(h.state.items.toString(), h.panRow(-300f, 360) > 0f)
    }

    @Test
    fun onScreenKeysTypeAWordByTaps() {
        val h = Harness("none")
        // Each letter is tapped at its key's centre after a fresh layout, so only taps drive the
        // touch composer.
        h.tapWord("hello ")
        assertEquals("Hello ", h.text)
    }

    @Test
    fun stripTapAndSideKeyTakeWords() {
        // With right_word_key set to "sym", ALT takes the strip's RIGHT item while next words
        // show.
        val h = Harness("tile", mapOf("right_word_key" to "sym"))
        h.type("hel")
        val tapped = h.state.items[1]
        h.tapItem(1)
        assertEquals("$tapped ", h.text)
        assertEquals(StripState.Kind.NEXT_WORDS, h.state.kind)
        val right = h.state.items[StripState.RIGHT]
        h.key(KeyEvent.KEYCODE_ALT_LEFT)
        assertEquals("$tapped $right ", h.text)
        // A quick second tap is a tap of its own.
        val next = h.state.items[StripState.CENTRE]
        h.tapItem(StripState.CENTRE)
        // The 150 ms pause lets time pass between the two taps on the centre item, and the text
        // must then hold both words.
        h.idle(150)
        val after = h.state.items[StripState.CENTRE]
        h.tapItem(StripState.CENTRE)
        assertEquals("$tapped $right $next $after ", h.text)
    }

    @Test
    fun backspaceTakesBackAKeyThenTheWordBeforeComesBack() {
        val h = Harness("tile")
        h.type("hello")
        // A delete while composing takes off one key only, so four characters remain and the word
        // is still being composed.
        h.key(KeyEvent.KEYCODE_DEL)
        assertEquals(4, h.text.length)
        assertTrue(h.composer.composing)
        h.type("o ")
        // Deleting the space after a written word brings that word back into composition, with it
        // as the strip's first item.
        h.key(KeyEvent.KEYCODE_DEL)
        assertEquals("Hello", h.text)
        assertEquals("Hello", h.state.items[0])
    }

    @Test
    fun aWordTakenTwiceComesFirst() {
        val h = Harness("tile")
        h.type("hel")
        val target = h.state.items[1].lowercase()
        h.key(step, hold = true)
        h.type(" hel")
        // The target is stepped to on the second pass by as many holds as its index, so it is
        // taken twice before the third check.
        repeat(h.state.items.indexOfFirst { it.lowercase() == target }) { h.key(step, hold = true) }
        h.type(" hel")
        assertEquals(target, h.state.items[0].lowercase())
    }

    @Test
    fun modeKeyCyclesKeptModesAndTheFieldKeepsItsMode() {
        val h = Harness("tile", mapOf("cycle_modes" to setOf("words", "numbers")))
        // A tap of the cycle key switches among the kept modes, here words and numbers only.
        h.key(step)
        assertEquals(Composer.TypingMode.NUMBERS, h.composer.typingMode)
        h.key(step)
        assertEquals(Composer.TypingMode.WORDS, h.composer.typingMode)
        h.key(step)
        // After a restart of input, the field still has the numbers mode it was left in, and "h"
        // types its key's digit.
        h.restart()
        assertEquals(Composer.TypingMode.NUMBERS, h.composer.typingMode)
        assertEquals("123", h.state.modeChip)
        h.type("h")
        assertEquals("6", h.text)
    }

    @Test
    fun exactModeTypesAnUnknownWordWhichCanBeAdded() {
        val h = Harness("tile")
        // Without cycle_modes set, one tap of the cycle key enters exact mode.
        h.key(step)
        assertTrue(h.composer.exactMode)
        val p = h.composer.predictor
        var soFar = ""
        for (c in "twyn") {
            val key = KeyMap.TILE.keyOf(c)
            // Each press of a letter key steps to the next letter in the predictor's order after
            // the letters so far, so index+1 presses land on the wanted one.
            repeat(p.letters(key, soFar).indexOf(c) + 1) { h.key(KeyEvent.KEYCODE_A + (KeyMap.TILE.firstLetter(key) - 'a')) }
            soFar += c
        }
        assertEquals("Twyn", h.text)
        assertTrue(h.state.canAddWord)
        // The edge chip adds the typed word while canAddWord is set, and the user model then knows
        // it.
        h.tapEdgeChip()
        assertTrue(p.user.isKnown("twyn"))
        h.type(" ")
        assertEquals("Twyn ", h.text)
    }

    @Test
    fun forgettingAWordFromTheStrip() {
        val h = Harness("tile")
        h.type("hel")
        val word = h.state.items[1]
        // The drag long-presses the item, then moves it to the strip's right edge and lets go
        // there.
        h.dragToTrash(1)
        assertFalse(h.state.items.contains(word))
        assertTrue(word.lowercase() in h.composer.predictor.user.forgotten)
    }

    @Test
    fun heldLettersGiveSymbolsOrAccents() {
        val tile = Harness("tile")
        // Held on the tile, a letter key gives its digit; held on the full keyboard with
        // hold_accents on, it accents the letter typed.
        tile.key(KeyEvent.KEYCODE_H, hold = true)
        assertEquals("6", tile.text)
        val full = Harness("full", mapOf("hold_accents" to true))
        full.type("caf")
        full.key(KeyEvent.KEYCODE_E, hold = true)
        assertEquals("Café", full.text)
        assertTrue(full.composer.accenting)
    }

    @Test
    fun symKeyThenALetterTypesItsPrintedSymbol() {
        val h = Harness("tile")
        h.key(KeyEvent.KEYCODE_ALT_LEFT)
        assertEquals("SYM", h.state.modeChip)
        // After the sym key, Q writes its printed symbol and the mode chip goes back to letters,
        // so the sym key covers one key.
        h.key(KeyEvent.KEYCODE_Q)
        assertEquals(KeyMap.TILE.printed[0], h.text)
        assertEquals("abc", h.state.modeChip)
        h.key(KeyEvent.KEYCODE_ALT_LEFT)
        h.key(KeyEvent.KEYCODE_Q, hold = true)   // the hold of a symbol already typed adds none
        assertEquals(KeyMap.TILE.printed[0].repeat(2), h.text)
    }

    @Test
    fun panelPicksLandInTheField() {
        val h = Harness("tile")
        // Slot 0 of the Library holds the phrase that the panel's third tab is expected to write.
        Library.set(0, "see you soon")
        h.tapEdgeChip()
        h.key(KeyEvent.KEYCODE_Q)
        assertTrue(h.text in EmojiTable.panel)
        for ((tab, wanted) in listOf(1 to Symbols.panel(KeyMap.TILE)[0], 2 to " see you soon")) {
            h.tapEdgeChip()
            h.layout()
            // Panel tabs sit at quarter widths of the panel; the tap lands 5 px inside tab 1
            // (symbols) or tab 2 (library).
            h.tap(h.panel, h.panel.width / 4f * tab + 5, 5f)
            val was = h.text
            h.key(KeyEvent.KEYCODE_Q)
            assertEquals(was + wanted, h.text)
        }
        // With the panel kept open, two quick picks both land.
        val keep = Harness("tile", mapOf("keep_panel_open" to true))
        keep.tapEdgeChip()
        keep.layout()
        val x = keep.panel.width / KeyMap.TILE.columns / 2f
        // The x is the centre of the first column; the y is 60 dp scaled to pixels by the
        // display's density.
        val y = (34 + 4 + 22) * keep.panel.resources.displayMetrics.density
        keep.tap(keep.panel, x, y)
        val first = keep.text
        // With keep_panel_open, the 150 ms pause between picks lets both land, so the text is two
        // panel emoji in a row.
        keep.idle(150)
        keep.tap(keep.panel, x, y)
        assertTrue(first in EmojiTable.panel && keep.text.removePrefix(first) in EmojiTable.panel)
    }

    @Test
    fun swipeWritesItsWord() {
        val h = Harness("none")
        h.swipe("hello")
        assertEquals("Hello", h.text)
        assertEquals(StripState.Kind.WORDS, h.state.kind)
        h.tap(h.keyOf(OnScreenLayout.Kind.SPACE))
        assertEquals("Hello ", h.text)
        // A contact is swiped to only while contacts are suggestions.
        h.composer.predictor.user.setContacts(listOf("Zorblat"))
        // The predictor reads useContacts at each call, so turning it off after setting the
        // contacts hides the contact at the next swipe.
        h.composer.predictor.settings.useContacts = false
        h.swipe("zorblat")
        assertFalse(h.state.items.toString(), "Zorblat" in h.state.items)
    }

    @Test
    fun shortcutExpansionIsOfferedAndTaken() {
        val h = Harness("tile")
        h.composer.predictor.user.setShortcut("omw", "on my way")
        h.type("omw")
        // The shortcut's expansion is offered on the strip with a sentence capital, and tapping it
        // writes it with a space.
        val at = h.state.items.indexOf("On my way")
        h.tapItem(at)
        assertEquals("On my way ", h.text)
    }

    @Test
    fun dictatedTextIsSpaced() {
        val h = Harness("tile")
        h.type("hi")
        // Dictated text after a word being composed writes that word capitalised first, then adds
        // spaces around the dictation.
        h.composer.dictated("there friend")
        assertEquals("Hi there friend ", h.text)
    }
}
