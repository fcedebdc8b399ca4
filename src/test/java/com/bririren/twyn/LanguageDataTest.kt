package com.bririren.twyn

import com.bririren.twyn.engine.CharModel
import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.LanguageModel
import com.bririren.twyn.engine.Lexicon
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.nio.ByteBuffer

/** The data tools/gen_lang.py makes, read by the engine's own loaders. */
class LanguageDataTest {
    private fun read(path: String) = ByteBuffer.wrap(File(path).readBytes())
    private val lexicon = Lexicon.load(read("src/main/assets/en.lex"), KeyMap.TILE)

    @Test
    fun everyWordIsFoundInTheStoredTileOrder() {
        // find binary-searches the stored order, so a word filed out of KeyMap.compare's order is lost.
        for (id in 0 until lexicon.size) assertEquals(lexicon.word(id), id, lexicon.find(lexicon.word(id)))
    }

    @Test
    fun completionIndexAgreesWithTheWalkedRange() {
        val prefixes = HashSet<List<Byte>>()
        for (id in 0 until lexicon.size) {
            val seq = KeyMap.TILE.sequence(lexicon.word(id))
            for (n in 1..minOf(4, seq.size)) prefixes.add(seq.take(n))
        }
        for (prefix in prefixes) {
            val seq = prefix.toByteArray()
            // The walk: every longer entry starting with the prefix, commonest first, the first met on a tie.
            val walked = (0 until lexicon.size)
                .filter { lexicon.startsWith(it, seq) && lexicon.sequenceLength(it) > seq.size }
                .sortedWith(compareByDescending<Int> { lexicon.logProb(it) }.thenBy { it })
                .take(Lexicon.COMPLETIONS_PER_PREFIX)
            assertArrayEquals(prefix.toString(), walked.toIntArray(), lexicon.completions(seq))
        }
    }

    @Test
    fun modelsShareTheLexiconsIds() {
        val lm = LanguageModel.load(read("src/main/assets/en.lm"))
        assertEquals(lexicon.size + lm.reserved, lm.vocab)
        val thank = lm.lmId(lexicon.find("thank"))
        val next = lm.nextWords(LanguageModel.BOS, thank, 3).map { lexicon.word(lm.lexiconId(it.first)) }
        assertEquals("you", next.first())
        // A sentence opens with a capitalised "I" far more often than with "of".
        assertTrue(lm.logP(0, 0, lm.lmId(lexicon.find("I"))) > lm.logP(0, 0, lm.lmId(lexicon.find("of"))))
    }

    @Test
    fun charModelSpellsAmbiguousKeys() {
        val chars = CharModel.load(read("src/main/assets/en.chr"))
        val keys = { word: String -> word.map { KeyMap.TILE.cap(KeyMap.TILE.keyOf(it)) } }
        assertEquals("the", chars.spell(keys("the")))
        assertEquals(listOf('u', 'i'), chars.best("q", "ui"))
        assertEquals("", chars.extraLetters)
        val danish = CharModel.load(read("stubs/lang-da/da.chr"))
        assertEquals("æøå", danish.extraLetters)
    }
}
