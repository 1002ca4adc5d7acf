package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.Conversation
import app.momentum.account.GroupMember
import app.momentum.account.InboxClient
import app.momentum.account.UniGroupDetail
import kotlinx.coroutines.launch
import org.json.JSONObject

class InboxViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must be assigned before any group call; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var client: InboxClient
    private var account: Account? = null

    // uni group state
    var uni by mutableStateOf<UniGroupDetail?>(null); private set
    var uniError by mutableStateOf<String?>(null)
    var uniBusy by mutableStateOf(false); private set
    var uniLost by mutableStateOf(false); private set

    // upload progress keyed by upload id
    val uploads: SnapshotStateMap<String, Float> = mutableStateMapOf()

    var filesEnabled by mutableStateOf(false); private set

    fun loadGroup() = viewModelScope.launch {
        // Does nothing unless a conversation is open and it is a group.
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        // A successful reload clears uniLost, so a group marked lost after leaving shows again.
        groupAction { uni = mutUni { client.group(c.route) }; uniLost = false }
    }

    fun renameGroup(name: String) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { uni = mutUni { client.renameGroup(c.route, name) } }
    }

    fun addToGroup(p: GroupPick) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { uni = mutUni { client.addToGroup(c.route, p.route) } }
    }

    fun removeFromGroup(m: GroupMember) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        groupAction { uni = mutUni { client.removeFromGroup(c.route, m.route) } }
    }

    fun leaveGroup(done: () -> Unit) = viewModelScope.launch {
        val c = open ?: return@launch; if (!c.isGroup) return@launch
        // The state is cleared and done() runs only after leaveGroup returns; if it throws, none
        // of these steps run.
        groupAction { client.leaveGroup(c.route); uni = null; uniLost = true; done() }
    }

    /** A member's profile from the client, or null if the lookup fails. */
    suspend fun memberProfile(m: GroupMember): String? =
        runCatching { client.memberProfile(m.route) }.getOrNull()

    /**
     * The group's id and name as JSON, paired with the routes of up to three members
     * other than us, or null if the lookup fails.
     */
    suspend fun groupForCall(c: Conversation): Pair<JSONObject, List<String>>? = runCatching {
        val info = client.group(c.route)
        val group = JSONObject().put("id", info.id).put("name", info.name)
        // Skips our own entry and keeps at most three routes, so a small group can give fewer or
        // none.
        val via = info.members.filter { !it.isMe }.take(3).map { it.route }
        group to via
    }.getOrNull()

    /**
     * Null while no account is held.
     */
    fun getMyRoute(): String? = account?.route
}
