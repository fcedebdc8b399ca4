package com.bririren.twyn

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Asks for the microphone on the keyboard's behalf, since an input method cannot ask itself.
 * Once it is granted, the keyboard starts listening when it is back ([Voice.startWhenBack]).
 */
class VoicePermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asked once; a recreated screen waits for the answer already asked for.
        if (savedInstanceState != null) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted()
        } else {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_MIC) return
        // An empty result means the request was interrupted: treated as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) granted() else finish()
    }

    private fun granted() {
        Voice.startWhenBack = true
        finish()
    }

    private companion object {
        const val REQUEST_MIC = 1
    }
}
