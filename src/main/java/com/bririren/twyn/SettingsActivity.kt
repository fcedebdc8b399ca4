/*
 * Shows the app's settings screen in an activity that hosts a single preferences fragment. The
 * fragment builds every preference in onCreatePreferences, hiding or filling entries from the
 * detected hardware keyboard and the on-screen keyboard stored in Prefs. Change listeners return
 * true to let a value be saved or false to reject it. Where a change alters the layout, they post
 * a recreate or an engine restart so it runs only after the new value is stored. onResume picks up
 * language downloads finished while the screen was away. onRequestPermissionsResult undoes the
 * contacts switch when access is refused and refreshes the voice summary.
 */
package com.bririren.twyn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import com.bririren.twyn.engine.Milestone

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so whatever it sets is in place before the activity or a
        // restored fragment builds any view.
        Theme.apply(this)
        super.onCreate(savedInstanceState)
        Engine.start(this)

        // A bare frame that holds the preferences fragment.
        Screen.set(this, FrameLayout(this).apply { id = R.id.settings_frame })
        // After a recreate, such as those posted by the listeners below, the fragment manager
        // restores the existing fragment itself. Replacing it again here would add a second, fresh
        // fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_frame, SettingsFragment())
                .commit()
        }
    }

    /**
     * Preferences are wired on each creation, so every rule below is evaluated again after the
     * activity is recreated.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)

            findPreference<Preference>("setup")?.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), SetupActivity::class.java))
                true
            }

            // Accepting with space and the double-space period exclude each
            // other: turning on the first turns off the second.
            val doubleSpacePeriod = findPreference<SwitchPreferenceCompat>("double_space_period")
            val spaceAccepts = findPreference<SwitchPreferenceCompat>("space_accepts")
            // The listener below only sees user changes. This check covers values that were
            // already saved with both switches on, turning the period off when the screen opens.
            if (spaceAccepts?.isChecked == true) doubleSpacePeriod?.isChecked = false
            // The new value arrives as Any, so it is compared with true rather than used as a
            // Boolean.
            spaceAccepts?.setOnPreferenceChangeListener { _, on ->
                if (on == true) doubleSpacePeriod?.isChecked = false
                true
            }

            // Word keys: "none" plus the map keys this keyboard's style offers.
            // The left and right key never share the same key.
            val keyboard = Keyboards.detect(requireContext())
            val offered = KeyRouter.MapKey.offered(keyboard.layout.style)
            // keys and names are parallel lists: index 0 is "none" and its label, and each later
            // index pairs a map key id with its display name.
            val keys = listOf("none") + offered.map { it.id }
            val names = listOf(getString(R.string.key_none)) +
                offered.map { getString(keyName(it, keyboard.layout.isKeypad)) }
            val leftKey = findPreference<ChoicePreference>("left_word_key")
            val rightKey = findPreference<ChoicePreference>("right_word_key")
            // Each preference is paired with the other one, so one block wires both directions.
            // For example, if left holds SHIFT and the user picks SHIFT for right, the left key is
            // reset to "none".
            listOf(leftKey to rightKey, rightKey to leftKey).forEach { (mine, other) ->
                if (mine == null) return@forEach
                // Without a hardware keyboard there is nothing to choose.
                mine.isVisible = !keyboard.none
                mine.values = keys
                mine.labels = names
                mine.fallback = "none"
                mine.summaryFor = { key, name ->
                    if (key == "none") name else getString(R.string.word_key_summary, name)
                }
                mine.setOnPreferenceChangeListener { _, key ->
                    if (key != "none" && other?.current == key) other?.choose("none")
                    true
                }
            }

            // Touch modes join the cycle only with a hardware keyboard and an
            // on-screen keyboard in use.
            findPreference<ModesPreference>("cycle_modes")?.touchOffered =
                !keyboard.none &&
                Prefs(requireContext()).onScreen != "none"
            // Without an unambiguous hardware keyboard, hold-for-accents is only
            // shown with the full on-screen keyboard.
            findPreference<Preference>("hold_accents")?.isVisible =
                !(keyboard.none || keyboard.layout.ambiguous) || Prefs(requireContext()).onScreen == "full"

            // The on-screen keyboard choice; a change rebuilds the screen.
            findPreference<ChoicePreference>("on_screen")?.apply {
                // Order matters: each value pairs with the label at the same index in the list
                // below.
                values = listOf("compact", "full", "t9", "none")
                labels = listOf(
                    getString(R.string.keyboard_tile),
                    getString(R.string.keyboard_full),
                    getString(R.string.keyboard_t9),
                    getString(R.string.keyboard_none_virtual)
                )
                // With no stored choice, the preference falls back to whatever Prefs currently
                // reports.
                fallback = Prefs(requireContext()).onScreen
                setOnPreferenceChangeListener { _, choice ->
                    if (choice == "none" && keyboard.none) {
                        // No hardware keyboard: some keyboard has to stay.
                        Toast.makeText(requireContext(), R.string.keyboard_one_needed, Toast.LENGTH_LONG).show()
                        // Returning false rejects the change, so the stored choice stays as it
                        // was.
                        false
                    } else {
                        // Recreate once the value has been saved.
                        view?.post { activity?.recreate() }
                        true
                    }
                }
            }
            findPreference<AccentSeekBarPreference>("touch_height")?.apply {
                unit = R.string.percent
                updatesContinuously = true
            }
            // Letter lock is hidden with an unambiguous layout and the full or
            // no on-screen keyboard.
            val onScreen = Prefs(requireContext()).onScreen
            // An ambiguous layout always keeps the slider visible. An unambiguous layout with the
            // compact or t9 keyboard keeps it as well.
            if (!keyboard.layout.ambiguous && (onScreen == "full" || onScreen == "none")) {
                findPreference<AccentSeekBarPreference>("letter_lock_ms")?.isVisible = false
            }
            // Until it is saved, the slider shows the default from Prefs.
            findPreference<AccentSeekBarPreference>("letter_lock_ms")?.also {
                // contains is true only once the key has been written. Until then the slider is
                // seeded from Prefs.letterLockMs, converted to Int.
                if (!it.sharedPreferences!!.contains("letter_lock_ms")) {
                    it.value = Prefs(requireContext()).letterLockMs.toInt()
                }
                it.updatesContinuously = true
            }
            findPreference<ChoicePreference>("language")?.apply {
                // values are set here, and showLanguages builds labels from the same
                // Prefs.LANGUAGES list, so both stay aligned by index.
                values = Prefs.LANGUAGES
                showLanguages(this)
                setOnPreferenceChangeListener { _, choice ->
                    val language = choice as String
                    // An installed language is accepted and the engine restart is posted. A
                    // missing one is rejected, and the choice is only made if the user accepts the
                    // download dialog.
                    if (Languages.available(requireContext(), language)) {
                        // Restart the engine once the value has been saved.
                        view?.post { Engine.restart(requireContext()) }
                        true
                    } else {
                        // Not installed: offer the download instead of switching.
                        offerDownload(this, language)
                        false
                    }
                }
            }
            // Until it is saved, the slider shows the default from Prefs.
            findPreference<AccentSeekBarPreference>("hold_ms")?.also {
                if (!it.sharedPreferences!!.contains("hold_ms")) {
                    it.value = Prefs(requireContext()).holdMs.toInt()
                }
                it.updatesContinuously = true
            }
            // Voice input: the summary says which way is available, a tap
            // fixes what can be fixed from here.
            findPreference<Preference>("voice")?.let { pref ->
                val option = Voice.option(requireContext())
                // The summary is computed once when the screen is built. Only the microphone
                // answer in onRequestPermissionsResult refreshes it afterwards.
                pref.summary = when (option.way) {
                    Voice.Way.RECOGNIZER -> getString(R.string.voice_uses_phone)
                    Voice.Way.MIC_NEEDED -> getString(R.string.voice_allow_mic)
                    Voice.Way.KEYBOARD -> getString(R.string.voice_uses_keyboard, option.name)
                    Voice.Way.KEYBOARD_OFF -> getString(R.string.voice_keyboard_off, option.name)
                    Voice.Way.NONE -> getString(R.string.voice_none)
                }
                pref.setOnPreferenceClickListener {
                    // The way is queried again at tap time instead of reusing the option above, so
                    // a change since the screen was built is respected. Request code 2 is what
                    // onRequestPermissionsResult matches for the microphone.
                    when (Voice.option(requireContext()).way) {
                        Voice.Way.MIC_NEEDED -> requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
                        // If no activity handles the input method settings intent, the exception
                        // is swallowed and the tap does nothing.
                        Voice.Way.KEYBOARD_OFF -> try { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
                        catch (_: Exception) { Unit }
                        else -> Unit
                    }
                    true
                }
            }
            // The recreate runs onCreatePreferences again, so keyboard-dependent visibility and
            // the word-key choices are rebuilt for the new keyboard.
            findPreference<KeyboardPreference>("keyboard")?.setOnPreferenceChangeListener { _, _ ->
                // Recreate once the value has been saved.
                view?.post { activity?.recreate() }
                true
            }
            // Only for a hardware keypad.
            findPreference<Preference>("back_deletes")?.isVisible =
                keyboard.layout.isKeypad && !keyboard.none
            findPreference<Preference>("key_test")?.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), KeyTestActivity::class.java))
                true
            }
            // Picking a colour records the tutorial milestone and recreates the screen so the new
            // colour is applied.
            findPreference<ColorPreference>("highlight_color")
                ?.setOnPreferenceChangeListener { _, _ ->
                Tutorial.done(requireContext(), Milestone.COLOR_PICKED)
                view?.post { activity?.recreate() }
                true
            }
            // The switch is allowed on at once. If contacts access is refused,
            // onRequestPermissionsResult (request code 1) switches it back off. Turning the switch
            // off requests nothing.
            findPreference<SwitchPreferenceCompat>("contacts")?.setOnPreferenceChangeListener { _, on ->
                if (on == true && requireContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 1)
                }
                true
            }
            findPreference<Preference>("shortcuts")?.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), ShortcutsActivity::class.java))
                true
            }
            findPreference<Preference>("library")?.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), LibraryActivity::class.java))
                true
            }

            // Opens the system's personal dictionary, if there is one.
            findPreference<Preference>("personal_dictionary")?.setOnPreferenceClickListener {
                // Some devices have no handler for this intent. The exception is caught and
                // reported with a short toast instead.
                try { startActivity(Intent(Settings.ACTION_USER_DICTIONARY_SETTINGS)) }
                catch (_: Exception) { Toast.makeText(requireContext(), R.string.personal_dictionary_missing, Toast.LENGTH_SHORT).show() }
                true
            }

            // Asks before forgetting the learned words.
            findPreference<Preference>("clear_learned")?.setOnPreferenceClickListener {
                // If Engine.await yields null, the positive button does nothing and no toast is
                // shown.
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle(R.string.clear_learned)
                    .setMessage(R.string.clear_learned_confirm)
                    .setPositiveButton(R.string.clear) { _, _ ->
                        Engine.await()?.let { predictor ->
                            synchronized(predictor.user) { predictor.user.clearLearned() }
                            // The clear happens under the lock on predictor.user, and the result
                            // is then persisted through saveUser.
                            Engine.saveUser()
                            Toast.makeText(requireContext(), R.string.cleared, Toast.LENGTH_SHORT).show()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
                // The dialog takes the accent colour.
                Theme.tintDialog(dialog, Theme.accent(requireContext()))
                // Returning true marks the click as handled; the dialog stays open on its own.
                true
            }

            // Languages without an attribution are dropped by mapNotNull. The rest are separated
            // by blank lines and appended after the about text.
            findPreference<Preference>("about")?.setOnPreferenceClickListener {
                // Attributions of the languages that have one.
                val credits = Prefs.LANGUAGES
                    .mapNotNull { Languages.attribution(requireContext(), it) }
                    .joinToString("\n\n")
                val dialog = AlertDialog.Builder(requireContext())
                    .setTitle(getString(R.string.about_title, BuildConfig.VERSION_NAME))
                    .setMessage(getString(R.string.about_text) + "\n\n" + credits)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
                // The dialog is tinted after show(), when its buttons exist.
                Theme.tintDialog(dialog, Theme.accent(requireContext()))
                true
            }
        }

        override fun onResume() {
            // Runs on first display as well as on every return, so labels are rebuilt both times.
            super.onResume()
            // A language may have been downloaded while the settings were away.
            val context = requireContext()
            // forget runs first, ahead of the download check and the relabelling below.
            Languages.forget()
            val delivery = Languages.noticeDownloads(context)
            if (delivery != null) {
                Toast.makeText(context, getString(
                    R.string.language_switched, Languages.name(delivery.language)
                ), Toast.LENGTH_LONG).show()
                // The toast appears for any delivery, but the engine is restarted only when the
                // delivery reports a change. The restart is posted so it runs after this callback.
                if (delivery.changed) view?.post { Engine.restart(context) }
            }
            // Rebuilds labels and summary so any not-installed marks match the current state.
            findPreference<ChoicePreference>("language")?.let(::showLanguages)
        }

        /**
         * Fills the language choice: labels mark languages that are not
         * installed, and the summary names the download a missing one waits for.
         */
        private fun showLanguages(pref: ChoicePreference) {
            // Called from onCreatePreferences and from every onResume, so availability is re-read
            // each time.
            val context = requireContext()
            // The fallback tracks the language currently in Prefs.
            pref.fallback = Prefs(context).language
            val values = Prefs.LANGUAGES
            // One label per entry of Prefs.LANGUAGES, matching the values list by index; missing
            // languages get the not-installed wording.
            pref.labels = values.map { language ->
                val name = languageLabel(language)
                if (Languages.available(context, language)) name
                else getString(R.string.language_not_installed, name)
            }
            // The label passed in is ignored: availability is checked again for each summary. An
            // unavailable choice names the download it waits for.
            pref.summaryFor = { language, _ ->
                if (Languages.available(context, language))
                    languageLabel(language)
                else getString(R.string.language_waiting, languageLabel(language),
                    Languages.downloadName(language))
            }
            // Redraws the preference with the new labels and summary.
            pref.refresh()
        }

        /** Display name of a language code; English is the fallback. */
        private fun languageLabel(language: String) = getString(when (language) {
            "da" -> R.string.language_da
            "de" -> R.string.language_de
            "es" -> R.string.language_es
            "fr" -> R.string.language_fr
            "pt" -> R.string.language_pt
            else -> R.string.language_en
        })

        /**
         * Offers to download a language that is not installed; accepting
         * selects it and opens the download.
         */
        private fun offerDownload(pref: ChoicePreference, language: String) {
            // Called when the change listener rejects a missing language, so the stored choice is
            // still the old one.
            val context = requireContext()
            val dialog = AlertDialog.Builder(context)
                .setTitle(languageLabel(language))
                .setMessage(getString(R.string.language_download_message,
                    Languages.name(language), Languages.downloadName(language)))
                .setPositiveButton(
                    getString(R.string.language_get, Languages.downloadName(language))
                ) { _, _ ->
                    pref.choose(language)
                    // choose has already stored the language before the download opens, so until
                    // it is installed the summary shows the waiting text from showLanguages.
                    Languages.openDownload(context, language)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            Theme.tintDialog(dialog, Theme.accent(context))
        }

        /**
         * The when covers every MapKey, so it yields a string resource for each. Only SYM depends
         * on whether the layout is a keypad.
         */
        private fun keyName(key: KeyRouter.MapKey, keypad: Boolean) = when (key) {
            // On a keypad the symbol key is the 1 key.
            KeyRouter.MapKey.SYM -> if (keypad) R.string.key_one else R.string.key_sym
            KeyRouter.MapKey.SHIFT -> R.string.key_shift
            KeyRouter.MapKey.ARROW -> R.string.key_arrow
            KeyRouter.MapKey.SHIFT_LEFT -> R.string.key_shift_left
            KeyRouter.MapKey.SHIFT_RIGHT -> R.string.key_shift_right
            KeyRouter.MapKey.ALT -> R.string.key_alt
            KeyRouter.MapKey.FN -> R.string.key_fn
            KeyRouter.MapKey.STAR -> R.string.key_star
            KeyRouter.MapKey.POUND -> R.string.key_pound
        }

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // An empty result array, which happens when the request is cancelled, counts as a
            // refusal and also turns the contacts switch off.
            if (requestCode == 1 && (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                findPreference<SwitchPreferenceCompat>("contacts")?.isChecked = false
            }
            // The microphone request was answered: refresh the voice summary.
            if (requestCode == 2) findPreference<Preference>("voice")?.let {
                // Only two outcomes are shown here: the phone recogniser if it is now usable,
                // otherwise the allow-microphone text.
                val speech = Voice.option(requireContext())
                it.summary = getString(if (speech.way == Voice.Way.RECOGNIZER)
                    R.string.voice_uses_phone else R.string.voice_allow_mic)
            }
        }
    }
}
