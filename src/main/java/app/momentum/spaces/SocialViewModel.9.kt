package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.OrgTeamMember
import app.momentum.account.Post
import app.momentum.account.ReelsClient
import app.momentum.spaces.reels.ReelStudioRequest
import kotlinx.coroutines.launch

/**
 * Shared social state for the Social shell.
 */
class SocialViewModel(application: Application) : AndroidViewModel(application) {

    private val timelines = mutableStateMapOf<String, Timeline>()
    private val threadsAboutMap = mutableStateMapOf<String, Timeline>()
    private val audioPlayed = mutableSetOf<String>()

    val accountId: String? get() = account?.userId

    // ── Reels (Flow) ─────────────────────────────────────────────────────

    /** A non-null request opens the reel studio. */
    var reelStudio by mutableStateOf<ReelStudioRequest?>(null)

    /** A just-published reel: closes the studio and shows the post in Flow. */
    fun reelPublished(post: Post) {
        reelStudio = null
        // Newest first and capped at 20. With 20 already stored, the oldest one is dropped.
        ownRecent["flow"] = (listOf(post) + ownRecent["flow"].orEmpty()).take(20)
        lastPosted = post.id
        // Show it in both Flow timelines without waiting for a refetch.
        for (scope in listOf(key("flow", "following"), key("flow", "foryou"))) {
            val t = timelines[scope] ?: Timeline()
            // Any copy of the post already in the timeline is removed first, so it appears exactly
            // once, at the top.
            timelines[scope] = t.copy(posts = listOf(post) + t.posts.filterNot { it.id == post.id })
        }
        refreshOwnProfile()
        notice = "Posted to Flow."
    }

    /** Reports the first play of another user's reel audio; gated on `reels`. */
    fun audioPlayed(post: Post) {
        if (!ReleaseGates.reels) return
        // The set add comes last, so only reels that pass the other checks are recorded, and each
        // post is reported at most once for this view model's lifetime.
        if (post.audio?.trackId == null || isMine(post) || !audioPlayed.add(post.id)) return
        viewModelScope.launch { ReelsClient(core) { token }.played(post.id) }
    }

    // ── Threads about a post ─────────────────────────────────────────────

    val threadsAbout get() = threadsAboutMap

    fun loadThreadsAbout(post: Post, force: Boolean = false) {
        val current = threadsAboutMap[post.id] ?: Timeline()
        // Skip while a fetch is in flight. A loaded timeline is refetched only when forced.
        if (current.loading || (current.loaded && !force)) return
        // Marking it loading before launching makes a repeat call return at the check above. This
        // also clears any previous error.
        threadsAboutMap[post.id] = current.copy(loading = true, error = null)
        viewModelScope.launch { fetchThreadsAbout(post, this@SocialViewModel, current) }
    }

    fun dismissTerms() { askTerms = null }

    // ── Organisations ────────────────────────────────────────────────────

    fun loadOrgTeam() = viewModelScope.launch {
        val slug = openOrg ?: return@launch
        try {
            orgTeam = orgClient.team(slug)
            // The audit is fetched only if the team fetch succeeded. Either failure produces the
            // single notice below.
            orgAudit = orgClient.audit(slug)
        } catch (e: Exception) {
            notice = "Couldn't load the team: ${handle(e)}"
        }
    }

    /**
     * Toggles a member's can-write-socials role. `result` carries an
     * error message, or null on success.
     */
    fun setOrgSocialRole(
        member: OrgTeamMember, on: Boolean, password: String,
        result: (String?) -> Unit,
    ) = viewModelScope.launch {
        val slug = openOrg ?: return@launch
        val memberId = member.profileId
        if (memberId == null) {
            result("This member has no public profile yet.")
            return@launch
        }
        orgBusy = true
        try {
            orgClient.setSocialRole(slug, memberId, on, orgClient.passwordProof(password))
            orgTeam = orgClient.team(slug)
            orgAudit = orgClient.audit(slug)
            result(null)
            notice = member.name + if (on) " can now post as " +
                (orgPage?.ref?.name ?: "the organisation") + "."
                else " can no longer post as " + (orgPage?.ref?.name ?: "the organisation") + "."
        } catch (e: Exception) {
            result(handle(e))
        }
        // Reached after both success and a caught failure, so the busy flag never stays set.
        orgBusy = false
    }
}
