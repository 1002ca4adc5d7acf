/*
 * Keeps the call screen's state for one signed-in account. bind builds a CallApi and CallEngine
 * for that user. poll fetches signals after a cursor and passes them to the engine, and
 * loadHistory fills the history list. Until bind runs, api, engine and account are null, so each
 * method returns or launches without doing anything.
 */
package app.momentum.spaces

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.objects

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONObject

class CallsViewModel(app: Application) : AndroidViewModel(app) {

    var engine: CallEngine? by mutableStateOf(null); private set
    var history: List<CallRow> by mutableStateOf(emptyList()); private set
    var historyError: String? by mutableStateOf(null); private set

    /** Resolves a call peer to a display name, or null when it is unknown. */
    var nameFor: (String) -> String? = { null }

    private var api: CallApi? = null
    private var account: app.momentum.account.Account? = null
    private var cursor = 0L
    private var repository: AccountRepository? = null

    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account) {
        this.repository = repository
        // repository is replaced before this check, so binding the same user again only updates it
        // and keeps the engine, cursor and history.
        if (this.account?.userId == signedIn.userId) return
        engine?.dispose()
        this.account = signedIn
        // The cursor goes back to zero so the new account's signals are fetched from the start
        // rather than after the previous user's last seq.
        cursor = 0L; history = emptyList()
        // The lambda reads repository.token on each request, so a token that changes later is
        // still used.
        api = CallApi(core) { repository.token }
        engine = CallEngine(getApplication(), api!!, viewModelScope)
    }

    /** One signaling cycle: handles pending signals, then polls group rooms. */
    suspend fun poll() {
        val engine = engine ?: return
        val api = api ?: return
        val account = account ?: return
        try {
            val data = api.request("/api/signals?after=$cursor")
            for (signal in data.getJSONArray("signals").objects()) {
                engine.handle(signal)
                // The cursor keeps the highest seq seen: signals with seq 7 then 5 leave it at 7,
                // so the next request asks for after=7.
                cursor = maxOf(cursor, signal.getLong("seq"))
            }
            engine.pollRooms(account.route)
            // For a one-to-one call whose title still equals its peer value, the title is replaced
            // by nameFor's result or the fallback text.
            if (engine.id.isNotEmpty() && engine.groupId.isEmpty() && engine.title == engine.peer) {
                engine.resolveTitle(nameFor(engine.peer) ?: "Momentum member")
            }
        } catch (error: CoreError) {
            // Only an unauthorized error ends the session; other failures are ignored, and the
            // cursor keeps the signals already handled.
            if (error.unauthorized) repository?.sessionEnded()
        } catch (_: Exception) { }
    }

    /** Polls for signals while the caller keeps this running: one poll now, then every 1.5 s. */
    suspend fun listen() = CallsPollLoop(this).run()

    fun call(route: String, title: String, video: Boolean) = viewModelScope.launch {
        engine?.start(route, video, title)
    }

    fun callGroup(group: JSONObject, members: List<String>, video: Boolean) = viewModelScope.launch {
        val me = account ?: return@launch
        // An empty member list starts no call.
        if (members.isNotEmpty()) engine?.startGroup(group, members, video, me.route)
    }

    fun accept() = viewModelScope.launch { engine?.accept() }

    fun end() {
        engine?.end()
        loadHistory()
    }

    fun loadHistory() = viewModelScope.launch {
        val api = api ?: return@launch
        try {
            val data = api.request("/api/account-call-history")
            // A blank name, or the literal text null, falls back to nameFor and then to the
            // generic label.
            history = data.getJSONArray("calls").objects().map { call ->
                val peer = call.optString("peer")
                CallRow(
                    id = call.optString("id"),
                    peer = peer,
                    name = call.optString("name").takeUnless { it.isBlank() || it == "null" }
                        ?: nameFor(peer) ?: "Momentum member",
                    incoming = call.optBoolean("incoming"),
                    video = call.optBoolean("video"),
                    at = call.optLong("at"),
                    seconds = call.optLong("seconds"),
                    outcome = call.optString("outcome"),
                )
            }
            historyError = null
        } catch (error: Exception) {
            // When loading fails, history keeps its old rows; a CoreError without a message gets
            // the generic text.
            historyError = (error as? CoreError)?.message ?: "Couldn't load calls."
        }
    }

    override fun onCleared() {
        engine?.dispose()
    }
}
