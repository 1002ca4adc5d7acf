package app.momentum.spaces

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import app.momentum.design.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device cache of muted people, with posts/stories dimensions, kept per signed-in user
 * and reconciled with the server's list.
 */
object MutedAccounts {
    private val peopleState = mutableStateOf<Map<String, MutedPerson>>(emptyMap())
    /**
     * Backed by Compose state, so composables reading it recompose on change.
     */
    var people: Map<String, MutedPerson>
        get() = peopleState.value
        private set(v) { peopleState.value = v }
    // Called after each local change.
    var onChange: ((id: String, muted: MutedPerson?) -> Unit)? = null // muted == null → unmute

    val postsMuted get() = people.values.filter { it.posts }.map { it.id }.toSet()
    val storiesMuted get() = people.values.filter { it.stories }.map { it.id }.toSet()

    private var prefs: SharedPreferences? = null
    private var userId: String? = null

    /** Per-account on-device cache, scoped to the signed-in user. */
    fun bind(ctx: Context, user: String) {
        // Rebinding the same user keeps in-memory state; a different user reloads from prefs.
        if (userId == user && prefs != null) return
        userId = user
        prefs = ctx.applicationContext.getSharedPreferences("momentum.muted", Context.MODE_PRIVATE)
        people = runCatching {
            // Malformed JSON or an entry without "id" leaves the cache empty instead of throwing.
            val arr = JSONArray(prefs!!.getString(user, "[]"))
            (0 until arr.length())
                .map { arr.getJSONObject(it) }
                .map {
                    MutedPerson(
                        id = it.getString("id"),
                        name = it.optString("name"),
                        posts = it.optBoolean("posts", true),
                        stories = it.optBoolean("stories", true),
                    )
                }
                .filter { it.posts || it.stories }
                .associateBy { it.id }
        }.getOrDefault(emptyMap())
        // Moves still awaiting server confirmation are restored from prefs.
        // Until the first server sync, every cached entry counts as pending.
        pending = if (prefs!!.getBoolean("$user:synced", false)) {
            // Copied because the set that SharedPreferences returns must not be modified.
            prefs!!.getStringSet("$user:pending", emptySet())!!.toSet()
        } else people.keys
    }

    // User ids whose toggle hasn't been confirmed by the server yet.
    private var pending: Set<String> = emptySet()

    /** Ids whose change hasn't been confirmed by the server yet. */
    fun pendingIds(): Set<String> = pending

    fun synced(id: String) {
        pending = pending - id
        savePending()
    }

    /** Replace the cache with the server's set, reconciled against the moves
     *  still awaiting push (see [MuteMerge]). */
    fun replaceFromServer(server: List<MutedPerson>) {
        people = MuteMerge.merge(people, server, pending)
        // After this flag is set, bind restores pending from the saved set instead of treating
        // every cached entry as pending.
        prefs?.edit()?.putBoolean("$userId:synced", true)?.apply()
        save()
    }

    private fun savePending() {
        // Before bind there is no user, so changes stay in memory only.
        val u = userId ?: return
        prefs?.edit()?.putStringSet("$u:pending", pending)?.apply()
    }

    fun isMuted(id: String) = people.containsKey(id)

    fun toggle(id: String, name: String): String {
        return if (isMuted(id)) {
            unmute(id)
            tr("{0} is unmuted.", name)
        } else {
            set(MutedPerson(id, name))
            tr("{0} is muted. You won't see their posts or stories in your feeds. They aren't told.", name)
        }
    }

    fun set(p: MutedPerson) {
        // An entry with neither posts nor stories is removed rather than stored, so every cached
        // entry hides at least one of them.
        people = if (p.posts || p.stories) people + (p.id to p) else people - p.id
        save()
        pending = pending + p.id
        savePending()
        // people[p.id] is null when both flags are false, so listeners see that as an unmute.
        onChange?.invoke(p.id, people[p.id])
    }

    fun unmute(id: String) {
        people = people - id
        save()
        pending = pending + id
        savePending()
        onChange?.invoke(id, null)
    }

    private fun save() {
        val u = userId ?: return
        val arr = JSONArray()
        people.values.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("posts", it.posts).put("stories", it.stories))
        }
        prefs?.edit()?.putString(u, arr.toString())?.apply()
    }
}
