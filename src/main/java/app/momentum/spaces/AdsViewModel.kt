/*
 * Holds the state for business profiles, ad campaigns and sponsored feed cards, and runs each
 * remote action on viewModelScope through a client that it checks first, returning early when the
 * client is null. bind must run before anything that posts a notice or looks up posts, because it
 * sets the lateinit social model. When the signed-in user changes, bind rebuilds the client and
 * clears every cache and flow state. Failures go through handle, which turns them into text shown
 * as a feed notice or passed to a caller. serve fetches sponsored cards per feed kind, and report
 * sends impressions and post actions on them, once per campaign and event type.
 */
package app.momentum.spaces

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.Business
import app.momentum.account.Campaign
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.DemoAdsClient
import app.momentum.account.Post
import app.momentum.account.ServedAd
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Business profiles, ad campaigns and sponsored feed cards, backed by the
 * demo ads service. Without a configured service address the client stays
 * null and nothing here is available.
 */
class AdsViewModel(application: Application) : AndroidViewModel(application) {
    private var client: DemoAdsClient? = null
    /**
     * User id the caches belong to; bind compares against it, so rebinding the same user keeps all
     * loaded state.
     */
    private var accountId: String? = null
    private var repository: AccountRepository? = null

    /** Feed view model used for notices and post lookups. */
    lateinit var social: SocialViewModel

    var toolsOpen by mutableStateOf(false)
    var toolsTab by mutableStateOf("insights")

    /** The signed-in account's business profile (null = none). */
    var mine by mutableStateOf<Business?>(null)
        private set
    /**
     * Set after loadMine finishes, even on failure, so the UI can tell "no profile" from "not
     * loaded yet".
     */
    var mineLoaded by mutableStateOf(false)
        private set
    var categories by mutableStateOf<List<String>>(emptyList())
        private set

    /** Business profiles by profileId; null marks a profile that was turned off. */
    val businesses = mutableStateMapOf<String, Business?>()

    /**
     * Null until loadCampaigns or create first sets it; an empty list means loaded with no
     * campaigns.
     */
    var campaigns by mutableStateOf<List<Campaign>?>(null)
        private set
    /**
     * Holds handle's text when loading fails, and the previous list is left as it was; the next
     * successful load clears it.
     */
    var campaignsError by mutableStateOf<String?>(null)
        private set

    /** Create-campaign flow state. */
    var draft by mutableStateOf<AdDraft?>(null)
    var opened by mutableStateOf<String?>(null) // campaignId detail open
    /**
     * True while saveBusiness, create or act runs; reset after both success and a caught failure.
     */
    var busy by mutableStateOf(false)
        private set

    /** Sponsored cards by feed kind. */
    val served = mutableStateMapOf<String, Pair<ServedAd, Post>>()

    /** The served ad behind each sponsored post id. */
    val adFor = mutableStateMapOf<String, ServedAd>()

    /** Last serve time per feed kind, to serve at most once every five minutes. */
    private val servedAt = mutableMapOf<String, Long>()
    /**
     * Keys of the form campaignId:type already reported; bind clears them for a new user.
     */
    private val reported = mutableSetOf<String>()

    val available get() = client != null

    fun bind(repository: AccountRepository, signedIn: Account, social: SocialViewModel) {
        this.repository = repository
        this.social = social
        // Installed on every bind, even for the same user; repost, like and save count as engage,
        // any other action as click, and posts without a served ad are ignored.
        social.onPostAction = { post, action ->
            adFor[post.id]?.let { ad ->
                report(ad, if (action == "repost" || action == "like" || action == "save") "engage" else "click")
            }
        }
        // Same user: the hook and references above are refreshed, and the client and caches are
        // kept.
        if (accountId == signedIn.userId) return
        accountId = signedIn.userId
        client = "".takeIf { it.isNotBlank() }?.let { base ->
            DemoAdsClient(CoreClient(base, "spaces")) { repository.token }
        }
        // New user: drop everything loaded for the previous account, including the throttle and
        // dedupe records.
        mine = null
        mineLoaded = false
        businesses.clear()
        campaigns = null
        served.clear()
        adFor.clear()
        servedAt.clear()
        reported.clear()
        draft = null
        opened = null
        toolsOpen = false
    }

    /**
     * Needs bind to have set social first, or reading the lateinit property throws.
     */
    private fun notice(message: String) {
        social.notice = message
    }

    /**
     * An unauthorized error also ends the session in the repository; status 0 is treated as the
     * service being unreachable.
     */
    private suspend fun handle(e: Throwable): String {
        if (e is CoreError && e.unauthorized) {
            repository?.sessionEnded()
            return "You're signed out."
        }
        return when {
            e is CoreError && e.status == 0 ->
                "The demo business service isn't reachable. Start it on this Mac (node tools/local-core.mjs)."
            e is CoreError -> e.message ?: "Something went wrong."
            else -> e.message ?: "Something went wrong."
        }
    }

    fun loadBusiness(profileId: String) = viewModelScope.launch {
        val c = client ?: return@launch
        // Any cached key, including null for a turned-off profile, skips the fetch; a failed fetch
        // leaves the key absent so a later call retries.
        if (businesses.containsKey(profileId)) return@launch
        runCatching { c.business(profileId) }.onSuccess { businesses[profileId] = it }
    }

