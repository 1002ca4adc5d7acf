/*
 * Holds the per-mode list, detail and action-form state for the Space modes and loads it through a
 * SpaceModesClient created in bind, which must run before any call that reaches the client. List
 * loads, detail fetches and submits run in viewModelScope, and request counters make sure that
 * only the newest reply for a mode or detail is applied. Forms move from startForm through
 * setValue and attach to submit or closeForm. Partly filled forms are kept in drafts under a
 * mode:action:record key. Every error goes through handle, which ends the session when the server
 * reports the user as unauthorized.
 */
package app.momentum.spaces

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.ModeAction
import app.momentum.account.ModeDetail
import app.momentum.account.ModeRecord
import app.momentum.account.ModeUpload
import app.momentum.account.SpaceModesClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The confirmation line after a mode action finishes, chosen by what the action's
 * label says rather than by the mode.
 */
fun doneMessage(mode: String, label: String): String {
    // Ship always sends letters; otherwise route by the label's intent.
    val intent = label.lowercase()
    // Branch order decides the result: "Start community discussion" matches "discussion" first and
    // gives "Discussion started.", while "Join community" skips the community branch because it
    // doesn't start with create or start, and gives "You've joined.".
    return when {
        // Ship wins whatever the label: mode "ship" with label "Reply" still gives "Letter sent.".
        mode == "ship" || "letter" in intent -> "Letter sent."
        "discussion" in intent -> "Discussion started."
        "communit" in intent && (intent.startsWith("create") || intent.startsWith("start")) -> "Community created."
        "join" in intent -> "You've joined."
        "leave" in intent -> "You've left."
        "listing" in intent -> "Listing posted."
        "enquir" in intent || "message" in intent -> "Sent."
        // Edit, update and profile are checked only after every branch above has failed to match,
        // so "Update listing" gives "Listing posted.".
        intent.startsWith("edit") || intent.startsWith("update") || "profile" in intent -> "Saved."
        else -> "Done."
    }
}

class ModesViewModel(app: Application) : AndroidViewModel(app) {
    val states = mutableStateMapOf<String, ModeState>()
    val tabs = mutableStateMapOf<String, String>()
    val queries = mutableStateMapOf<String, String>()
    var detail by mutableStateOf<ModeDetail?>(null); private set
    var detailMode by mutableStateOf<String?>(null); private set
    var detailLoading by mutableStateOf(false); private set
    var form by mutableStateOf<ActionForm?>(null); internal set
    var notice by mutableStateOf<String?>(null)
    val drafts = mutableStateMapOf<String, ActionForm>()
    private var account: Account? = null
    private var repository: AccountRepository? = null
    /**
     * Per-mode counter of load calls, used to drop replies from superseded loads.
     */
    private val loadIds = mutableMapOf<String, Int>()
    /**
     * Increased by open and closeDetail so that a late detail reply is ignored.
     */
    private var detailRequest = 0
    /**
     * Accessing this before bind has run throws UninitializedPropertyAccessException.
     */
    internal lateinit var client: SpaceModesClient
        private set

    /**
     * The record part is empty when there is no record, for example "ship:send:".
     */
    internal fun draftKey(f: ActionForm) = "${f.mode}:${f.action.id}:${f.record?.id.orEmpty()}"

