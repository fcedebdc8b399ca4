package com.bririren.twyn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

/**
 * The languages the keyboard types. English is built in: its data is in the app's own assets.
 * Every other language comes as a separately installed download package, named after the app's
 * id ([packageOf]), whose assets hold `$lang.lex`, `$lang.lm`, `$lang.chr` and `$lang.txt`
 * (the attribution of its word list and text).
 */
object Languages {
    private const val TAG = "Twyn"
    /** Where the downloads already noticed are remembered, so each is announced once. */
    private const val SEEN_KEY = "downloads_seen"

    /** Every language the keyboard knows, English first. */
    val ALL: List<String> get() = Prefs.LANGUAGES

    /** A language's data files, read by name (e.g. "da.lex"). */
    fun interface Source {
        fun read(name: String): ByteArray
    }

    /** A download that was not here before: its [language], and whether noticing it [changed] the chosen language. */
    class Notice(val language: String, val changed: Boolean)

    // The downloads installed, as last looked up; null until looked up after [forget].
    @Volatile private var installed: Set<String>? = null

    /** Drop what is known of the installed downloads: packages may have come or gone. */
    fun forget() {
        installed = null
    }

    /** The language's own name, as the language writes it. */
    fun name(language: String): String = when (language) {
        "da" -> "Dansk"
        "de" -> "Deutsch"
        "es" -> "Español"
        "fr" -> "Français"
        "pt" -> "Português"
        else -> "English"
    }

    /** The package name of a language's download: the app's id and the language code. */
    fun packageOf(language: String): String = "${BuildConfig.APPLICATION_ID}.$language"

    /** The language whose download [packageName] is; null for any other package and for English. */
    fun languageOf(packageName: String?): String? =
        ALL.firstOrNull { it != "en" && packageOf(it) == packageName }

    /** The name the download goes by in the store. */
    fun downloadName(language: String): String = "Twyn ${name(language)}"

    /** Whether a language can be typed now: English always, any other while its download is installed. */
    fun available(context: Context, language: String): Boolean =
        language == "en" || language in installed(context)

    /** The chosen language while it is available, else English. */
    fun effective(context: Context): String {
        val chosen = Prefs(context).language
        return if (available(context, chosen)) chosen else "en"
    }

    /** The next available language after [language], going round; null when no other is available. */
    fun next(context: Context, language: String): String? {
        val from = ALL.indexOf(language)
        return (1 until ALL.size).map { ALL[(from + it).mod(ALL.size)] }
            .firstOrNull { it != language && available(context, it) }
    }

    /**
     * The language's data: English from the app's own assets, another language from its installed
     * download's assets. Null when the download is not installed.
     */
    fun source(context: Context, language: String): Source? {
        val assets = if (language == "en") context.assets
            else packageContext(context, language)?.assets ?: return null
        return Source { name -> assets.open(name).use { it.readBytes() } }
    }

    /** The attribution text of a language's data; null when it has none or is not here. */
    fun attribution(context: Context, language: String): String? = try {
        source(context, language)?.read("$language.txt")?.toString(Charsets.UTF_8)?.trim()
            ?.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /** Opens the store's page of the language's download. */
    fun openDownload(context: Context, language: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${packageOf(language)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "no store to open for ${packageOf(language)}")
        }
    }

    /**
     * Notices a download that was not here when last looked: it is remembered as seen and becomes
     * the chosen language, so a new arrival is typed in at once. [Notice.changed] tells whether the
     * choice moved to it (false when it was already chosen, waiting for its download). Null when
     * nothing new arrived. A download removed is forgotten as seen, so installing it again is new.
     */
    fun noticeDownloads(context: Context): Notice? {
        val sp = Prefs(context).sp
        val now = installed(context)
        val seen = sp.getStringSet(SEEN_KEY, emptySet()) ?: emptySet()
        if (seen == now) return null
        val arrived = ALL.firstOrNull { it in now && it !in seen }
        val edit = sp.edit().putStringSet(SEEN_KEY, now)
        val changed = arrived != null && Prefs(context).language != arrived
        if (changed) edit.putString("language", arrived)
        edit.apply()
        return arrived?.let { Notice(it, changed) }
    }

    /** The languages whose downloads are installed. */
    private fun installed(context: Context): Set<String> = installed ?: ALL
        .filter { it != "en" && isInstalled(context, packageOf(it)) }
        .toSet().also { installed = it }

    private fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private fun packageContext(context: Context, language: String): Context? = try {
        if (!available(context, language)) null
        else context.createPackageContext(packageOf(language), 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
