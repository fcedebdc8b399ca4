/*
 * These tests check that words the engine learns while typing are saved to user.txt and come back
 * in a new engine, and that contact names and personal dictionary entries are offered as
 * suggestions. The Rows provider answers every query from the static ROWS table, keyed by the
 * URI's authority, so ROWS must be filled before the providers are created. The until helper polls
 * between idles because the engine loads user data on its own thread. The tests drive the engine
 * only through Harness typing, restart and idle, and then read its offered items.
 */
package com.bririren.twyn

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.UserDictionary
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What is learned from typing lives in the user file; contacts and the personal dictionary join the words. */
@RunWith(RobolectricTestRunner::class)
class UserDataTest {
    /**
     * The application context supplies filesDir for the saved user file and is where permissions
     * are granted.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** A provider stand-in answering every query with [ROWS] of its authority. */
    class Rows : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { ROWS[uri.authority]?.forEach { row -> addRow(projection!!.map { row[it] }) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Each row maps column names to values, and values may be null, as a dictionary word
         * without a shortcut needs.
         */
        val ROWS = HashMap<String, List<Map<String, String?>>>()
    }

    /** Idles until [done], for work the engine does on a thread of its own. */
    private fun Harness.until(done: () -> Boolean) {
        // This gives up after 100 rounds of 20 ms sleeps without failing, so the assertions that
        // follow report the failure.
        repeat(100) { if (done()) return; Thread.sleep(20); idle() }
    }

    @Test
    fun wordsLearnedWhileTypingAreSavedAndReadBackByANewEngine() {
        val h = Harness("full")
        h.type("zorblat ")
        h.restart()
        // The save comes a few seconds after the field closes.
        h.idle(5000)
        val file = File(app.filesDir, "user.txt").readText()
        // The surrounding tabs make the check match the whole word, not part of a longer entry.
        assertTrue(file, file.contains("\tzorblat\t"))
        val again = Harness("full")
        again.type("zorb")
        // The new Harness finds the word only by reading the saved file, since the first engine's
        // field is closed.
        assertTrue(again.state.items.toString(), "Zorblat" in again.state.items)
    }

    @Test
    fun contactsAndThePersonalDictionaryComeUpWhileTyping() {
        // Both the first name and the part after the hyphen are expected as offers below.
        ROWS[ContactsContract.AUTHORITY] = listOf(mapOf(ContactsContract.Contacts.DISPLAY_NAME to "Xanthippe Quill-Ravensworth"))
        // The shortcut row checks that typing "brb" offers the full phrase, not the shortcut
        // itself.
        ROWS[UserDictionary.AUTHORITY] = listOf(
            mapOf(UserDictionary.Words.WORD to "Quokkaville", UserDictionary.Words.SHORTCUT to null),
            mapOf(UserDictionary.Words.WORD to "be right back", UserDictionary.Words.SHORTCUT to "brb"),
        )
        // Both authorities use the same provider class, because query picks its rows by the URI's
        // authority.
        Robolectric.buildContentProvider(Rows::class.java).create(ContactsContract.AUTHORITY)
        Robolectric.buildContentProvider(Rows::class.java).create(UserDictionary.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val h = Harness("full", mapOf("contacts" to true))
        val user = Engine.await()!!.user
        // The words are checked in lowercase, though the offers below are capitalized.
        h.until { user.isKnown("ravensworth") && user.isKnown("quokkaville") }
        for ((keys, offered) in listOf("xanth" to "Xanthippe", "ravens" to "Ravensworth", "quokk" to "Quokkaville", "brb" to "be right back")) {
            // Each prefix is typed into a freshly restarted field, so earlier keys do not carry
            // over.
            h.restart()
            h.type(keys)
            assertTrue("$keys: ${h.state.items}", offered in h.state.items)
        }
    }
}
