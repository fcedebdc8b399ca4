package com.bririren.twyn

import android.content.Context
import android.content.SharedPreferences

/**
 * The phrase library: [SLOTS] slots, each blank or holding a phrase. Kept in the app's own
 * preferences, so a phrase saved in [LibraryActivity] is there for the keyboard's library panel
 * and after a restart.
 *
 * Slot i is stored under the key "slot<i>"; a blank slot has no key at all.
 */
object Library {
    /** Number of slots: two pages of the panel on the tile's fourteen keys. */
    const val SLOTS = 28

    private const val FILE = "twyn.library"

    private var store: SharedPreferences? = null
    private val phrases = arrayOfNulls<String>(SLOTS)

    /** Reads every slot from storage; later calls read it again, so each caller sees the saved state. */
    fun load(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        synchronized(phrases) {
            store = sp
            for (slot in 0 until SLOTS) phrases[slot] = sp.getString(key(slot), null)?.takeUnless { it.isBlank() }
        }
    }

    /** The phrase in [slot], or null for a blank slot. */
    fun get(slot: Int): String? = synchronized(phrases) { phrases.getOrNull(slot) }

    /** Saves [text] into [slot]; an empty (or blank) text empties the slot. */
    fun set(slot: Int, text: String) {
        // A slot outside the library has nowhere to go.
        if (slot !in 0 until SLOTS) return
        synchronized(phrases) {
            val phrase = text.takeUnless { it.isBlank() }
            phrases[slot] = phrase
            store?.edit()?.apply {
                if (phrase == null) remove(key(slot)) else putString(key(slot), phrase)
            }?.apply()
        }
    }

    /** Every slot in order, null for a blank one: the items of the panel's library tab. */
    fun items(): List<String?> = synchronized(phrases) { phrases.toList() }

    private fun key(slot: Int) = "slot$slot"
}
