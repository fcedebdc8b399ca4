/*
 * Tests that each PredictorSettings switch changes what Predictor offers. The Predictor is built
 * from the bundled English lexicon, language model and char model, plus a fresh UserModel. Each
 * check finds a word, flips one switch or user entry, and finds the word gone or newly present.
 * JUnit makes a new instance for each test, so switches and user entries set in one test do not
 * reach another.
 */
package com.bririren.twyn

import com.bririren.twyn.engine.CharModel
import com.bririren.twyn.engine.Context
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.LanguageModel
import com.bririren.twyn.engine.Lexicon
import com.bririren.twyn.engine.Predictor
import com.bririren.twyn.engine.UserModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

/** Each switch of PredictorSettings changes what the predictor offers. */
class PredictorTest {
    private fun read(name: String) = ByteBuffer.wrap(File("src/main/assets/$name").readBytes())
    private val p = Predictor(Lexicon.load(read("en.lex")), LanguageModel.load(read("en.lm")), CharModel.load(read("en.chr")), UserModel())

    /** Words offered for the tile keys of [typed]. */
    private fun offered(typed: String): List<String> {
        val keys = KeyMap.TILE.sequence(typed)
        // Completion of the whole tile key sequence at the start of text, lowercased so
        // capitalisation does not matter.
        return p.words(keys, keys.size, Context.START).map { it.word.lowercase() }
    }

    /**
     * The top five next words after text, lowercased.
     */
    private fun after(text: String) = p.nextWords(Context.of(text, p.lexicon, p.lm), 5).map { it.word.lowercase() }

    @Test
    fun offensiveWordsAndForgottenWordsAreLeftOut() {
        assertFalse(offered("damn").contains("damn"))
        // Offensive words are blocked until this switch is turned off.
        p.settings.blockOffensive = false
        assertTrue(offered("damn").contains("damn"))
        assertTrue(offered("hello").contains("hello"))
        // forget removes even a common dictionary word from the offers.
        p.user.forget("hello")
        assertFalse(offered("hello").contains("hello"))
    }

    @Test
    fun slipsContactsAndLearnedWordsFollowTheirSwitches() {
        // "hwllo": the w key sits next to the e key on the tile.
        assertTrue(offered("hwllo").contains("hello"))
        p.user.setContacts(listOf("Brigitta"))
        assertTrue(offered("brigitta").contains("brigitta"))
        // A learned word not in the lexicon is offered while learnWords is on.
        p.user.learnWord("twynny", 0L, 3)
        assertTrue(offered("twynny").contains("twynny"))
        p.settings.slipTolerance = false
        p.settings.useContacts = false
        p.settings.learnWords = false
        assertFalse(offered("hwllo").contains("hello"))
        assertFalse(offered("brigitta").contains("brigitta"))
        assertFalse(offered("twynny").contains("twynny"))
    }

    @Test
    fun nextWordsAndTheUsersPairsFollowTheirSwitches() {
        // A pair taught three times puts "zebra" after "thank" until learnPhrasing is off.
        repeat(3) { p.user.learnPair("thank", "zebra") }
        assertTrue(after("thank ").contains("zebra"))
        p.settings.learnPhrasing = false
        assertFalse(after("thank ").contains("zebra"))
        // With learned pairs off, the language model alone still gives next words.
        assertTrue(after("thank ").isNotEmpty())
        p.settings.nextWordSuggestions = false
        // With nextWordSuggestions off, nothing is offered at all.
        assertTrue(after("thank ").isEmpty())
    }
}
