/*
 * Holds the elections screen state and sends every action through the elections and timetable
 * clients. bind must run first: it builds both clients and clears the loaded state. open then
 * loads the first university, its election list and, for an admin or head role, that role's
 * classes. switch, create and the per-election actions are no-ops until both api and org are set.
 * After an action they patch or reload list and report through busy, error and notice.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.Election
import app.momentum.account.ElectionList
import app.momentum.account.ElectionsClient
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import kotlinx.coroutines.launch

/**
 * Drives elections for the signed-in person: standing and voting, and for
 * those with an admin or head role, running the elections of their university.
 */
class ElectionsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Set true by open even when loading cannot start, and reset to false by bind.
     */
    var visible by mutableStateOf(false)

    /**
     * Read only by bind, to skip rebuilding the clients for the same person.
     */
    private var userId = ""
    private var api: ElectionsClient? = null
    private var uni: TimetableClient? = null

    var org by mutableStateOf<UniOrg?>(null)
        private set
    var list by mutableStateOf<ElectionList?>(null)
        private set
    /** The classes listed for this person's admin or head role. */
    var classes by mutableStateOf<List<UniClass>>(emptyList())
        private set
    /**
     * loading covers only the load in open. busy covers switch, create and every act call.
     */
    var loading by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    /**
     * Called only after switch succeeds.
     */
    var onChanged: () -> Unit = {}

    /**
     * The early return needs a non-null api, so while api stays null every call rebuilds both
     * clients. classes, error and notice are not cleared here.
     */
    fun bind(userId: String, token: () -> String?) {
        if (this.userId == userId && api != null) return
        this.userId = userId
        uni = TimetableClient(CoreClient(BuildConfig.CORE_ORIGIN), token)
        // Elections stay unavailable while their base url is blank.
        api = "".ifBlank { null }?.let { ElectionsClient(CoreClient(it, "spaces"), token) }
        visible = false
        list = null
        org = null
    }

    val available: Boolean get() = api != null

    /**
     * A CoreError with a null message, or any other exception, gets the generic text.
     */
    private fun message(e: Throwable): String =
        (e as? CoreError)?.message ?: "Momentum couldn't be reached. Try again."

    /** "on", "admin" (switched off, but yours to switch) or "off". */
    suspend fun status(): String {
        val t = uni ?: return "off"
        val a = api ?: return "off"
        // Any thrown failure becomes "off". enabled is checked before canSwitch, so enabled=false
        // with canSwitch=true gives "admin".
        return runCatching {
            val o = t.universities().firstOrNull() ?: return "off"
            val l = a.list(o.id)
            when {
                l.enabled -> "on"
                l.canSwitch -> "admin"
                else -> "off"
            }
        }.getOrDefault("off")
    }

    fun open() {
        visible = true
        error = null
        notice = null
        // With no timetable client this returns without an error or a load, leaving the screen
        // visible.
        val t = uni ?: return
        val a = api
        if (a == null) {
            error = "Elections aren't connected in this version of the app yet."
            return
        }
        loading = true
        viewModelScope.launch {
            runCatching {
                val o = t.universities().firstOrNull()
                    ?: throw CoreError(404, "You're not in a university on Momentum yet.")
                org = o
                list = a.list(o.id)
                // org and list are set before roles is fetched, so a roles failure keeps them and
                // still shows an error.
                val roles = t.roles(o.id)
                val isAdmin = "admin" in roles || "head" in roles
                classes = if (isAdmin) {
                    // When both roles are held, "admin" is used. A classes failure only empties
                    // the list and sets no error.
                    runCatching { t.classes(o.id, if ("admin" in roles) "admin" else "head") }
                        .getOrDefault(emptyList())
                } else emptyList()
            }.onFailure { error = message(it) }
            // Runs after success and failure alike, because runCatching catches everything.
            loading = false
        }
    }

    /**
     * A silent resync: on failure the old list stays and error is untouched.
     */
    private fun refresh() {
        val o = org ?: return
        viewModelScope.launch {
            runCatching { api!!.list(o.id) }.onSuccess { list = it }
        }
    }

    /**
     * On success the returned election replaces the item with the same id, and a null list stays
     * null. On failure the list is reloaded, because the server state may differ from the local
     * copy.
     */
    private fun act(done: String? = null, call: suspend (ElectionsClient) -> Election) {
        val a = api ?: return
        busy = true
        error = null
        notice = null
        viewModelScope.launch {
            runCatching { call(a) }.onSuccess { e ->
                list = list?.let { l -> l.copy(items = l.items.map { if (it.id == e.id) e else it }) }
                done?.let { notice = it }
            }.onFailure {
                error = message(it)
                refresh()
            }
            busy = false
        }
    }

    /**
     * The list is fetched again after switching, so list reflects the server's new enabled and
     * canSwitch values.
     */
    fun switch(on: Boolean) {
        val a = api ?: return
        val o = org ?: return
        busy = true
        error = null
        viewModelScope.launch {
            runCatching {
                a.switch(o.id, on)
                a.list(o.id)
            }.onSuccess { fresh ->
                list = fresh
                notice = if (on) "Elections are on. Students can see them in My Uni › Campus."
                else "Elections are off. Students no longer see them."
                onChanged()
            }.onFailure { error = message(it) }
            busy = false
        }
    }

    fun create(post: String, classId: String?, description: String, done: () -> Unit) {
        val a = api ?: return
        val o = org ?: return
        // Rejected before busy is set, so nothing is sent. post and description are trimmed before
        // sending.
        if (post.isBlank()) { error = "Name the post, like Class representative."; return }
        busy = true
        error = null
        viewModelScope.launch {
            runCatching {
                a.create(o.id, post.trim(), classId, description.trim())
            }.onSuccess { e ->
                list = list?.let { l -> l.copy(items = listOf(e) + l.items) }
                notice = "Created. Nominations are open: students can stand now."
                done()
            }.onFailure { error = message(it) }
            busy = false
        }
    }

    fun stand(e: Election, statement: String) {
        if (statement.isBlank()) { error = "Say in a line or two why you're standing."; return }
        act("You're standing. The people running the election will approve you.") {
            it.stand(e.id, statement.trim())
        }
    }

    fun withdraw(e: Election) {
        act("You've withdrawn.") { it.withdraw(e.id) }
    }

    /**
     * No done text, so a successful review clears notice and shows nothing new.
     */
    fun review(e: Election, candidate: String, approve: Boolean) =
        act { it.review(e.id, candidate, approve) }

    fun openVoting(e: Election) = act("Voting is open.") { it.stage(e.id, "voting") }

    fun close(e: Election) = act("Voting closed. The results are published.") {
        it.stage(e.id, "closed")
    }

    fun cancel(e: Election) = act("Election cancelled.") { it.stage(e.id, "cancelled") }

    /**
     * candidate is passed through unchanged, null included.
     */
    fun vote(e: Election, candidate: String?) = act("Your vote is in. Results appear when voting closes.") {
        it.vote(e.id, candidate)
    }
}
