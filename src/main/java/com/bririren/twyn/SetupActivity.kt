package com.bririren.twyn

import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher screen: walks a new user through turning Twyn on, picking it as the keyboard,
 * trying it in a field and opening the settings, each step marked once it is done, and shows
 * the tutorial's tips still to do.
 */
class SetupActivity : AppCompatActivity() {
    private lateinit var turnOnMark: TextView
    private lateinit var pickMark: TextView
    private lateinit var tutorialCount: TextView
    private lateinit var tips: LinearLayout

    /** Follows the tutorial while this screen is in front, so a tip done in the try field goes. */
    private val tutorialChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> showTutorial() }

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.apply(this)
        super.onCreate(savedInstanceState)
        val accent = Theme.accent(this)
        val pad = (16 * resources.displayMetrics.density).toInt()

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        box.addView(TextView(this).apply {
            setText(R.string.setup_heading)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, pad)
        })

        // 1. Turn Twyn on in the system's list of keyboards.
        turnOnMark = mark(1)
        box.addView(step(turnOnMark, null, button(R.string.setup_turn_on) {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }))

        // 2. Pick it as the keyboard in use.
        pickMark = mark(2)
        box.addView(step(pickMark, R.string.setup_pick, button(R.string.setup_choose) {
            (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showInputMethodPicker()
        }))

        // 3. Try it.
        val field = EditText(this).apply {
            id = R.id.try_field
            hint = getString(R.string.setup_try_hint)
            // A message-like field, so the auto-capitals show too.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        Theme.tintField(field, accent)
        val tryBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(button(R.string.setup_clear) { field.setText("") })
        }
        box.addView(step(mark(3), R.string.setup_try, tryBox))

        // 4. The settings.
        box.addView(step(mark(4), R.string.setup_settings, button(R.string.setup_open_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }))

        // The tutorial: the count done and the tips still to do.
        box.addView(TextView(this).apply {
            setText(R.string.tut_title)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, pad, 0, pad / 4)
        })
        tutorialCount = TextView(this).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setTextColor(accent)
        }
        box.addView(tutorialCount)
        tips = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(tips)

        Screen.set(this, ScrollView(this).apply { addView(box) })
    }

    override fun onResume() {
        super.onResume()
        Tutorial.store(this).registerOnSharedPreferenceChangeListener(tutorialChanged)
        showSteps()
        showTutorial()
    }

    override fun onPause() {
        Tutorial.store(this).unregisterOnSharedPreferenceChangeListener(tutorialChanged)
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The picker is a dialog over this screen: its choice shows when focus comes back.
        if (hasFocus) showSteps()
    }

    /** Whether Twyn is among the enabled input methods. */
    private fun enabled(): Boolean =
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).enabledInputMethodList.any {
            it.packageName == packageName && it.serviceName == TwynService::class.java.name
        }

    /** Whether Twyn is the input method in use. */
    private fun current(): Boolean {
        val id = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: return false
        val component = ComponentName.unflattenFromString(id) ?: return false
        return component.packageName == packageName && component.className == TwynService::class.java.name
    }

    private fun showSteps() {
        showMark(turnOnMark, 1, enabled())
        showMark(pickMark, 2, current())
    }

    private fun showTutorial() {
        // Detected afresh, as the engine does: the keyboard may have changed in the settings.
        val keypad = Keyboards.detect(this).layout.isKeypad
        val todo = Tutorial.todo(this)
        tutorialCount.text = getString(R.string.tut_count, Tutorial.doneCount(this), Tutorial.Tip.entries.size)
        tips.removeAllViews()
        val pad = (4 * resources.displayMetrics.density).toInt()
        if (todo.isEmpty()) {
            tips.addView(TextView(this).apply {
                setText(R.string.tut_all_done)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(0, pad, 0, pad)
            })
        }
        for (tip in todo) {
            tips.addView(TextView(this).apply {
                text = "•  " + tip.text(this@SetupActivity, keypad)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(0, pad, 0, pad)
            })
        }
    }

    /** A step's number, replaced by a check mark once the step is done. */
    private fun mark(number: Int) = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        typeface = Typeface.DEFAULT_BOLD
        minWidth = (32 * resources.displayMetrics.density).toInt()
        text = "$number"
        tag = textColors
    }

    private fun showMark(mark: TextView, number: Int, done: Boolean) {
        mark.text = if (done) DONE else "$number"
        // The theme's own text colour was kept in the tag when the mark was made.
        if (done) mark.setTextColor(Theme.accent(this)) else mark.setTextColor(mark.tag as ColorStateList)
    }

    /** One step: its mark, an optional line of text and what to do. */
    private fun step(mark: TextView, text: Int?, action: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(0, pad, 0, pad)
        addView(mark)
        addView(LinearLayout(this@SetupActivity).apply {
            orientation = LinearLayout.VERTICAL
            if (text != null) addView(TextView(this@SetupActivity).apply {
                setText(text)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            })
            addView(action)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }

    private fun button(text: Int, onClick: () -> Unit) =
        Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            setText(text)
            setTextColor(Theme.accent(this@SetupActivity))
            setOnClickListener { onClick() }
        }

    companion object {
        /** Shown in place of a step's number once it is done. */
        const val DONE = "✓"
    }
}
