package com.bririren.twyn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.inputmethodservice.InputMethodService
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.bririren.twyn.engine.Composer
import com.bririren.twyn.engine.OnScreenLayout
import com.bririren.twyn.engine.StripState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * TwynService under Robolectric with input started on an EditText, driven as the user drives it:
 * key events as a keyboard sends them, touches on the on-screen keys and on the strip.
 *
 * [keyboard] is the keyboard preference ("tile", "full", "t9" force that kind of physical
 * keyboard; "none" gives the on-screen keyboard alone); [prefs] are written before the service
 * starts. The engine is restarted so it loads for this keyboard.
 */
class Harness(
    keyboard: String = "tile",
    prefs: Map<String, Any> = emptyMap(),
    val inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
    /** The screen the field is on: a bare one, or one with a try field (SetupActivity), used then. */
    screen: Class<out Activity> = Activity::class.java,
) {
    val activity: Activity = Robolectric.buildActivity(screen).setup().get()
    val app = activity.application!!
    val edit: EditText = activity.findViewById<EditText>(R.id.try_field)
        ?: EditText(activity).apply { id = 0x7f0f0001; inputType = this@Harness.inputType }
    val service: TwynService
    val root: ViewGroup

    init {
        Prefs(app).sp.edit().apply {
            putString("keyboard", keyboard)
            for ((k, v) in prefs) when (v) {
                is Boolean -> putBoolean(k, v)
                is Int -> putInt(k, v)
                is Set<*> -> putStringSet(k, v.map { it.toString() }.toSet())
                else -> putString(k, v.toString())
            }
        }.commit()
        if (edit.parent == null) activity.setContentView(edit)
        edit.requestFocus()
        Engine.restart(app)
        Engine.await()
        service = Robolectric.buildService(TwynService::class.java).create().get()
        root = service.onCreateInputView() as ViewGroup
        start()
    }

    val strip: StripView get() = root.getChildAt(1) as StripView
    val keys: KeyboardView get() = root.getChildAt(2) as KeyboardView
    val panel: PanelView get() = root.getChildAt(0) as PanelView

    /** The field's text. */
    val text: String get() = edit.text.toString()

    /** What the strip shows. */
    val state: StripState get() = strip.state

    /** The composer on screen: the touch one while the on-screen keyboard is in use. */
    val composer: Composer get() = field(if (field("touch") as Boolean) "touchComposer" else "keysComposer") as Composer

    private fun field(name: String): Any? =
        TwynService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    /** Starts input on the EditText ([field], another screen's, if given), as the system does when the field gains focus. */
    fun start(field: EditText = edit) {
        val info = EditorInfo().apply { packageName = app.packageName; fieldId = field.id }
        val ic = field.onCreateInputConnection(info)
        InputMethodService::class.java
            .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(service, ic, info, false)
        service.onStartInputView(info, false)
        idle()
    }

    /** The field loses input and gains it again. */
    fun restart() {
        service.onFinishInput()
        start()
    }

    fun idle(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms)) else looper.idle()
    }

    // ── Physical keys ────────────────────────────────────────────────────────

    /** Presses and releases [code]; [hold] keeps it down past the hold time. */
    fun key(code: Int, meta: Int = 0, hold: Boolean = false) {
        val t = SystemClock.uptimeMillis()
        service.onKeyDown(code, KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta))
        if (hold) idle(Prefs(app).holdMs + 50)
        service.onKeyUp(code, KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta))
        idle()
    }

    /** Types [text] on letter keys and space; a capital the composer would not give is shifted. */
    fun type(text: String) {
        for (c in text) when {
            c == ' ' -> key(KeyEvent.KEYCODE_SPACE)
            else -> {
                if (c.isUpperCase() && !composer.capitalNext) key(KeyEvent.KEYCODE_SHIFT_LEFT)
                key(KeyEvent.KEYCODE_A + (c.lowercaseChar() - 'a'))
            }
        }
    }

    /** Presses keypad digits, e.g. "43556" for "hello" on 2–9; ' ' is the 0 key. */
    fun pad(digits: String) {
        for (d in digits) key(if (d == ' ') KeyEvent.KEYCODE_0 else KeyEvent.KEYCODE_0 + (d - '0'))
    }

    // ── The on-screen keys and the strip ─────────────────────────────────────

    /** Measures, lays out and draws the input view, as a window would before a touch. */
    fun layout(width: Int = 1080) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        if (root.measuredHeight > 0) root.draw(Canvas(Bitmap.createBitmap(width, root.measuredHeight, Bitmap.Config.ARGB_8888)))
    }

    private fun touch(view: View, action: Int, x: Float, y: Float, down: Long) =
        MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { view.dispatchTouchEvent(it); it.recycle() }

    /** Taps [view] at ([x], [y]) as last laid out; [holdMs] keeps the finger down that long. */
    fun tap(view: View, x: Float, y: Float, holdMs: Long = 0) {
        layout()
        val t = SystemClock.uptimeMillis()
        touch(view, MotionEvent.ACTION_DOWN, x, y, t)
        if (holdMs > 0) idle(holdMs)
        touch(view, MotionEvent.ACTION_UP, x, y, t)
        idle()
    }

    /** The on-screen key typing [c], or of [kind]. */
    fun keyOf(c: Char): OnScreenLayout.Key = keys.layout!!.keyFor(c)!!
    fun keyOf(kind: OnScreenLayout.Kind): OnScreenLayout.Key = keys.layout!!.keys.first { it.kind == kind }

    /** Taps on-screen [key]; [hold] keeps it down past the hold time. */
    fun tap(key: OnScreenLayout.Key, hold: Boolean = false) {
        layout()
        val (x, y) = keys.centreOf(key)
        tap(keys, x, y, if (hold) Prefs(app).holdMs + 50 else 0)
    }

    /** Taps the on-screen letters of [word] (' ' is the space key). */
    fun tapWord(word: String) {
        for (c in word) tap(if (c == ' ') keyOf(OnScreenLayout.Kind.SPACE) else keyOf(c))
    }

    /** Draws a finger across the on-screen keys of [word], letter centre to letter centre. */
    fun swipe(word: String) {
        layout()
        val points = word.map { keys.centreOf(keyOf(it)) }
        val t = SystemClock.uptimeMillis()
        touch(keys, MotionEvent.ACTION_DOWN, points[0].first, points[0].second, t)
        for (i in 1 until points.size) for (s in 1..8) {
            val (ax, ay) = points[i - 1]; val (bx, by) = points[i]
            touch(keys, MotionEvent.ACTION_MOVE, ax + (bx - ax) * s / 8, ay + (by - ay) * s / 8, t)
        }
        touch(keys, MotionEvent.ACTION_UP, points.last().first, points.last().second, t)
        idle()
    }

    private fun stripField(name: String): Any =
        StripView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(strip)!!

    /** The strip's bounds of item [index], as last drawn. */
    private fun boundsOf(index: Int): RectF {
        layout()
        val slot = (stripField("slotIndex") as IntArray).indexOf(index)
        check(slot >= 0) { "item $index is not in a slot of ${state.items}" }
        @Suppress("UNCHECKED_CAST")
        return (stripField("slotBounds") as Array<RectF>)[slot]
    }

    /** Taps strip item [index] where the strip shows it. */
    fun tapItem(index: Int) = boundsOf(index).let { tap(strip, it.centerX(), it.centerY()) }

    /** Taps the strip's mode chip. */
    fun tapModeChip() = tap(strip, 10f, strip.height / 2f)

    /** Taps the strip's mic key, left of the edge chip. */
    fun tapMic() {
        layout()
        tap(strip, strip.width - 72f * strip.resources.displayMetrics.density, strip.height / 2f)
    }

    /** Taps the strip's edge chip: it adds the word while the strip offers that. */
    fun tapEdgeChip() {
        layout()
        tap(strip, strip.width - 10f, strip.height / 2f)
    }

    /** Pans the strip's word row [dx] px on a [width] px wide view and draws it again; gives the row's pan. */
    fun panRow(dx: Float, width: Int): Float {
        layout(width)
        val t = SystemClock.uptimeMillis()
        val x = width / 2f
        val y = strip.height / 2f
        touch(strip, MotionEvent.ACTION_DOWN, x, y, t)
        touch(strip, MotionEvent.ACTION_MOVE, x + dx / 2, y, t)
        touch(strip, MotionEvent.ACTION_MOVE, x + dx, y, t)
        touch(strip, MotionEvent.ACTION_UP, x + dx, y, t)
        idle()
        layout(width)
        return stripField("rowScroll") as Float
    }

    /** Drags strip item [index] onto the trash key. */
    fun dragToTrash(index: Int) {
        val b = boundsOf(index)
        val t = SystemClock.uptimeMillis()
        touch(strip, MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), t)
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        touch(strip, MotionEvent.ACTION_MOVE, strip.width - 5f, b.centerY(), t)
        touch(strip, MotionEvent.ACTION_UP, strip.width - 5f, b.centerY(), t)
        idle()
    }
}
