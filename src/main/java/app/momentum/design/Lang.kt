package app.momentum.design

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import org.json.JSONObject

/**
 * In-app language switching (English / Telugu / Hindi).
 *
 * With language "en", [tr] is the identity. For other languages it looks the
 * English string up in a JSON table (`assets/lang/<code>.json`) and falls back
 * to the English string on a miss, never an error.
 *
 * Switching is observable: the active code is compose state ([code]), so calling
 * `tr` during composition re-strings automatically when it changes.
 *
 * Format placeholders use positional tokens `{0}`, `{1}`, so a translated string
 * may reorder them while call sites keep passing the source string plus its arguments.
 */
object Lang {

    private const val PREFS = "spaces-language"
    private const val KEY = "code"

    /** One selectable language. */
    data class Option(val code: String, val name: String, val english: String)

    /** Selectable languages. */
    val OPTIONS: List<Option> = listOf(
        Option("en", "English", "English"),
        Option("te", "తెలుగు", "Telugu"),
        Option("hi", "हिन्दी", "Hindi"),
    )

    /** Active language code. Observing it from a composable re-strings on change. */
    var code by mutableStateOf("en")
        private set

    /** code -> (English -> translated). Loaded lazily per language. */
    private val tables = mutableMapOf<String, Map<String, String>>()
    private var appContext: Context? = null

    /** Read the saved choice, defaulting sensibly, and prepare the active table. */
    fun init(context: Context) {
        val app = context.applicationContext
        // The first context wins; later calls do not replace it.
        if (appContext == null) appContext = app
        val saved = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        val chosen =
            saved ?: Locale.getDefault().language.let { if (it == "te" || it == "hi") it else null }
                ?: "en"
        apply(chosen)
    }

    /** True once the user has explicitly picked a language. */
    fun chosen(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY)

    /** Pick a language: persist it, load its table, and apply instantly. */
    fun set(context: Context, newCode: String) {
        // Throws IllegalArgumentException for an unknown code before anything is persisted.
        require(OPTIONS.any { it.code == newCode })
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, newCode).apply()
        // Must be set before apply, because load reads appContext.
        if (appContext == null) appContext = context.applicationContext
        apply(newCode)
    }

    private fun apply(newCode: String) {
        // English never gets a table. Other tables load once per code, on the calling thread.
        if (newCode != "en" && !tables.containsKey(newCode)) {
            tables[newCode] = load(newCode)
        }
        // Assigned after the table is cached, so recomposition triggered by the change finds it.
        code = newCode
    }

    /**
     * Any failure yields an empty map, which gets cached, so a language is not retried. This
     * includes a missing asset, bad JSON, or a null appContext when neither init nor set has run.
     */
    private fun load(c: String): Map<String, String> = runCatching {
        val json = appContext!!.assets.open("lang/$c.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val obj = JSONObject(json)
        buildMap {
            for (key in obj.keys()) put(key, obj.getString(key))
        }
    }.getOrElse { emptyMap() }

    /** Translate an English source string. English (or a missing entry) returns it as-is. */
    fun tr(english: String): String {
        if (code == "en") return english
        return tables[code]?.get(english) ?: english
    }

    /** Translate and substitute `{0}`, `{1}`… with [args]; a missing or null argument leaves the token. */
    fun tr(english: String, vararg args: Any?): String = fill(tr(english), args)

    /**
     * Only single-digit tokens match, so {10} is left alone. fill("{1} of {0}", arrayOf(3, 5))
     * gives "5 of 3".
     */
    fun fill(template: String, args: Array<out Any?>): String =
        template.replace(Regex("\\{(\\d)\\}")) { m ->
            args.getOrNull(m.groupValues[1].toInt())?.toString() ?: m.value
        }
}
