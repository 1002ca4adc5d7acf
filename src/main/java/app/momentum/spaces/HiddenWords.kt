/*
 * keeps one user's hidden words and offensive flag as observable compose state, loaded from shared
 * preferences by bind and written back after each change. bind must come first: until then save
 * returns early, so edits stay in memory only. hides matches text against the list, adding the
 * built-in offensive list when the flag is on.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * my hidden words — a per-account list of words and phrases that [hides]
 * matches against, plus the optional offensive-language list. stored in
 * the device's shared preferences.
 */
object HiddenWords {
    var words by mutableStateOf<List<String>>(emptyList())
        private set
    var offensive by mutableStateOf(false)
        private set

    private var prefs: SharedPreferences? = null
    private var userId: String? = null

    /** load a user; empty until they say otherwise. */
    fun bind(ctx: Context, user: String) {
        // same user already bound keeps current in-memory state rather than reloading.
        if (user == userId && prefs != null) return
        userId = user
        val p = ctx.applicationContext.getSharedPreferences("momentum.hidden-words", Context.MODE_PRIVATE)
        prefs = p
        // stored newline-joined; blank pieces are dropped, so a missing key yields an empty list.
        words = p.getString("$user:words", "")!!
            .split('\n').filter { it.isNotBlank() }
        offensive = p.getBoolean("$user:offensive", false)
    }

    fun add(entry: String): Boolean {
        val clean = HiddenWordMatch.clean(entry) ?: return false
        // compares the cleaned form, so variants that clean alike count as duplicates; full at 200
        // entries.
        if (clean in words || words.size >= 200) return false
        words = words + clean
        save()
        return true
    }

    fun remove(w: String) {
        words = words - w
        save()
    }

    fun chooseOffensive(on: Boolean) {
        offensive = on
        save()
    }

    fun hides(text: String): Boolean =
        HiddenWordMatch.matches(text, if (offensive) words + HiddenWordMatch.OFFENSIVE else words)

    private fun save() {
        val u = userId ?: return
        prefs?.edit()
            ?.putString("$u:words", words.joinToString("\n"))
            ?.putBoolean("$u:offensive", offensive)
            ?.apply()
    }
}
