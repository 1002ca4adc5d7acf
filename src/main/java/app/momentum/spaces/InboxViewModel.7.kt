package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ChatMessage
import app.momentum.account.Conversation
import app.momentum.account.CoreError
import app.momentum.account.InboxClient
import app.momentum.account.MessageMerge
import app.momentum.account.UniGroupsClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InboxViewModel(application: Application) : AndroidViewModel(application) {

    /** The inbox client. */
    internal lateinit var client: InboxClient

    /** Bumped whenever loaded state is replaced, so stale async results can be dropped. */
    internal var generation = 0

    private var poll: Job? = null

    /** The college-groups client (uni conversations + announcements). */
    internal lateinit var uniClient: UniGroupsClient

    /** Messages not yet confirmed by the server, keyed by conversation. */
    internal val outbox = mutableMapOf<String, List<ChatMessage>>()

    /** Whether the college-groups folder section is expanded. */
    var groupsOpen by mutableStateOf(false)

    /** The uni conversations, for the groups list. */
    val collegeGroups: List<Conversation> get() = conversations.filter { it.myUni != null }

    /** This person's direct conversations only; college groups are a separate section. */
    val chats: List<Conversation> get() = conversations.filter { it.myUni == null }

    /**
     * Opens a direct chat with a group member by profile id. On success [done] runs before the
     * chat is opened; on failure the error is shown in the group section.
     */
    fun messageMember(profileId: String, done: () -> Unit): Job = viewModelScope.launch {
        chatWith(profileId)
            .onSuccess { contact ->
                done()
                openContact(contact)
            }
            .onFailure { e ->
                uniError = (e as? CoreError)?.message ?: "Couldn't open this chat. Try again."
            }
    }

    /**
     * Reloads the group's detail for [c]. Results from an older [gen] are dropped; a changed
     * revision also reloads the thread, and a 403 marks the group as lost.
     */
    internal suspend fun checkUni(c: Conversation, gen: Int) {
        try {
            val detail = uniClient.detail(c.route)
            // The detail call suspends, so a generation bump while it was awaited means this
            // result belongs to replaced state and is dropped.
            if (gen != generation) return
            val oldInfo = uni?.info
            // The thread is refetched only when a previously loaded detail's revision differs; the
            // first load never triggers it.
            val changed = oldInfo != null && oldInfo.revision != detail.info.revision
            uni = detail
            uniError = null
            // Updated only if the open conversation is still this route; otherwise left as is.
            open = open?.takeIf { it.route == c.route }?.copy(myUni = detail.info) ?: open
            conversations = conversations.map {
                if (it.isGroup && it.route == c.route) it.copy(myUni = detail.info) else it
            }
            if (changed) {
                val page = client.thread(c)
                // Checked again because fetching the thread suspends too.
                if (gen == generation) {
                    // Unconfirmed outbox messages are merged in so they stay visible after the
                    // reload.
                    messages = MessageMerge.merge(page.messages, outbox[key(c)] ?: emptyList())
                    hasOlder = page.hasMore
                }
            }
        } catch (e: Exception) {
            // Unauthorized is handled even when the generation is stale; any failure other than
            // this or a current 403 leaves state unchanged.
            if (e is CoreError && e.unauthorized) {
                handle(e)
                return
            }
            if (e is CoreError && e.status == 403 && gen == generation) {
                // On a 403 the group's thread, pending messages and paging are cleared, polling
                // stops, and the list is reloaded.
                uniLost = true
                uni = null
                messages = emptyList()
                outbox.remove(key(c))
                hasOlder = false
                threadError = null
                poll?.cancel()
                refresh()
            }
        }
    }

    /** Loads the detail of the open conversation if it is a uni group. */
    fun loadUni() {
        val c = open?.takeIf { it.myUni != null } ?: return
        // Captured before launching so a result arriving after state is replaced is dropped.
        val gen = generation
        viewModelScope.launch { checkUni(c, gen) }
    }

    /** Runs [block] on the open uni group, tracking [uniBusy] and reporting failures to [uniError]. */
    private fun uniAction(block: suspend (Conversation) -> Unit) {
        // Nothing is launched when no uni group is open.
        val c = open?.takeIf { it.myUni != null } ?: return
        viewModelScope.launch {
            uniBusy = true
            uniError = null
            try {
                block(c)
            } catch (e: Exception) {
                if (e is CoreError && e.unauthorized) {
                    handle(e)
                } else {
                    uniError = (e as? CoreError)?.message ?: e.message ?: "Something went wrong. Try again."
                }
            } finally {
                // Cleared even after a failure or cancellation.
                uniBusy = false
            }
        }
    }

    fun setAnnouncement(on: Boolean) {
        uniAction { c ->
            val detail = uniClient.announce(c.route, on)
            uni = detail
            open = open?.copy(myUni = detail.info)
        }
    }
}
