package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.OrgAuditItem
import app.momentum.account.OrgPage
import app.momentum.account.OrgRef
import app.momentum.account.OrgSocialClient
import app.momentum.account.OrgTeamMember
import app.momentum.account.Post
import app.momentum.spaces.reels.ReelStudioRequest
import kotlinx.coroutines.launch

// This part of the SocialViewModel class holds the composing, organization-page,
// and organization-loading state and the actions that change it.
// Members used here but declared elsewhere in the class:
//   internal fun setDraft(draft: Draft)
//   val draft: Draft?
//   suspend fun handle(e: Throwable): String
//   suspend fun termsOk(action: String): Boolean
//   fun setReelStudio(request: ReelStudioRequest)
//   fun editDraft(update: (Draft) -> Draft)
class SocialViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Must be assigned before any org action runs.
     */
    lateinit var orgClient: OrgSocialClient

    // ---- Create ----
    /**
     * Open the composer for a post kind, once the terms check for that kind passes.
     */
    fun startCompose(kind: String, quote: Post? = null, about: Post? = null) = viewModelScope.launch {
        if (!termsOk("compose:$kind")) return@launch
        // A new flow without an embed opens the reel studio when reels are
        // enabled; everything else opens the composer draft.
        if (kind == "flow" && quote == null && about == null &&
            ReleaseGates.reels
        ) {
            setReelStudio(ReelStudioRequest())
        } else {
            setDraft(Draft(kind, quote = quote, embedUrl = about))
            // Fetches the orgs the viewer can post as, but only when a draft opened.
            refreshPostAs()
        }
    }

    // ---- Orgs ----

    /** Organizations the viewer can post as — null until first loaded. */
    var postAs by mutableStateOf<List<OrgRef>?>(null)
        private set

    private fun refreshPostAs() = viewModelScope.launch {
        // A failed fetch is ignored, and postAs keeps its previous value, which is null until a
        // fetch first succeeds.
        runCatching { orgClient.mine() }.onSuccess { postAs = it }
    }

    /** Pick the org the draft posts AS. Posting as an org clears the tags,
     *  extras, extra media and sound, and sets the audience to everyone;
     *  null posts as the viewer again. */
    fun postAsOrg(ref: OrgRef?) {
        editDraft { d ->
            if (ref != null) {
                d.copy(
                    tags = emptyList(),
                    extra = emptyList(),
                    extraMedia = emptyList(),
                    sound = null,
                    // An org has no friends — it cannot author an audience list.
                    audience = "everyone",
                    org = ref,
                )
            } else {
                d.copy(org = null)
            }
        }
    }

    /** Start composing a kind and, if the draft opened for it, post it as the org. */
    fun composeAs(org: OrgRef, kind: String) = viewModelScope.launch {
        // Waits for the launched compose to finish. If the terms check fails or the reel studio
        // opens instead, this call sets no draft of this kind, so the org is not applied.
        startCompose(kind).join()
        if (draft?.kind == kind) postAsOrg(org)
    }

    /** The organization page currently open, and what it holds. */
    var openOrg by mutableStateOf<String?>(null)
        private set
    var orgPage by mutableStateOf<OrgPage?>(null)
        internal set
    var orgKind by mutableStateOf<String?>(null)
        private set
    var orgPosts by mutableStateOf<List<Post>?>(null)
        private set
    var orgLoading by mutableStateOf(false)
        private set
    var orgError by mutableStateOf<String?>(null)
        private set
    /** Null = not yet loaded (so the Team surface can tell "empty" from "not
     *  fetched"). */
    var orgTeam by mutableStateOf<List<OrgTeamMember>?>(null)
        private set
    var orgAudit by mutableStateOf<List<OrgAuditItem>?>(null)
        private set

    fun openOrganization(id: String) {
        openOrg = id
        orgPage = null
        // Posts start as an empty list rather than null, while team and audit are reset to null to
        // mean "not fetched".
        orgPosts = emptyList()
        orgKind = "feed"
        orgTeam = null
        orgAudit = null
        orgError = null
        loadOrganization()
    }

    fun closeOrganization() {
        openOrg = null
        orgPage = null
        orgPosts = emptyList()
        orgTeam = null
        orgAudit = null
    }

    fun loadOrganization() = viewModelScope.launch {
        // With no page open there is nothing to load, and no loading or error state changes.
        val id = openOrg ?: return@launch
        orgLoading = true
        orgError = null
        try {
            orgPage = orgClient.page(id)
            // A blocked page carries no content — there is nothing to fetch.
            if (orgPage?.blocked != true) {
                orgPosts = orgClient.content(id, orgKind).posts
            }
        } catch (e: Exception) {
            orgError = handle(e)
        }
        // Reached on success and on failure, so the loading flag is cleared either way.
        orgLoading = false
    }

    fun orgTab(kind: String) {
        // Selecting the current tab does not reload it.
        if (kind == orgKind) return
        orgKind = kind
        // Clears the previous tab's posts so they are not shown while the new tab loads.
        orgPosts = emptyList()
        loadOrganization()
    }

    var orgBusy by mutableStateOf(false)
        private set

    fun followOrganization(id: String, on: Boolean) = viewModelScope.launch {
    }
}
