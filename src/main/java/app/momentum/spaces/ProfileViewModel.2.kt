package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Conversation
import app.momentum.account.CoreError
import app.momentum.account.InboxClient
import app.momentum.account.Profile
import app.momentum.account.ProfileClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    internal lateinit var client: ProfileClient
    private lateinit var inboxClient: InboxClient
    /** Set when the viewed profile was opened from a chat: closing or backing out past the last profile reopens it. */
    var returnTo: Conversation? = null
    /** Each profile's own load state, keyed by profile id. */
    val states = mutableStateMapOf<String, ProfileState>()
    /** Profile ids in the order the user opened them; the top is what shows, and [back] pops it. */
    val stack = mutableStateListOf<String>()

    /** Fetches a profile into [states]. Skipped while it's loading or already cached, unless [force]d. */
    fun load(id: String, force: Boolean) {
        val current = state(id)
        // Returns early while a fetch is in flight, even when forced, so one id never has two
        // concurrent loads; a cached profile is refetched only with force.
        if (current.loading || (current.profile != null && !force)) return
        // Marks loading before launching, so a second call made before the fetch starts returns
        // early at the guard above.
        states[id] = current.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val user = client.get(id)
                store(user)
            } catch (e: Exception) {
                // Reads the state again rather than reusing current, since it may have changed
                // while the fetch was suspended.
                val s = state(id)
                // A 404 gets a fixed message; every other failure is worded by handle.
                val message = if (e is CoreError && e.status == 404) "This profile isn't available."
                              else handle(e)
                states[id] = s.copy(loading = false, error = message)
            }
        }
    }

    /** Pushes a profile onto [stack] and reloads it, unless it's already on top. */
    fun open(id: String) {
        viewing = null
        // Reopening the top profile neither pushes a duplicate nor reloads it.
        if (stack.lastOrNull() == id) return // already on top
        stack.add(id)
        load(id, force = true)
    }

    /**
     * Returns a profile from the cache, else a fresh fetch, or null if it can't be loaded. Unlike [open] this
     * presents nothing and leaves the navigation stack alone.
     */
    suspend fun peek(id: String): Profile? {
        // A cached profile is returned as is, without refetching.
        state(id).profile?.let { return it }
        val fetched = try {
            client.get(id)
        } catch (_: Throwable) {
            null
        }
        // Only a successful fetch is cached; a failure leaves states untouched and returns null.
        return fetched?.also { store(it) }
    }

    /** Dismisses the page; with nothing left on [stack], reopens the chat it was opened from. */
    fun closeViewing() {
        viewing = null
        // returnTo is cleared once used, so the chat reopens only once.
        if (stack.isEmpty()) returnTo?.let { reopenChat = it; returnTo = null }
    }

    /** Pops the top profile; once [stack] is empty, reopens the chat the page was opened from. */
    fun back() {
        // The guard keeps back() from throwing on an empty stack.
        if (stack.isNotEmpty()) stack.removeAt(stack.lastIndex)
        if (stack.isEmpty()) returnTo?.let { reopenChat = it; returnTo = null }
    }

    /** Resolves a Momentum ID and opens that person's profile; on failure tells the user and steps back. */
    fun openByMomentumId(momentumId: String): Job =
        viewModelScope.launch {
            try {
                val contact = inboxClient.resolve(momentumId)
                val profileId = contact.profileId
                if (profileId == null) {
                    notice("${contact.name} has no public profile yet.")
                    // Steps off the top profile; if that empties the stack, the originating chat
                    // reopens.
                    back()
                } else if (profileId != stack.lastOrNull()) {
                    open(profileId)
                } else {
                    // Already on top: only forget the chat to return to.
                    returnTo = null
                }
            } catch (t: Exception) {
                // IllegalArgumentException messages are shown as they are; other failures go
                // through handle.
                val msg = if (t is IllegalArgumentException) t.message ?: "Couldn't open the profile."
                          else handle(t)
                notice(msg)
                back()
            }
        }

    /** Follows someone and caches the profile the server returns. */
    fun follow(p: Profile): Job =
        viewModelScope.launch {
            try {
                store(client.follow(p.id))
            } catch (e: Exception) {
                notice("Couldn't follow: ${handle(e)}")
            }
        }

    /** Blocks someone: hides their posts, drops them from [stack] and [states], then tells the user how to undo it. */
    fun block(p: Profile, done: () -> Unit): Job =
        viewModelScope.launch {
            try {
                client.block(p.id, true)
                social.hideAuthor(p.id)
                stack.remove(p.id)
                states.remove(p.id)
                blocked = null
                notice("${p.displayName} is blocked. You can unblock them in Settings › Privacy.")
                // done runs only after the block succeeds.
                done()
            } catch (e: Exception) {
                notice("Couldn't block: ${handle(e)}")
            }
        }

    /** User-initiated content report. */
    fun report(p: Profile, reason: String): Job =
        viewModelScope.launch {
            try {
                client.report(p.id, reason)
                notice("Thanks. The report was sent for review.")
            } catch (e: Exception) {
                notice("Couldn't report: ${handle(e)}")
            }
        }

}
