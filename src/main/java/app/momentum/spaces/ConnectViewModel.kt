/*
 * Holds the Compose state behind Connect: the member's profile, job feed and search results,
 * applications, companies, per-job applicants and matches, and the follower network. bind must run
 * before any other call, because it creates the lateinit clients and resets state when the
 * signed-in account changes. Each loader launches in viewModelScope, fetches through the clients
 * and writes observable fields; failures pass through handle, which ends the session on an
 * unauthorized error. Saved jobs and ignored invitations live in SharedPreferences under keys
 * prefixed with the account id, and user-facing notices are written to the bound SocialViewModel.
 */
package app.momentum.spaces

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.Company
import app.momentum.account.CompanyClient
import app.momentum.account.ConnectText
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.ModeRecord
import app.momentum.account.ProfileCard
import app.momentum.account.ProfileClient
import app.momentum.account.SpaceModesClient
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * State for Connect: the member's profile, jobs, applications, the company inbox and the network,
 * all over SpaceModes. Shares the core client and token source with [SocialViewModel].
 */
class ConnectViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Null until the first bind; handle uses it to end the session and skips that step while it is
     * null.
     */
    private var repository: AccountRepository? = null
    /**
     * Created in bind, so reading it or calling any loader before bind throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var modes: SpaceModesClient
        private set
    private lateinit var companiesClient: CompanyClient
    private lateinit var profilesClient: ProfileClient
    /**
     * Reassigned on every bind, even when the account is unchanged; notice and the network code go
     * through it.
     */
    lateinit var social: SocialViewModel
        private set
    /**
     * The account whose state is held here; bind compares against it to decide whether to reset,
     * and it prefixes the preference keys.
     */
    private var accountId: String? = null

    /**
     * Null both before loading and when the member has no profile record; profileLoaded tells
     * these apart.
     */
    var profile by mutableStateOf<ConnectText.Profile?>(null); private set
    var profileLoaded by mutableStateOf(false); private set
    /**
     * Null means not loaded yet, which is the only case where load runs without force.
     */
    var jobs by mutableStateOf<List<ConnectJob>?>(null); private set
    var applications by mutableStateOf(emptyList<ModeRecord>()); private set
    var companies by mutableStateOf(emptyList<Company>()); private set
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * Publicly writable, so a sheet can clear the message itself.
     */
    var sheetError by mutableStateOf<String?>(null)

    /** Search text from the top bar. Empty means "not searching". */
    var query by mutableStateOf("")
    /** Which slice the jobs list shows: "foryou" by default, or "posted", "applied" and "saved". */
    var jobFilter by mutableStateOf("foryou")
    var openJob by mutableStateOf<String?>(null)
    var editing by mutableStateOf(false)
    var posting by mutableStateOf(false)

    // Per-job managed data, keyed by job id.
    val jobApplications = mutableStateMapOf<String, List<ModeRecord>>()
    /**
     * Filled by loadManaged from the server's matches response, keyed by job id.
     */
    val matches = mutableStateMapOf<String, List<ConnectMatch>>()

    // Saved jobs persist on this device only.
    var saved by mutableStateOf<Set<String>>(emptySet()); private set

    /**
     * Cached by loadNetwork after the first lookup and cleared by bind.
     */
    var myProfileId by mutableStateOf<String?>(null); private set
    /** People who follow you. Null until loaded. */
    var followers by mutableStateOf<List<ProfileCard>?>(null); private set
    /** People you follow. */
    var following by mutableStateOf<List<ProfileCard>?>(null); private set

    /**
     * Null means no active search; when set, it replaces jobs in shownJobs and is searched second
     * in job.
     */
    var searched by mutableStateOf<List<ConnectJob>?>(null); private set

    // Invitations the member chose to ignore, kept on this device.
    private var ignored by mutableStateOf<Set<String>>(emptySet())

    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account, social: SocialViewModel) {
        this.repository = repository
        this.social = social
        // A repeat bind for the same account keeps all loaded state and only refreshes the
        // repository and social references above.
        if (accountId == signedIn.userId) return
        accountId = signedIn.userId
        // Each client reads repository.token on every request, so a refreshed token is picked up
        // without rebinding.
        modes = SpaceModesClient(core) { repository.token }
        companiesClient = CompanyClient(core) { repository.token }
        profilesClient = ProfileClient(core) { repository.token }
        // Everything below is reset so nothing from the previous account stays visible.
        profile = null; profileLoaded = false
        jobs = null; applications = emptyList(); companies = emptyList()
        jobApplications.clear(); matches.clear(); openJob = null
        followers = null; following = null; myProfileId = null
        // orEmpty guards against a null set; the key is per account, e.g. "u1:saved".
        saved = prefs().getStringSet("${accountId}:saved", emptySet()).orEmpty()
        ignored = prefs().getStringSet("${accountId}:ignored", emptySet()).orEmpty()
        searched = null; query = ""
    }

    /**
     * One preferences file for all accounts; per-account separation comes only from the key
     * prefix.
     */
    private fun prefs(): SharedPreferences = getApplication<Application>()
        .getSharedPreferences("momentum.connect", Context.MODE_PRIVATE)

    /**
     * Turns any failure into a message for the UI.
     */
    private suspend fun handle(e: Throwable): String {
        // An unauthorized CoreError also ends the session through the repository, and its own
        // message is replaced.
        if (e is CoreError && e.unauthorized) {
            repository?.sessionEnded()
            return "You're signed out."
        }
        // Otherwise the CoreError message, then any exception message, then a generic fallback.
        return (e as? CoreError)?.message ?: e.message ?: "Something went wrong."
    }

    /**
     * Needs bind to have run, since social is lateinit.
     */
    private fun notice(message: String) { social.notice = message }

    /** Companies this account manages. */
    val managedCompanies: List<Company> get() = companies.filter { it.manager }

    /**
     * Returns null for a null id or a company not in the loaded list.
     */
    fun companyName(id: String?): String? = companies.firstOrNull { it.id == id }?.name

    /** Who a job is from: the organization's name, falling back to the job's own company text. */
    fun companyOf(job: ConnectJob): String =
        companyName(job.record.organizationId) ?: job.job.company

    /**
     * Returns the Job so callers such as postJob can join and continue only after the reload
     * finishes.
     */
    fun load(force: Boolean = false) = viewModelScope.launch {
        // Skips when the feed is already present; pass force to refetch after a change.
        if (jobs != null && !force) return@launch
        error = null
        try {
            coroutineScope {
            // Fetch the three lists in parallel.
            val profileD = async { modes.home("connect", "profile") }
            // The three home requests run concurrently while the company list is fetched on this
            // coroutine.
            val jobsD = async { modes.home("connect", "jobs") }
            val applicationsD = async { modes.home("connect", "applications").items }
            // The company inventory is best-effort: a failure degrades to "no companies",
            // not to an empty Connect.
            companies = runCatching { companiesClient.companies() }.getOrDefault(emptyList())

            // The profile is published first, so it can appear even if the jobs request then
            // fails.
            val home = profileD.await()
            // Takes the first record of kind "profile" owned by the member; profileLoaded is set
            // even when none is found.
            profile = home.items.firstOrNull { it.kind == "profile" && it.owner }?.let(::profileFrom)
            profileLoaded = true

            jobs = jobsD.await().items.filter { it.kind == "job" }.map(::jobFrom)
            // Only records of kind "application" are kept.
            applications = applicationsD.await().filter { it.kind == "application" }
            }
        } catch (e: Exception) {
            // coroutineScope rethrows the first failure of any async branch here after cancelling
            // the others.
            error = handle(e)
            // After a failed first load the feed becomes an empty list rather than null, so a
            // later load() without force does nothing.
            if (jobs == null) jobs = emptyList()
        }
    }

    /** Run the top bar's query and show the job records that match. Blank restores the feed. */
    fun search(q: String) = viewModelScope.launch {
        // The trimmed text is stored, so "  " becomes "" and counts as not searching.
        query = q.trim()
        if (query.isEmpty()) { searched = null; return@launch }
        try {
            // Uses the "all" home view with the query; only job records are kept from the result.
            val home = modes.home("connect", "all", query)
            searched = home.items.filter { it.kind == "job" }.map(::jobFrom)
        } catch (e: Exception) {
            // A failed search keeps the previous searched list and only shows a notice.
            notice(handle(e))
        }
    }

    /**
     * Missing skills become "", and the record revision is carried so saveProfile can send it
     * back.
     */
    private fun profileFrom(record: ModeRecord): ConnectText.Profile = ConnectText.parseProfile(
        record.title,
        record.body,
        record.metadata["skills"] as String? ?: "",
        record.metadata["optIn"] as String?,
        record.revision
    )

    private fun jobFrom(record: ModeRecord): ConnectJob =
        ConnectJob(record, ConnectText.parseJob(record.title, record.body, record.metadata["skills"] as String? ?: ""))

    /**
     * True for a job the member did not post whose organizationId is one of the member's
     * companies.
     */
    fun worksAt(job: ConnectJob) = !job.record.owner && companies.any { it.id == job.record.organizationId }

    fun job(id: String): ConnectJob? = jobs?.firstOrNull { it.record.id == id } ?: searched?.firstOrNull { it.record.id == id }

    /**
     * Returns false when the id is in neither the feed nor the search results.
     */
    fun appliedTo(jobId: String): Boolean {
        val record = job(jobId)?.record ?: return false
        // Matching is by organization and title: for a job "Designer" at org X, any owned
        // application titled "Application: Designer" with organizationId X counts, so two
        // same-titled jobs at one company share that state.
        return applications.any { it.owner && it.organizationId == record.organizationId && it.title == "Application: ${record.title}" }
    }

    /** Skills on the job that the signed-in member also lists. */
    fun matchedSkills(job: ConnectJob): List<String> = ConnectText.matched(profile?.skills ?: emptyList(), job.job.skills)

    fun shownJobs(): List<ConnectJob> {
        // Filters apply to the search results while a search is active, otherwise to the feed.
        val base = searched ?: jobs.orEmpty()
        return when (jobFilter) {
            "posted" -> base.filter { it.record.owner }
            "applied" -> base.filter { appliedTo(it.record.id) }
            "saved" -> base.filter { it.record.id in saved }
            else -> ConnectText.forYou(base.filter { !it.record.owner }, profile?.skills ?: emptyList()) { it.job.skills }
        }
    }

    fun toggleSaved(id: String) {
        // Sets are immutable, so a new set is assigned and Compose sees the change.
        saved = if (id in saved) saved - id else saved + id
        prefs().edit().putStringSet("${accountId}:saved", saved).apply()
        // Checks the updated set, so the message matches the new state.
        notice(if (id in saved) "Job saved on this phone." else "Removed from saved jobs.")
    }

    // Profile -----------------------------------------------------------------------------------

    @Throws(CoreError::class, JSONException::class)
    private suspend fun act(action: String, values: Map<String, Any?>, record: ModeRecord? = null): JSONObject =
        modes.act("connect", action, SpaceModesClient.newRequestId(), values, record)

    /** Save the profile. Sends the known `revision` so a second device cannot be silently overwritten. */
    fun saveProfile(headline: String, about: String, experience: List<ConnectText.Entry>, education: List<ConnectText.Entry>, location: String, skills: List<String>, openToWork: Boolean, done: () -> Unit) = viewModelScope.launch {
        // busy blocks repeated submits until the request ends either way.
        busy = true; sheetError = null
        try {
            val values = buildMap<String, Any?> {
                put("title", headline.trim())
                put("body", ConnectText.profileBody(about, experience, education, location))
                put("skills", skills.joinToString(", "))
                put("optIn", openToWork)
                // The revision goes out only when a profile was loaded; a first save sends none.
                profile?.revision?.let { put("revision", it) }
            }
            val response = act("profile", values)
            // The returned record replaces the local profile, so the next save carries the new
            // revision.
            val record = SpaceModesClient.record(response.getJSONObject("record"))
            profile = profileFrom(record)
            notice(if (openToWork) "Profile saved. You're open to work." else "Profile saved.")
            done()
        } catch (e: Exception) {
            // Status 409 is treated as a revision conflict with another device.
            val conflict = e is CoreError && e.status == 409
            sheetError = if (conflict) "Your profile changed on another device. It's been reloaded: try again." else handle(e)
            // The reload is launched, not joined, so sheetError shows while fresh data arrives.
            if (conflict) load(force = true)
        }
        // Reached after success and after handled failures alike.
        busy = false
    }

    // Postings -----------------------------------------------------------------------------------

    fun postJob(company: Company, title: String, description: String, location: String, workplace: String, type: String, pay: String, skills: List<String>, done: () -> Unit) = viewModelScope.launch {
        busy = true; sheetError = null
        try {
            val values = mapOf(
                "organizationId" to company.id,
                "title" to title.trim(),
                "body" to ConnectText.jobBody(description, company.name, location, workplace, type, pay),
                "skills" to skills.joinToString(", ")
            )
            // The response is ignored; the new posting appears through the reload below.
            act("job", values)
            notice("Job posted.")
            // Switches to the member's own postings so the new job is visible after the reload.
            jobFilter = "posted"
            // Waits for the reload so done runs with the new feed in place; load reports its own
            // errors through error rather than throwing.
            load(force = true).join()
            done()
        } catch (e: Exception) {
            sheetError = handle(e)
        }
        busy = false
    }

    /** Send an application to the company. */
    fun apply(job: ConnectJob, note: String, done: () -> Unit) = viewModelScope.launch {
        busy = true
        try {
            sheetError = null
            // The job's record is passed so the apply action targets that posting; the note is the
            // only value sent.
            act("apply", mapOf("body" to note.trim()), record = job.record)
            notice("Application sent to the company.")
            // Reloading refreshes applications, which drives appliedTo and the "applied" filter.
            load(force = true).join()
            done()
        } catch (e: Exception) {
            sheetError = handle(e)
        }
        busy = false
    }

    // Fulfillment -----------------------------------------------------------------------------------

    /** Load the applications to a job and the profiles that match it. */
    fun loadManaged(job: ConnectJob) = viewModelScope.launch {
        try {
            // The job's detail children give its applications, stored under the job id.
            val detail = modes.detail("connect", job.record.id)
            jobApplications[job.record.id] = detail.children.filter { it.kind == "application" }
            // Matches come from a separate action on the same job record.
            val response = act("matches", emptyMap(), record = job.record)
            val array = response.optJSONArray("matches")
            // A missing array gives the range 0 until 0, so the !! below only runs when the array
            // exists.
            matches[job.record.id] = (0 until (array?.length() ?: 0)).map { i ->
                val item = array!!.getJSONObject(i)
                ConnectMatch(item.optString("id"), item.optString("title"), item.optString("body"), skillList(item, "skills"), skillList(item, "matchedSkills"))
            }
        } catch (e: Exception) {
            notice(handle(e))
        }
    }

    /**
     * A missing or non-array key yields an empty list; each entry is read with optString.
     */
    private fun skillList(item: JSONObject, key: String): List<String> {
        val array = item.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
    }

    // Network -----------------------------------------------------------------------------------

    /** Load who follows you and who you follow. */
    fun loadNetwork() = viewModelScope.launch {
        try {
            // The profile id is looked up once and then reused from myProfileId.
            val me = myProfileId ?: social.client.myProfileId().also { myProfileId = it }
            // Both directions at once.
            coroutineScope {
                // Both directions load concurrently; if either fails, coroutineScope cancels the
                // other and the catch below runs.
                val wereFollowers = async { all(me, "followers") }
                val weFollow = async { all(me, "following") }
                followers = wereFollowers.await()
                following = weFollow.await()
            }
            // Fill the people list if it has not been loaded yet.
            if (social.people.isEmpty()) social.searchPeople("")
        } catch (e: Exception) {
            notice(handle(e))
            // Only a never-loaded network becomes empty; lists from an earlier success are kept.
            if (followers == null) { followers = emptyList(); following = emptyList() }
        }
    }

    /** Walk the cursor to the end, at most 20 pages, and drop duplicates. */
    internal suspend fun all(me: String, kind: String): List<ProfileCard> {
        val collected = ArrayList<ProfileCard>()
        var cursor: String? = null
        // Bounds the walk to 20 requests; if the cursor is still set after the twentieth page, the
        // pages gathered so far are returned.
        repeat(20) {
            val (page, next) = profilesClient.connections(me, kind, cursor)
            collected.addAll(page)
            // A null next cursor ends the walk; e.g. pages [a,b] then [b,c] give [a,b,c], keeping
            // the first copy of each id.
            cursor = next ?: return collected.distinctBy { it.id }
        }
        return collected.distinctBy { it.id }
    }

    /** You follow them back: an edge exists in both directions. */
    fun connections(): List<ProfileCard> = following.orEmpty().filter { wf -> followers.orEmpty().any { it.id == wf.id } }

    /** They follow you and you have not followed back, unless ignored. */
    fun invitations(): List<ProfileCard> = followers.orEmpty().filter { f -> following.orEmpty().none { it.id == f.id } && f.id !in ignored }

    /** You followed them and they have not followed back. */
    fun pending(): List<ProfileCard> = following.orEmpty().filter { wf -> followers.orEmpty().none { it.id == wf.id } }

    /**
     * Ignored ids are saved per account and filtered out of invitations only.
     */
    fun ignore(id: String) {
        ignored += id
        prefs().edit().putStringSet("${accountId}:ignored", ignored).apply()
    }

    /** Follow or unfollow a member. Following someone who already follows you connects you. */
    fun connect(id: String, on: Boolean) = viewModelScope.launch {
        busy = true
        try {
            // Read before following, since the refresh below replaces followers; if they already
            // followed you, following back makes a connection.
            val wasInvited = followers.orEmpty().any { it.id == id }
            profilesClient.follow(id, on)
            // Waits for the refreshed network so the lists are current when the notice appears.
            loadNetwork().join()
            notice(
                when {
                    !on -> "Removed from your network."
                    wasInvited -> "You're connected."
                    else -> "Request sent. You'll be connected when they connect back."
                }
            )
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }
}
