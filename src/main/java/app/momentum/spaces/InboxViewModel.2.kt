package app.momentum.spaces

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.ChatMessage
import app.momentum.account.Contact
import app.momentum.account.Conversation
import app.momentum.account.DemoReceiptsClient
import app.momentum.account.InboxClient
import app.momentum.account.MessageMerge
import app.momentum.account.Receipts
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class InboxViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var client: InboxClient
    private var receiptsClient: DemoReceiptsClient? = null
    /**
     * Bumped on every openConversation. Async work captures the value at launch and drops its
     * result once it differs, so a slow reply never lands in a newer thread.
     */
    private var generation = 0
    private var poll: Job? = null

    // Receipts (best-effort, DM threads only).
    private val readReported = mutableMapOf<String, Long>()   // route → last read we reported
    private val deliveredReported = mutableMapOf<String, Long>() // route → last delivered

    private val swept = mutableMapOf<String, Long>()  // route → delivery we've already reported (don't redo)
    private val outbox = mutableMapOf<String, MutableList<ChatMessage>>()  // key → pending sends

    fun openConversation(c: Conversation) {
        generation += 1
        val gen = generation
        open = c
        setReplyTo(null)
        // Pending sends show at once. The server page is merged over them when it arrives.
        messages = outbox[key(c)] ?: emptyList()  // resume pending
        hasOlder = false
        threadError = null
        receipt = null
        setUni(null)
        setUniError(null)
        setUniLost(false)
        if (c.myUni != null) viewModelScope.launch { checkUni(c, gen) }
        viewModelScope.launch {
            try {
                val page = client.thread(c)
                if (gen != generation) return@launch
                messages = MessageMerge.merge(page.messages, outbox[key(c)] ?: emptyList())
                hasOlder = page.hasMore
                syncReceipts(c, gen)
                // An empty page yields 0, so the conversation's own timestamp is used instead.
                markRead(c, maxOf(c.at, page.messages.lastOrNull()?.at ?: 0L))
            } catch (e: Exception) {
                val s = handle(e)
                if (gen == generation) threadError = s
            }
        }
        startPolling(c, gen)
    }

    /**
     * DM receipts: report the newest message from the other side (as read too if the toggle is
     * on), then fetch the receipt state for the thread. No-op for groups / no client; the state
     * is only applied while the thread is still the open one.
     */
    private suspend fun syncReceipts(c: Conversation, gen: Int) {
        val rc = receiptsClient ?: return
        if (c.isGroup) return
        val newest = Receipts.newestFromThem(messages)
        // Reports go out only when a newer message from them appears, so repeated syncs and polls
        // don't resend the same value.
        if (newest > (readReported[c.route] ?: 0L)) {
            try {
                rc.report(c.route, newest, if (readReceipts) newest else null)
                readReported[c.route] = newest
                // maxOf keeps the delivered mark from moving backwards if the sweep already
                // reported a later one.
                deliveredReported[c.route] = maxOf(deliveredReported[c.route] ?: 0L, newest)
            } catch (_: Throwable) { /* best-effort */ }
        }
        // A failed state fetch leaves the current receipt untouched.
        val state = try { rc.state(c.route) } catch (_: Throwable) { return }
        // Both the generation and the route must still match. Otherwise this state would be shown
        // on another thread.
        if (gen == generation && open?.route == c.route) receipt = state
    }

    /**
     * Sweep newly-seen DM conversations for delivery: report the freshest message of each as
     * delivered. At most 5 per sweep, and per-route monotonic (`swept`).
     */
    private fun sweepDelivered(list: List<Conversation>) {
        val rc = receiptsClient ?: return
        // At most 5 routes per sweep. A route qualifies only when its latest activity is newer
        // than what was already swept.
        val fresh = list
            .filter { !it.isGroup && it.at > (swept[it.route] ?: 0L) }
            .take(5)
        if (fresh.isEmpty()) return
        viewModelScope.launch {
            for (c in fresh) {
                // The route is marked before the call, so a failed report is not retried in a
                // later sweep.
                swept[c.route] = c.at
                deliveredReported[c.route] = maxOf(deliveredReported[c.route] ?: 0L, c.at)
                try { rc.report(c.route, c.at, null) } catch (_: Throwable) { /* best-effort */ }
            }
        }
    }

    /** Toggle DM read receipts: push the setting and, on turning ON, resume read reporting
     *  for the open thread. */
    fun changeReadReceipts(on: Boolean) {
        val rc = receiptsClient ?: return
        readReceipts = on
        viewModelScope.launch {
            try { rc.setReadReceipts(on) } catch (_: Throwable) { /* best-effort */ }
            if (on) open?.let { syncReceipts(it, generation) }
        }
    }

    /** Open a DM with a contact: reuse the live conversation if we have one, else enter a fresh shell. */
    fun openContact(contact: Contact) {
        val existing = conversations.firstOrNull { !it.isGroup && it.route == contact.route }
        if (existing != null) openConversation(existing.copy(displayId = existing.displayId ?: contact.displayId))
        else openConversation(Conversation(contact.route, false, contact.name, contact.displayId, "", 0))
    }

    private fun startPolling(c: Conversation, gen: Int) {
        // Only one poller runs at a time. The previous thread's loop is stopped here.
        poll?.cancel()
        poll = viewModelScope.launch {
            // Refresh the open thread until another conversation is opened.
            while (isActive && gen == generation) {
                delay(5_000)
                // Checked again after the delay, since another conversation may have opened while
                // it slept.
                if (gen != generation) break
                try {
                    val page = client.thread(c)
                    if (gen != generation) break
                    // Merging into the current list keeps pending sends and pages loaded by
                    // loadOlder.
                    messages = MessageMerge.merge(page.messages, messages)
                    syncReceipts(c, gen)
                } catch (_: Exception) { /* retry on the next tick */ }
            }
        }
    }

    fun loadOlder() {
        val c = open ?: return
        // The oldest confirmed message is the paging cursor. Without one there is nothing to page
        // from.
        val first = messages.firstOrNull { it.isConfirmed } ?: return
        val before = first.seq
        val gen = generation
        loadingOlder = true
        viewModelScope.launch {
            try {
                val page = client.thread(c, before = before)
                if (gen == generation) {
                    messages = MessageMerge.merge(page.messages, messages)
                    hasOlder = page.hasMore
                }
            } catch (e: Exception) {
                val s = handle(e)
                if (gen == generation) threadError = s
            }
            // Cleared on success, failure, or a thread switch alike.
            loadingOlder = false
        }
    }
}
