package com.bririren.twyn

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity

/** Puts a screen's content in place. */
object Screen {

    /**
     * Makes [view] the activity's content, filling the window below the action bar: the
     * AppCompat content frame sits under the bar, so nothing is drawn behind it.
     */
    fun set(activity: AppCompatActivity, view: View) {
        activity.setContentView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
    }
}
