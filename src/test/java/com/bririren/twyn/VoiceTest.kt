/*
 * These tests check the mic key and the voice settings row against a fake recognition service and
 * a fake voice input method. recognizer registers a service that answers the recognition interface
 * and may grant the microphone. listen taps the mic and returns the newest shadow recognizer, so a
 * test can feed it partial results, final results or errors. voiceKeyboard installs one voice
 * input method, which may or may not be enabled. voiceRow builds a fresh settings screen each
 * time, so its summary reflects whatever state the test has set up so far.
 */
package com.bririren.twyn

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The mic key dictates through the device's recognizer, asks for the microphone, or points to a voice keyboard. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun quiet() = Voice.cancel()

    /** The device's speech recognition service; the microphone granted or not. */
    private fun recognizer(mic: Boolean) {
        val service = ComponentName("org.example.speech", "org.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        // The intent filter for RecognitionService.SERVICE_INTERFACE is what makes the package
        // manager report a recognizer.
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // With mic false the permission is left ungranted, which drives the asking path.
        if (mic) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun heard(words: String) = Bundle().apply {
        // This has the shape SpeechRecognizer results take: a list of hypotheses under
        // RESULTS_RECOGNITION, here holding just one.
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
    }

    private fun listen(): Pair<Harness, org.robolectric.shadows.ShadowSpeechRecognizer> {
        recognizer(mic = true)
        val h = Harness("tile")
        h.tapMic()
        // Every caller relies on listening having started at this point.
        assertTrue(Voice.listening)
        return h to shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun micKeyDictatesIntoTheField() {
        val (h, r) = listen()
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, r.lastRecognizerIntent.action)
        r.triggerOnPartialResults(heard("hello"))
        // A partial result is only shown on the strip and is not typed into the field.
        assertEquals("hello", h.strip.listening)
        r.triggerOnResults(heard("hello world"))
        h.idle()
        // The final "hello world" reaches the field capitalized and followed by a space.
        assertEquals("Hello world ", h.text)
        assertFalse(Voice.listening)
        // A final result ends the session and clears the strip text.
        assertNull(h.strip.listening)
    }

    @Test
    fun recognizerErrorShowsItsMessageAndStops() {
        val (h, r) = listen()
        r.triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        h.idle()
        // ERROR_NETWORK is shown as the voice_connection message in a toast.
        assertEquals(app.getString(R.string.voice_connection), ShadowToast.getTextOfLatestToast())
        assertFalse(Voice.listening)
        assertNull(h.strip.listening)
        // After an error nothing is typed.
        assertEquals("", h.text)
    }

    @Test
    fun withoutTheMicTheKeyAsksThenListensWhenBack() {
        recognizer(mic = false)
        val h = Harness("tile")
        h.tapMic()
        // Without the permission the tap starts no session; it launches the permission activity
        // instead.
        assertFalse(Voice.listening)
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(VoicePermissionActivity::class.java.name, ask.component!!.className)
        // The activity is built from the captured intent, and setup runs the lifecycle that makes
        // the permission request.
        val activity = Robolectric.buildActivity(VoicePermissionActivity::class.java, ask).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The grant comes before the result callback, so that any permission check made during the
        // callback passes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(activity.isFinishing)
        // The keyboard is back in the field.
        h.restart()
        // Listening starts on return without a second tap of the mic key.
        assertTrue(Voice.listening)
    }

    /** An installed voice input method, enabled or not. */
    private fun voiceKeyboard(enabled: Boolean) {
        val info = InputMethodInfo(ResolveInfo().apply {
            nonLocalizedLabel = "Dictation"
            serviceInfo = ServiceInfo().apply {
                packageName = "org.example.voice"; name = "org.example.voice.Ime"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.voice" }
            }
        }, false, null, listOf(InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeMode("voice").build()), 0, false)
        val imm = shadowOf(app.getSystemService(InputMethodManager::class.java))
        imm.setInputMethodInfoList(listOf(info))
        // The method is always installed; only the enabled list changes.
        imm.setEnabledInputMethodInfoList(if (enabled) listOf(info) else emptyList())
    }

    private fun voiceRow(): Preference {
        // A new activity is built on each call, so the summary is worked out again from the
        // current package and permission state.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_frame) as PreferenceFragmentCompat
        return fragment.findPreference("voice")!!
    }

    @Test
    fun settingsRowSaysWhichWayIsInUse() {
        // With no recognizer and no voice keyboard, the row says that no voice input is available.
        assertEquals(app.getString(R.string.voice_none), voiceRow().summary)
        voiceKeyboard(enabled = false)
        val off = voiceRow()
        // The name "Dictation" comes from the ResolveInfo's nonLocalizedLabel.
        assertEquals(app.getString(R.string.voice_keyboard_off, "Dictation"), off.summary)
        off.performClick()
        // Clicking the row while the keyboard is disabled opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(app).nextStartedActivity.action)
        voiceKeyboard(enabled = true)
        assertEquals(app.getString(R.string.voice_uses_keyboard, "Dictation"), voiceRow().summary)
        // A recognizer comes first; the microphone decides between asking and using it.
        recognizer(mic = false)
        assertEquals(app.getString(R.string.voice_allow_mic), voiceRow().summary)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The same setup gives voice_uses_phone once RECORD_AUDIO is granted, even though the
        // voice keyboard is still enabled.
        assertEquals(app.getString(R.string.voice_uses_phone), voiceRow().summary)
    }
}
