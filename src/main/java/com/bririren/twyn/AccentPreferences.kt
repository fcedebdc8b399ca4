package com.bririren.twyn

/** Checked/unchecked state set shared by the accent-tinted preference controls. */
internal val CHECKED = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
