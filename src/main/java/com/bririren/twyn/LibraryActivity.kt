package com.bririren.twyn

import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The preloaded library: a fixed number of slots, each blank or holding a phrase. Each row is named
 * by the current layout's label for that slot. Tapping a slot opens an editor on a prefilled field:
 * save, remove, or cancel.
 *
 * Launched with [EXTRA_SLOT] set, the editor for that slot opens directly, and after saving,
 * removing or cancelling it the screen finishes rather than staying open.
 */
class LibraryActivity : AppCompatActivity() {
    private lateinit var adapter: SlotAdapter

    /** Launched for a single slot, so closing its editor finishes this screen. */
    private var single = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate, ahead of any view built in this method.
        Theme.apply(this)
        super.onCreate(savedInstanceState)
        Engine.start(this) // so slot labels can be read from the layout
        Library.load(this)

        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, 0)
        }

        root.addView(
            TextView(this).apply {
                setText(R.string.library_help)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                setPadding(0, 0, 0, pad / 2)
            },
        )

        val list = ListView(this)
        adapter = SlotAdapter()
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ -> edit(position) }
        // Zero height with weight 1 makes the list take all the space left below the help text.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        Screen.set(this, root)

        // Launched with a specific slot: open that editor, once. After it closes
        // (save, remove, or cancel) we finish rather than sitting on this screen.
        val open = intent.getIntExtra(EXTRA_SLOT, -1)
        // A non-null state means the screen is being recreated, so the editor is not opened a
        // second time; -1 is the default when no slot was passed.
        if (savedInstanceState == null && open >= 0) {
            single = true
            edit(open)
        }
    }

    private inner class SlotAdapter : BaseAdapter() {
        override fun getCount() = Library.SLOTS
        override fun getItem(position: Int) = position
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled, so both text views are rewritten on every call.
            val row = convertView ?: layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
            val content = Library.get(position)
            val name: TextView = row.findViewById(android.R.id.text1)
            val sub: TextView = row.findViewById(android.R.id.text2)
            name.text = content ?: getString(R.string.library_empty)
            // A blank slot shows the placeholder text dimmed, so it reads as empty rather than as
            // a phrase.
            name.alpha = if (content == null) 0.45f else 1f
            sub.text = slotName(position)
            return row
        }
    }

    private fun slotName(slot: Int) = Engine.layout.label(slot)

    /** One slot in an on-theme dialog: save / remove / cancel. */
    private fun edit(slot: Int) {
        val pad = (16 * resources.displayMetrics.density).toInt()
        val current = Library.get(slot)

        val input = EditText(this).apply {
            hint = getString(R.string.library_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            setText(current ?: "")
            setSelection(text.length)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
            addView(input)
        }

        val builder = AlertDialog.Builder(this)
            .setTitle(slotName(slot))
            .setView(body)
            .setPositiveButton(R.string.save) { _, _ ->
                Library.set(slot, input.text.toString())
                done()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> done() }
            .setOnCancelListener { done() }

        // Remove is offered only when the slot already holds a phrase.
        if (current != null) {
            builder.setNeutralButton(R.string.remove) { _, _ ->
                Library.set(slot, "")
                done()
            }
        }

        val dialog = builder.show()
        Theme.tintDialog(dialog, Theme.accent(this))
        Theme.tintField(input, Theme.accent(this))
        // Raise the keyboard so the phrase box is ready to type; the window drives the IME.
        input.requestFocus()
        // Set after show(), once the dialog has a window.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    }

    /** After a slot is saved, removed or cancelled: finish if launched for one slot, else refresh. */
    private fun done() {
        // In single-slot mode the list is never refreshed, because the screen is closing.
        if (single) finish() else adapter.notifyDataSetChanged()
    }

    companion object {
        /** Slot to open directly when this screen is launched. */
        const val EXTRA_SLOT = "slot"
    }
}