    fun loadMine() = viewModelScope.launch {
        val c = client ?: return@launch
        runCatching {
            // Categories are fetched once; if that call fails, myBusiness is not called either.
            if (categories.isEmpty()) categories = c.categories()
            mine = c.myBusiness()
        }.onFailure { notice(handle(it)) }
        mineLoaded = true
        mine?.let { businesses[it.profileId] = it }
    }

    fun saveBusiness(category: String, about: String, city: String,
                     hours: String, website: String, email: String, done: () -> Unit) = viewModelScope.launch {
        val c = client ?: return@launch
        busy = true
        try {
            var site = website.trim()
            if (site.isNotEmpty() && !site.startsWith("https://")) site = "https://" + site.removePrefix("http://")
            mine = c.saveBusiness(category, about, city, hours, site, email.trim())
            mine?.let { businesses[it.profileId] = it }
            notice("Business profile saved · demo.")
            done()
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

    fun turnOff() = viewModelScope.launch {
        val c = client ?: return@launch
        runCatching { c.businessOff() }.onSuccess {
            // The entry is set to null instead of removed, so loadBusiness treats the profile as
            // known and doesn't fetch it again.
            mine?.let { businesses[it.profileId] = null }
            mine = null
            notice("Business profile turned off.")
        }.onFailure { notice(handle(it)) }
    }

    fun loadCampaigns() = viewModelScope.launch {
        val c = client ?: return@launch
        try {
            campaigns = c.campaigns()
            campaignsError = null
        } catch (e: Exception) {
            campaignsError = handle(e)
        }
    }

    /** Opens the create-campaign flow with [post] as its first variant. */
    fun boost(post: Post) {
        draft = AdDraft(kind = post.kind, a = post)
    }

    fun create(pin: String, result: (String?) -> Unit) = viewModelScope.launch {
        val c = client ?: return@launch
        val d = draft ?: return@launch
        val ids = listOfNotNull(d.a, d.b).map { it.id }
        busy = true
        try {
            // "#food, travel\nfood" gives food, travel, food: empty pieces are dropped, duplicates
            // are kept, and at most five tags are sent.
            val tags = d.interests.split(',', ' ', '\n').map { it.trim().removePrefix("#") }
                .filter { it.isNotEmpty() }.take(5)
            // The daily budget is sent in paise, so 250 rupees becomes 25000; a blank name falls
            // back to "Boost: " plus the first 24 caption characters.
            val created = c.create(
                d.requestId,
                d.name.ifBlank { "Boost: ${d.a?.caption?.take(24) ?: "post"}" },
                d.objective,
                ids,
                tags,
                d.dailyRupees * 100L,
                d.days,
                pin,
            )
            draft = null
            opened = created.id
            // The new campaign goes first, and any older entry with the same id is dropped so it
            // appears once.
            campaigns = listOf(created) + (campaigns ?: emptyList()).filter { it.id != created.id }
            notice("Campaign is live · ${DemoAdsClient.rupees(created.totalPaise)} paid from your demo balance.")
            // Null tells the caller it succeeded; a failure hands handle's text to the caller
            // instead of posting a notice.
            result(null)
        } catch (e: Exception) {
            result(handle(e))
        }
        busy = false
    }

    fun act(campaign: Campaign, action: String) = viewModelScope.launch {
        val c = client ?: return@launch
        busy = true
        try {
            val updated = c.act(campaign.id, action)
            // The matching entry is replaced in place; a list that was still null becomes empty.
            campaigns = (campaigns ?: emptyList()).map { if (it.id == updated.id) updated else it }
            // Actions other than these three update the list but show no notice.
            when (action) {
                "pause" -> notice("Paused. It won't be shown until you resume it.")
                "resume" -> notice("Running again.")
                "end" -> notice(
                    if (updated.refundPaise > 0)
                        "Ended. ${DemoAdsClient.rupees(updated.refundPaise)} unspent (with its GST) is back in your demo balance."
                    else "Ended.",
                )
            }
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

    fun serve(kind: String, tags: List<String>) = viewModelScope.launch {
        val c = client ?: return@launch
        val now = System.currentTimeMillis()
        // With a serve at time t, a call at t+4 min is skipped and one at t+5 min goes ahead; the
        // time is recorded before the request, so a failed fetch also starts the wait.
        if ((servedAt[kind] ?: 0L) > now - 5 * 60_000L) return@launch
        servedAt[kind] = now
        // Fetch failures are swallowed; the ad's post must be found through social.postById, or
        // the card for this kind is removed.
        val ad = runCatching { c.serve(kind, tags) }.getOrNull()
        val post = ad?.let { social.postById(it.postId) }
        if (ad != null && post != null) {
            served[kind] = ad to post
            // adFor keeps entries for earlier cards, so actions on a post served before still
            // report.
            adFor[post.id] = ad
        } else {
            served.remove(kind)
        }
    }

    fun impression(ad: ServedAd) = report(ad, "impression")

    /** Reports each event type at most once per campaign. */
    private fun report(ad: ServedAd, type: String) {
        val c = client ?: return
        // The key is marked before sending and send failures are ignored, so a failed event is not
        // retried.
        if (!reported.add("${ad.campaignId}:$type")) return
        viewModelScope.launch { runCatching { c.event(ad, type) } }
    }
}
