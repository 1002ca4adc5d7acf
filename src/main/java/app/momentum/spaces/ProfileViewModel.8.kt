package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.BlockedPerson
import app.momentum.account.Post
import app.momentum.account.ProfileClient
import app.momentum.account.TagRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Holds the profile being viewed and the stack of views pushed on the screen. */
public class ProfileViewModel(
    private val application: Application,
) : AndroidViewModel(application = application) {

    // A tag request to answer, with the tagged post (if any) and who tagged.
    public data class TagItem(
        val tag: TagRequest,
        val post: Post?,
        val by: String,
    )

    /**
     * Must be set before any call that uses it. If it is unset, the access throws inside the
     * launched blocks and is caught there.
     */
    public lateinit var client: ProfileClient

    /** The stack of pushed views: a user by id, a hashtag by name prefixed `#`. */
    private val stack: SnapshotStateList<String> = mutableStateListOf()

    /** Approve or reject a tag request. */
    public fun answerTag(
        item: TagItem,
        approve: Boolean,
    ): Job =
        viewModelScope.launch { answerTagRequest(item, approve) }

    /** Open someone by handle: the handle resolves to a profile first and then goes through
     *  `open` like anyone else. A handle with no profile says so. */
    public fun openUsername(username: String): Job =
        viewModelScope.launch {
            try {
                val profile = client.byUsername(username)
                if (profile == null) {
                    notice("@$username isn't on Momentum.")
                    return@launch
                }
                store(profile)
                open(id = profile.id)
            } catch (e: Exception) {
                notice("Couldn't open @$username: ${handle(e)}")
            }
        }

    /** Open a hashtag view, unless the same tag (ignoring case) is already on top. */
    public fun openHashtag(tag: String) {
        // Cleared even when the push below is skipped.
        viewing = null
        val entry = "#$tag"
        // An empty stack gives null, which never equals the entry, so the tag is pushed. Only the
        // top is compared, so the same tag deeper in the stack is pushed again.
        if (stack.lastOrNull().equals(entry, true)) return
        stack.add(entry)
    }

    /** Fetch your block list. */
    public fun loadBlocked(): Job =
        viewModelScope.launch {
            // On failure the previous list is kept and only the error is set.
            blockedError = null
            try {
                blocked = client.blocked()
            } catch (e: Exception) {
                blockedError = handle(e)
            }
        }

    /** Unblock someone and strike them off the list they were just shown on. */
    public fun unblock(b: BlockedPerson): Job =
        viewModelScope.launch {
            try {
                client.block(b.id, false)
                // Filtered only after the server call returns; a list that was never loaded stays
                // null.
                blocked = blocked?.filterNot { it.id == b.id }
                notice("${b.name} is unblocked.")
            } catch (e: Exception) {
                notice("Couldn't unblock: ${handle(e)}")
            }
        }

    public companion object
}
