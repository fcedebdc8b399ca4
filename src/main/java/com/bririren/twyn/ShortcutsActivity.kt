package com.bririren.twyn

import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.bririren.twyn.engine.UserModel

/**
 * The text shortcuts: each short text the keyboard offers to expand ("omw" → "on my way"),
 * kept in the user model. Add one through a dialog with the short and the full text; tap one
 * to remove it. Every change saves the user model.
 */
class ShortcutsActivity : AppCompatActivity() {
    private lateinit var adapter: ShortcutAdapter

    /** The user model of the running engine, or null when it could not load. */
    private var user: UserModel? = null

    /** The shortcuts as listed: sorted by their short text. */
    private var shown: List<Pair<String, String>> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        Theme.apply(this)
        super.onCreate(savedInstanceState)
        setTitle(R.string.shortcuts_title)
        Engine.start(this)
        // Blocks until the engine has loaded; the shortcuts live in its user model.
        user = Engine.await()?.user

        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }
        root.addView(TextView(this).apply {
            setText(R.string.shortcuts_help)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            setPadding(0, 0, 0, pad / 2)
        })
        root.addView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            setText(R.string.shortcut_add)
            setTextColor(Theme.accent(this@ShortcutsActivity))
            isEnabled = user != null
            setOnClickListener { add() }
        })

        val list = ListView(this)
        adapter = ShortcutAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> remove(position) }
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        Screen.set(this, root)
        refresh()
    }

    private fun refresh() {
        val model = user
        shown = if (model == null) emptyList()
        else synchronized(model) { model.shortcuts.toList() }.sortedBy { it.first }
        adapter.notifyDataSetChanged()
    }

    private inner class ShortcutAdapter : BaseAdapter() {
        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
            val (short, full) = shown[position]
            row.findViewById<TextView>(android.R.id.text1).text = short
            row.findViewById<TextView>(android.R.id.text2).text = full
            return row
        }
    }

    /** The add dialog; it stays open on a short text the keyboard can't type or an empty text. */
    private fun add() {
        val model = user ?: return
        val pad = (16 * resources.displayMetrics.density).toInt()
        val accent = Theme.accent(this)
        val short = EditText(this).apply {
            hint = getString(R.string.shortcut_short_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        val full = EditText(this).apply {
            hint = getString(R.string.shortcut_full_hint)
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(short)
            addView(full)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.shortcut_add)
            .setView(body)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(dialog, accent)
        Theme.tintField(short, accent)
        Theme.tintField(full, accent)
        // Set after show(), so a refused shortcut leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val key = short.text.toString().trim()
            val expansion = full.text.toString().trim()
            if (key.isEmpty() || expansion.isEmpty() || !Engine.layout.typeable(key)) {
                Toast.makeText(this, R.string.shortcut_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            synchronized(model) { model.setShortcut(key, expansion) }
            // Saving happens after the lock is released.
            Engine.saveUser()
            refresh()
            dialog.dismiss()
        }
        short.requestFocus()
    }

    /** Asks before removing the shortcut at [position]. */
    private fun remove(position: Int) {
        val model = user ?: return
        val (short, full) = shown.getOrNull(position) ?: return
        val dialog = AlertDialog.Builder(this)
            .setTitle(short)
            .setMessage(full)
            .setPositiveButton(R.string.shortcut_remove) { _, _ ->
                synchronized(model) { model.removeShortcut(short) }
                Engine.saveUser()
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        Theme.tintDialog(dialog, Theme.accent(this))
    }
}
