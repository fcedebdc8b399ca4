/*
 * Tests how Languages, Prefs and Engine handle languages from download packages. Covered: a
 * package installed with LanguageDownload and the switch toast its broadcast brings, picking a
 * language from the mode chip or the settings row, a package that cannot be loaded, and a missing
 * language that sends the user to the store. Harness drives the keyboard service, and h.idle runs
 * the main looper so broadcasts are delivered. Engine loads in the background, so each test calls
 * Engine.await before reading Engine.language.
 */
package com.bririren.twyn

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** English built in, other languages as installed download packages (the stand-in: stubs/lang-da). */
@RunWith(RobolectricTestRunner::class)
class LanguagesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Languages is reached statically, so forget runs before each test to drop what an earlier
     * test installed or noticed.
     */
    @Before
    fun fresh() = Languages.forget()

    /**
     * The expected toast text, built from the resource and the language's display name.
     */
    private fun switched(language: String) = app.getString(R.string.language_switched, Languages.name(language))

    @Test
    fun newDownloadIsNoticedOnceSwitchedToAndTypedIn() {
        val h = Harness("tile")
        assertEquals("en", Engine.language)
        LanguageDownload.install(app, "da")
        h.idle()
        // Prefs changes as soon as the broadcast is handled, but the engine only reports Danish
        // after await.
        assertEquals(switched("da"), ShadowToast.getTextOfLatestToast())
        assertEquals("da", Prefs(app).language)
        Engine.await()
        assertEquals("da", Engine.language)
        // Restart before typing so the word goes through the newly loaded data; the assertion
        // message lists what was offered.
        h.restart()
        h.type("ikke")
        assertTrue(h.state.items.toString(), "Ikke" in h.state.items)
        // The same package replaced is no new arrival.
        val shown = ShadowToast.shownToastCount()
        // A replaced broadcast for the same package must not toast again, so the toast count stays
        // unchanged.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", Languages.packageOf("da"), null)))
        h.idle()
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    @Test
    fun downloadAlreadyChosenIsNoChangeButLoads() {
        // commit writes at once, so the Harness already reads Danish as chosen; the engine still
        // starts in English because no package is installed yet.
        Prefs(app).sp.edit().putString("language", "da").commit()
        val h = Harness("tile")
        assertEquals("en", Engine.language)
        LanguageDownload.install(app, "da")
        h.idle()
        // Danish was already chosen, so there is nothing to announce and noticeDownloads returns
        // null, yet the engine still loads it.
        val notice = Languages.noticeDownloads(app)
        assertEquals(null, notice)
        Engine.await()
        assertEquals("da", Engine.language)
    }

    @Test
    fun modeChipOffersTheNextLanguage() {
        // Installed before the Harness exists, so the keyboard starts straight in Danish.
        LanguageDownload.install(app, "da")
        val h = Harness("tile")
        assertEquals("da", Engine.language)
        h.tapModeChip()
        @Suppress("UNCHECKED_CAST")
        val items = PanelView::class.java.getDeclaredField("items").apply { isAccessible = true }.get(h.panel) as List<String>
        // After Danish, going round past the languages not installed: English.
        assertEquals("English", items.last())
        h.layout()
        // Taps the centre of the last of the equally wide items: with 4 items on 400 px, (4 - 0.5)
        // * 400 / 4 = 350.
        h.tap(h.panel, (items.size - 0.5f) * h.panel.width / items.size, h.panel.height / 2f)
        assertEquals("en", Prefs(app).language)
        Engine.await()
        assertEquals("en", Engine.language)
    }

    @Test
    fun brokenDownloadFallsBackToEnglish() {
        // Installs files that cannot be loaded: 64 bytes of filler for the lexicon and empty model
        // files. Prefs names Danish, but the engine stays English and still offers English words.
        LanguageDownload.install(app, "da", mapOf("da.lex" to ByteArray(64) { 7 }, "da.lm" to ByteArray(0), "da.chr" to ByteArray(0)))
        val h = Harness("tile", mapOf("language" to "da"))
        assertEquals("en", Engine.language)
        h.type("hello")
        assertTrue(h.state.items.toString(), "Hello" in h.state.items)
    }

    private fun languageRow(): ChoicePreference {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_frame) as PreferenceFragmentCompat
        return fragment.findPreference("language")!!
    }

    /** Picks [language] in the row's chooser, as a tap on it does. */
    private fun choose(row: ChoicePreference, language: String) {
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, Prefs.LANGUAGES.indexOf(language), 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installedLanguageIsListedAndChoosingItReloads() {
        LanguageDownload.install(app, "da")
        val row = languageRow()
        // Row 1 is the installed Danish; row 2, German, is labelled as not installed.
        assertEquals(app.getString(R.string.language_da), row.labels[1])
        assertEquals(app.getString(R.string.language_not_installed, app.getString(R.string.language_de)), row.labels[2])
        choose(row, "da")
        assertEquals("da", Prefs(app).language)
        Engine.await()
        assertEquals("da", Engine.language)
    }

    @Test
    fun missingLanguageOpensTheStoreInsteadOfSwitching() {
        val row = languageRow()
        choose(row, "de")
        val offer = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the offer starts the store; idle lets the click go through the main looper.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val store = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=${Languages.packageOf("de")}", store.dataString)
        // Chosen, waiting for the download: English is typed meanwhile.
        assertEquals("de", Prefs(app).language)
        // The preference keeps German while effective falls back to English, since German is not
        // installed.
        assertEquals("en", Languages.effective(app))
        assertTrue(row.summary.toString().contains(Languages.downloadName("de")))
    }
}