    /**
     * The trailing colon keeps a mode from counting drafts of another mode whose id starts with
     * it.
     */
    fun draftCount(mode: String) = drafts.keys.count { it.startsWith("$mode:") }

    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
        this.repository = repository
        // Binding the same user again only swaps the repository, so cached lists, tabs and drafts
        // survive.
        if (account?.userId == signedIn.userId) return
        account = signedIn
        client = SpaceModesClient(core) { repository.token }
        // A different user gets a new client and loses all cached state, including drafts.
        states.clear(); tabs.clear(); queries.clear(); drafts.clear(); detail = null; form = null
    }

    /**
     * Failures are rethrown with handle's message, so a sign-out here also ends the session.
     */
    suspend fun fileBytes(mode: String, id: String): ByteArray =
        try { client.file(mode, id).second } catch (e: Exception) { throw IllegalStateException(handle(e)) }

    internal suspend fun handle(e: Throwable): String {
        if (e is CoreError && e.unauthorized) { repository?.sessionEnded(); return "You're signed out." }
        return (e as? CoreError)?.message ?: e.message ?: "Momentum sent an unexpected reply."
    }

    fun tab(mode: String) = tabs[mode] ?: "all"
    /**
     * Returns a default state without storing it, so the first load starts from empty.
     */
    fun state(mode: String) = states[mode] ?: ModeState()

    fun load(mode: String, force: Boolean = false) {
        val current = state(mode)
        // Without force, a load already in flight or cached data makes this a no-op.
        if (!force && (current.loading || current.home != null)) return
        // For example, two quick tab switches give ids 1 and 2, and a reply for id 1 that arrives
        // after id 2 is discarded.
        val id = (loadIds[mode] ?: 0) + 1
        loadIds[mode] = id
        states[mode] = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val home = client.home(mode, tab(mode), queries[mode].orEmpty())
                if (loadIds[mode] == id) states[mode] = ModeState(home, false, null)
            } catch (e: Exception) {
                val message = handle(e)
                // The previous home data is kept alongside the error message.
                if (loadIds[mode] == id) states[mode] = state(mode).copy(loading = false, error = message)
            }
        }
    }

    /**
     * Force is needed because cached home data would otherwise block the reload.
     */
    fun chooseTab(mode: String, tab: String) { tabs[mode] = tab; load(mode, force = true) }
    fun search(mode: String, q: String) {
        val trimmed = q.trim()
        queries[mode] = trimmed
        load(mode, force = true)
    }

    fun open(mode: String, record: ModeRecord) {
        // Shows the tapped record at once with empty lists until the full detail arrives.
        detailMode = mode; detailLoading = true; detail = ModeDetail(record, emptyList(), emptyList())
        val request = ++detailRequest
        viewModelScope.launch {
            try {
                val fetched = client.detail(mode, record.id)
                if (request == detailRequest) detail = fetched
            } catch (e: Exception) { notice = handle(e) }
            if (request == detailRequest) detailLoading = false
        }
    }

    fun openRecord(mode: SpaceMode, record: ModeRecord) = open(mode.id, record)

    fun closeDetail() { detailRequest++; detail = null; detailMode = null; detailLoading = false }

    fun startForm(mode: String, action: ModeAction, record: ModeRecord? = null) {
        // Matches the draftKey format, so a draft saved by closeForm is found again here.
        val key = "$mode:${action.id}:${record?.id.orEmpty()}"
        // Reopen a kept draft with busy cleared, or start a fresh form.
        form = drafts[key]?.copy(busy = false) ?: ActionForm(mode, action, record)
    }

    // Closes the form. If any of the action's own fields holds a non-empty,
    // non-false value, the form is kept in drafts; otherwise its draft is dropped.
    fun closeForm() {
        val open = form ?: return
        // A form in the middle of submitting can't be closed.
        if (open.busy) return
        val typed = open.values.filterKeys { key -> open.action.fields.any { it.key == key } }
        // For example, {title: "", agree: false} counts as nothing and drops the draft, while
        // {title: "Hi"} is kept.
        val worthKeeping = typed.values.any { it != null && it.toString().isNotBlank() && it != false }
        val key = draftKey(open)
        if (worthKeeping) {
            drafts[key] = open
            notice = "Draft kept."
        } else drafts.remove(key)
        form = null
    }

    fun setValue(key: String, value: Any?) {
        // Does nothing when no form is open, and any typing clears the shown error.
        form = form?.copy(values = form?.values.orEmpty() + (key to value), error = null)
    }

    fun attach(key: String, uri: Uri): Job = viewModelScope.launch {
        val resolver = getApplication<Application>().contentResolver
        try {
            val upload = withContext(Dispatchers.IO) {
                val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "file"
                // A length that can't be read becomes -1, which the size check below rejects.
                val size = resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
                // The limit is 1 to 2,097,152 bytes, so empty files are refused too.
                require(size in 1..2_097_152) { "Choose a file up to 2 MB." }
                ModeUpload(
                    name.replace(Regex("[^-\\w., ()]"), "_").take(120),
                    resolver.getType(uri) ?: "application/octet-stream",
                    resolver.openInputStream(uri)!!.use { it.readBytes() },
                )
            }
            setValue(key, upload)
        } catch (e: Exception) { form = form?.copy(error = e.message ?: "That file couldn't be read.") }
    }

    fun submit() {
        val f = form ?: return
        if (f.busy) return
        // Boolean fields are left out here and are checked next.
        f.action.fields.firstOrNull { it.required && it.type != "boolean" && f.values[it.key]?.toString().isNullOrBlank() }?.let {
            form = f.copy(error = "${it.label} is required."); return
        }
        // Every boolean field, required or not, must hold a real true or false before sending.
        f.action.fields.firstOrNull { it.type == "boolean" && f.values[it.key] !is Boolean }?.let {
            form = f.copy(error = "Choose Yes or No for “${it.label}”."); return
        }
        form = f.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                // Defaults fill only keys that have no form field, and each field that was left
                // empty is sent as null.
                val defaults = f.action.defaults.filterKeys { key -> f.action.fields.none { it.key == key } }
                val fields = defaults + (f.action.fields.associate { it.key to f.values[it.key] })
                // The same requestId is reused when a failed submit is retried.
                val result = client.act(f.mode, f.action.id, f.requestId, fields, f.record)
                drafts.remove(draftKey(f))
                form = null
                notice = result.optString("message").ifBlank { doneMessage(f.mode, f.action.label) }
                load(f.mode, force = true)
                // Reloads the detail only when the record being acted on is the one on screen.
                if (f.record != null && detail?.record?.id == f.record.id) open(f.mode, f.record)
                // Overrides the message, for example 3 matches gives "3 opted-in candidates
                // found." and 1 gives "1 opted-in candidate found.".
                result.optJSONArray("matches")?.let { notice = "${it.length()} opted-in candidate${if (it.length() == 1) "" else "s"} found." }
            } catch (e: Exception) { form = form?.copy(busy = false, error = handle(e)) }
        }
    }
}

/** An action's form as filled in so far; the request id stays the same across retries. */
data class ActionForm(
    val mode: String,
    val action: ModeAction,
    val record: ModeRecord? = null,
    val values: Map<String, Any?> = emptyMap(),
    val busy: Boolean = false,
    val error: String? = null,
    val requestId: String = UUID.randomUUID().toString(),
)
