/*
 * Tests the engine's three key maps, TILE, QWERTY and T9, plus one OnScreenLayout case. They cover
 * how letters (accented and capital ones too) land on key indices, how words become byte key
 * sequences, when a word counts as typeable, how compare orders sequences, and how keys, rows and
 * labels are numbered. Most expectations come from keyOf or sequence on the same map, so they
 * check that calls agree rather than fixing indices.
 */
package com.bririren.twyn

import com.bririren.twyn.engine.KeyMap
import com.bririren.twyn.engine.OnScreenLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyMapTest {
    private val tile = KeyMap.TILE

    @Test
    fun accentsFoldOntoTheirBaseLetter() {
        // The folds include a ligature and ß, so æ and ß land on the keys of the single letters a
        // and s.
        for (map in listOf(KeyMap.TILE, KeyMap.QWERTY, KeyMap.T9)) {
            for ((accented, base) in listOf('é' to 'e', 'Å' to 'a', 'æ' to 'a', 'ø' to 'o', 'ü' to 'u', 'ñ' to 'n', 'ç' to 'c', 'ß' to 's')) {
                assertEquals("$map $accented", map.keyOf(base), map.keyOf(accented))
            }
            // No map has a key for a digit or the apostrophe, so keyOf answers -1.
            assertEquals(-1, map.keyOf('1'))
            assertEquals(-1, map.keyOf('\''))
        }
        // On the tile q and w share a key, and case is ignored, so capital W lands on q's key.
        assertEquals(tile.keyOf('q'), tile.keyOf('W'))
        // Keys count from 0 with label(0) being "2", so the 7 key has index 5.
        assertEquals(5, KeyMap.T9.keyOf('s'))      // pqrs is the 7 key
    }

    @Test
    fun sequenceSkipsWhatHasNoKey() {
        // The capital D folds and the apostrophe is dropped, so "Don't" gives the four bytes of
        // "dont".
        val expected = "dont".map { tile.keyOf(it).toByte() }.toByteArray()
        assertArrayEquals(expected, tile.sequence("Don't"))
        assertArrayEquals(tile.sequence("resume"), tile.sequence("résumé"))
        // The pangram holds all 26 letters, so 26 distinct bytes prove QWERTY gives each letter
        // its own key.
        assertEquals(26, KeyMap.QWERTY.sequence("the quick brown fox jumps over the lazy dog").toSet().size)
    }

    @Test
    fun typeableNeedsAKeyForEveryLetter() {
        assertTrue(tile.typeable("naïve"))
        assertTrue(tile.typeable("don't"))
        assertTrue(KeyMap.T9.typeable("Søren"))
        // At least one letter is needed, so "" and a lone apostrophe fail; one digit or a
        // non-Latin letter also fails the word.
        assertFalse(tile.typeable(""))
        assertFalse(tile.typeable("'"))
        assertFalse(tile.typeable("b2b"))
        assertFalse(tile.typeable("東京"))
    }

    @Test
    fun compareOrdersKeyByKeyWithPrefixesFirst() {
        fun cmp(a: IntArray, b: IntArray): Int {
            val x = a.map { it.toByte() }.toByteArray()
            val y = b.map { it.toByte() }.toByteArray()
            return KeyMap.compare(x, 0, x.size, y, 0, y.size)
        }
        // A prefix sorts before its extensions, and the first differing key decides: [3,5,9] <
        // [3,6] because 5 < 6, and [13] > [2,13] because 13 > 2.
        assertTrue(cmp(intArrayOf(3), intArrayOf(3, 0)) < 0)
        assertTrue(cmp(intArrayOf(3, 5, 9), intArrayOf(3, 6)) < 0)
        assertTrue(cmp(intArrayOf(13), intArrayOf(2, 13)) > 0)
        assertEquals(0, cmp(intArrayOf(1, 2), intArrayOf(1, 2)))
        val buf = byteArrayOf(9, 1, 2, 9)
        // Each side is given as offset and length, so bytes 1..2 of buf, [1,2], equal the other
        // array.
        assertEquals(0, KeyMap.compare(buf, 1, 2, byteArrayOf(1, 2), 0, 2))
    }

    @Test
    fun keysRunRowByRowAndSlotsAreNamedByThem() {
        for (map in listOf(KeyMap.TILE, KeyMap.QWERTY, KeyMap.T9)) {
            // Keys are numbered 0 to keyCount-1 in row order, each exactly once.
            assertEquals((0 until map.keyCount).toList(), map.rows.flatMap { it.toList() })
            assertTrue(map.keyCount <= 31)
            for (c in 'a'..'z') assertTrue("$map $c", map.keyOf(c) >= 0)
        }
        assertEquals("2", KeyMap.T9.label(0))
        assertEquals("QW", tile.label(0))
        // Index keyCount + 1 has the label "2·ER", unlike the plain letter labels such as "QW".
        assertEquals("2\u00b7ER", tile.label(tile.keyCount + 1))
        assertEquals(3, KeyMap.T9.columns)
        // Custom rows on four lines put the function row below the fourth.
        val four = OnScreenLayout.forRows(KeyMap.QWERTY, listOf("qwertyuiop", "asdfghjkl", "zxcvb", "nm"))
        assertEquals(4f, four.keys.first { it.kind == OnScreenLayout.Kind.SPACE }.y)
    }
}
