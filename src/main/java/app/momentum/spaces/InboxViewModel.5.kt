package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.AccountRepository
import app.momentum.account.Contact
import app.momentum.account.CoreError
import app.momentum.account.GroupInfo
import app.momentum.account.InboxClient
import app.momentum.account.Person
import app.momentum.account.SocialClient
import kotlinx.coroutines.launch

/** Inbox state and actions: resolving people to conversations, people search and groups. */
class InboxViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var client: InboxClient
    private lateinit var people: SocialClient
    private var repository: AccountRepository? = null

    /** Resolve a Momentum ID to a conversation. */
    suspend fun resolve(identifier: String): Result<Contact> = runCatching {
        client.resolve(identifier)
    }

    /** People search, highest ranked first. An unauthorized error ends the session. */
    suspend fun findPeople(query: String): Result<List<Person>> {
        val outcome = runCatching {
            // For example, "  @alice " becomes "alice". Only one leading @ is stripped.
            val id = query.trim().removePrefix("@")
            people.people(id).sortedByDescending { it.split }
        }
        val error = outcome.exceptionOrNull()
        // With no repository set, the session is left alone, but the failure is still returned.
        if (error is CoreError && error.unauthorized) repository?.sessionEnded()
        return outcome
    }

    /** Like [resolve], but by profile id. An unauthorized error is passed to [handle]. */
    suspend fun chatWith(profileId: String): Result<Contact> {
        val outcome = runCatching { client.resolveProfile(profileId) }
        outcome.exceptionOrNull()?.let { if (it is CoreError && it.unauthorized) handle(it) }
        return outcome
    }

    var groupInfo by mutableStateOf<GroupInfo?>(null)

    var groupBusy by mutableStateOf(false)
        private set
    var groupError by mutableStateOf<String?>(null)

    /** Resolve a picked member to its route, by profile id or else by Momentum ID. */
    private suspend fun route(p: GroupPick): String = when {
        // profileId takes precedence when both ids are set; momentumId is used only without one.
        p.profileId != null -> client.resolveProfile(p.profileId).route
        p.momentumId != null -> client.resolve(p.momentumId).route
        else -> error("Choose someone.")
    }

    /** Runs a group action with busy on and the previous error cleared. An unauthorized
     *  CoreError goes to [handle]; any other failure is shown as `groupError` (else a
     *  generic line). Busy is always reset. */
    private suspend fun groupAction(block: suspend () -> Unit) {
        groupBusy = true
        groupError = null
        try {
            block()
        } catch (e: Exception) {
            when {
                // An unauthorized error leaves groupError null, because it was cleared before the
                // block ran.
                e is CoreError && e.unauthorized -> handle(e)
                else -> groupError = (e as? CoreError)?.message
                    ?: e.message ?: "Something went wrong. Try again."
            }
        } finally {
            groupBusy = false
        }
    }

    /** Create a group named [name] with the picked members. `done` fires on success;
     *  failures surface as groupError. */
    fun createGroup(name: String, picks: List<GroupPick>, done: () -> Unit) = viewModelScope.launch {
        groupAction {
            // Each pick is resolved to its route before the group is created.
            val members = picks.map { route(it) }
            client.createGroup(
                CreateGroupRequest(
                    name = name.trim(),
                    avatarTitle = name.trim().ifEmpty { "Group" },
                    members = members
                )
            )
            done()
        }
    }

}
