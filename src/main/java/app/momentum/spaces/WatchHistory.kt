/*
 * Keeps each user's watch history, newest first, in Compose state and stores it as JSON in shared
 * preferences keyed by user id. bind must run first; before it, record does nothing and save
 * writes nothing.
 */
package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

object WatchHistory {
    data class Item(val kind: String, val id: String, val title: String, val author: String, val at: Long)

    const val MAX = 200
    private var userId: String? = null
    private var prefs: SharedPreferences? = null
    var items by mutableStateOf<List<Item>>(emptyList())
        private set

    fun bind(ctx: Context, user: String) {
        // Rebinding the same user skips reloading, so in-memory items are kept.
        if (userId == user && prefs != null) return
        userId = user
        prefs = ctx.applicationContext.getSharedPreferences("momentum.watch-history", Context.MODE_PRIVATE)
        // Malformed stored JSON, or any entry missing "k" or "id", yields an empty list.
        items = runCatching {
            val root = JSONArray(prefs!!.getString(user, "[]"))
            (0 until root.length()).map { root.getJSONObject(it) }.map { o ->
                Item(o.getString("k"), o.getString("id"), o.optString("t"), o.optString("a"), o.optLong("at"))
            }
        }.getOrDefault(emptyList())
    }

    fun record(kind: String, id: String, title: String, author: String, now: Long = System.currentTimeMillis()) {
        if (userId == null || id.isBlank()) return
        // Repeating the newest entry is ignored, so its time is not updated.
        if (items.firstOrNull()?.let { it.kind == kind && it.id == id } == true) return
        // Older copies of the same kind and id are dropped, the new entry goes first, and the list
        // is cut to MAX entries.
        items = (listOf(Item(kind, id, title.replace('\n', ' ').take(120), author, now)) + items.filterNot { it.kind == kind && it.id == id }).take(MAX)
        save()
    }

    fun clear() { items = emptyList(); save() }

    private fun save() {
        val user = userId ?: return
        val root = JSONArray()
        items.forEach { root.put(JSONObject().put("k", it.kind).put("id", it.id).put("t", it.title).put("a", it.author).put("at", it.at)) }
        prefs?.edit()?.putString(user, root.toString())?.apply()
    }
}
