package com.bririren.twyn

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Installs a language's download package into Robolectric's package manager, as the store would:
 * its data files (by default the stand-in's, stubs/lang-[language]) packed as the assets of an
 * APK at the package's source path, then the system's package-added broadcast.
 */
object LanguageDownload {
    fun install(context: Context, language: String = "da",
                files: Map<String, ByteArray> = File("stubs/lang-$language").listFiles()!!
                    .filter { it.name.startsWith("$language.") }.associate { it.name to it.readBytes() }) {
        val apk = File.createTempFile("lang-$language", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            for ((name, bytes) in files) {
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        val pkg = Languages.packageOf(language)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                sourceDir = apk.path
                publicSourceDir = apk.path
            }
        })
        context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", pkg, null)))
    }
}
