package app.momentum.spaces

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.ImportCheck
import app.momentum.account.OnboardedPerson
import app.momentum.account.OnboardingClient
import app.momentum.account.PeopleCsv
import app.momentum.account.Slips
import app.momentum.account.TimetableClient
import app.momentum.account.UniClass
import app.momentum.account.UniOrg
import app.momentum.design.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The "People" workspace: a university admin brings a CSV of people, the
 * server checks it and creates the accounts, and print-ready slips of
 * Momentum IDs come back. Roster, re-issue, cancel and the downloads sit
 * beside the import.
 */
class PeopleViewModel(app: Application) : AndroidViewModel(app) {
    private var api: OnboardingClient? = null
    private var importId: String? = null
    private var uni: TimetableClient? = null
    private var userId = ""

    // Entry.
    var visible by mutableStateOf(false); private set
    var org by mutableStateOf<UniOrg?>(null); private set
    var loading by mutableStateOf(false); private set
    var busy by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)

    var tab by mutableStateOf("people")   // "people" | "import"

    // Roster.
    var people by mutableStateOf<List<OnboardedPerson>>(emptyList()); private set
    val cancelled = mutableStateListOf<OnboardedPerson>()
    var classes by mutableStateOf<List<UniClass>>(emptyList()); private set
    var search by mutableStateOf("")
    var status by mutableStateOf("all")     // "all", "cancelled", or a person's status
    var classFilter by mutableStateOf<String?>(null)

    // Import flow.
    var csvName by mutableStateOf<String?>(null); private set
    var csvText by mutableStateOf("")
    var parsed by mutableStateOf<PeopleCsv.Parsed?>(null); private set
    var checked by mutableStateOf<ImportCheck?>(null); private set
    var created by mutableStateOf<Int?>(null); private set

    /**
     * The print-ready slips from the latest creating import (or re-issue).
     * A newer file replaces the earlier one.
     */
    var slips by mutableStateOf<File?>(null); private set
    var codesLost by mutableStateOf(false); private set

    internal val ctx: Application get() = getApplication()

    /** Binds the clients to the signed-in user; a new user starts from a closed sheet. */
    fun bind(userId: String, token: () -> String) {
        // Binding the same user again keeps the open sheet and its state.
        if (this.userId == userId && api != null) return
        // The previous user's share target no longer applies.
        if (this.userId.isNotEmpty()) PeopleImport.shareTarget(ctx, false)
        this.userId = userId
        val client = CoreClient(BuildConfig.CORE_ORIGIN)
        api = OnboardingClient(client, token)
        uni = TimetableClient(client, token)
        // Closing clears the previous user's roster, import and slip files.
        close()
    }

    internal fun message(e: Throwable): String =
        (e as? CoreError)?.let {
            when (it.status) {
                0 -> tr("Can't reach Momentum right now. Check your connection and try again.")
                401 -> tr("You're signed out. Sign in again to continue.")
                429 -> tr("Too many requests. Wait a minute and try again.")
                403 -> tr("Only your university's admin can manage people.")
                // The activation wording applies only when the message is exactly "No one to
                // re-issue."; any other 404 gets the generic wording.
                404 -> it.message?.takeIf { m -> m == "No one to re-issue." }
                    ?.let { tr("No one here is waiting for activation.") }
                    ?: tr("This isn't available for your university.")
                else -> it.message
            }
        } ?: tr("Something went wrong. Try again.")

    fun open(then: (() -> Unit)? = null) {
        close()
        visible = true
        loading = true
        viewModelScope.launch {
            runCatching {
                // Having no university is reported the same way as a 404.
                val first = uni!!.universities().firstOrNull() ?: throw CoreError(404, "")
                val memberships = uni!!.roles(first.id)
                // Only a university admin may manage people; anyone else is
                // refused before a single onboarding route runs.
                if ("admin" !in memberships) throw CoreError(403, "")
                org = first
                classes = uni!!.classes(first.id, "admin")
                people = api!!.accounts(first.id)
            }.onSuccess {
                // The admin check has passed, so shared files may come in here.
                PeopleImport.shareTarget(ctx, true)
                // The callback runs only after the admin check and the roster load have both
                // succeeded.
                then?.invoke()
            }.onFailure { e ->
                error = message(e)
                // A 403 means this user isn't an admin here; stop offering the share target.
                if (e is CoreError && e.status == 403) PeopleImport.shareTarget(ctx, false)
            }
            // Runs after success and failure alike, so the spinner always stops.
            loading = false
        }
    }

    fun openWith(incoming: PeopleImport.Incoming) {
        open {
            tab = "import"
            if (incoming.text.isBlank()) {
                error = tr(
                    "Spaces couldn't read that list. Share the CSV file again, or choose it here."
                )
                // The sheet stays on the import tab with the error, and no check runs.
                return@open
            }
            pasted(incoming.text); csvName = incoming.name; check()
        }
    }

    fun close() {
        visible = false
        error = null; notice = null
        tab = "people"
        people = emptyList(); cancelled.clear()
        search = ""; status = "all"; classFilter = null
        resetImport(); slips = null
        org = null; classes = emptyList()
        // The slips hold plaintext login codes; they don't outlast the sheet.
        java.io.File(ctx.cacheDir, "onboarding").deleteRecursively()
    }

    /** Closes the slips panel; the slip file holds plaintext codes, so it is deleted with it. */
    fun dismissSlips() {
        slips?.delete(); slips = null
    }

    private suspend fun reload() {
        // Without a loaded university there is nothing to reload.
        val current = org ?: return
        people = api!!.accounts(current.id)
    }

    fun refresh() {
        viewModelScope.launch {
            try { reload() } catch (e: Throwable) { error = message(e) }
        }
    }

    /** The roster with the filters applied (cancelled rows live only locally). */
    fun shown(): List<OnboardedPerson> {
        // A blank query matches everyone. Matching is a case-insensitive substring test on name,
        // roll number or active ID.
        val query = search.trim().lowercase()
        // The "cancelled" filter reads only the local list. Any other status filters the server
        // roster, and "all" keeps every row.
        val base = if (status == "cancelled") cancelled.toList()
        else people.filter { status == "all" || it.status == status }
        return base.filter { person ->
            val classId = classFilter
            (classId == null || person.classes.any { it.id == classId })
                && (query.isEmpty()
                    || person.name.lowercase().contains(query)
                    || person.rollNo.orEmpty().lowercase().contains(query)
                    || person.activeId.lowercase().contains(query))
        }
    }

    // Import.

    private fun rid(): String = java.util.UUID.randomUUID().toString()

    /** Where slips are written: the app's cache directory. */
    internal fun dir(): File =
        java.io.File(ctx.cacheDir, "onboarding").apply { mkdirs() }

    fun resetImport() {
        csvName = null; csvText = ""; parsed = null; checked = null
        importId = null; created = null; codesLost = false
    }

    fun pasted(text: String) {
        // Input is cut to 400,000 characters, and a longer file is silently truncated. Any earlier
        // parse, check and import id is dropped, so a stale check can't be committed against new
        // text.
        csvText = text.take(400_000)
        csvName = null; parsed = null; checked = null; importId = null; created = null
    }

    fun picked(uri: Uri) {
        viewModelScope.launch {
            val text = try {
                withContext(Dispatchers.IO) {
                    // A null stream is turned into an error so the failure reaches the error
                    // message. The whole file is read into memory before pasted() truncates it.
                    ctx.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() }
                        ?: throw IllegalStateException(tr("Couldn't read that file."))
                }
            } catch (e: Throwable) {
                error = e.message ?: tr("Couldn't read that file.")
                return@launch
            }
            pasted(text)
            // The name is set after pasted(), because pasted() clears it.
            csvName = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: tr("Chosen file")
            check()
        }
    }

    /** The local parse of the CSV, then the server's check of its rows. */
    fun check() {
        val current = org ?: return
        val result = PeopleCsv.parse(csvText)
        // Earlier results are cleared before the problem test. A CSV that fails to parse therefore
        // leaves nothing that importNow could commit.
        parsed = result; checked = null; created = null; codesLost = false
        result.problem?.let { error = tr(it); return }
        // The import id is fixed here, once per check. importNow sends it as the key, so retrying
        // the same check replays one import instead of creating a second batch.
        importId = rid()
        busy = true; error = null
        viewModelScope.launch {
            try { checked = api!!.check(current.id, rid(), result.rows) }
            catch (e: Throwable) { error = message(e) }
            busy = false
        }
    }

    /** Commits a checked import. The import id is fixed per check, so a
     *  retry replays the same accounts instead of making new ones. */
    fun importNow() {
        val current = org ?: return
        val result = parsed ?: return
        val key = importId ?: return
        val verdict = checked ?: return
        // Only a clean check may be committed.
        if (!verdict.ok) return
        busy = true; error = null
        viewModelScope.launch {
            val outcome = runCatching { api!!.import(current.id, key, result.rows) }
            outcome.getOrNull()?.let { stored ->
                created = stored.created
                val live = stored.slips
                // A missing slips payload is handled like a replay. Either way no codes can be
                // printed, so the user is sent to re-issue.
                if (stored.replayed || live == null) {
                    // A replayed import returns the accounts but no slips:
                    // their codes can't be recovered.
                    codesLost = true
                    notice = tr(
                        "These accounts were already made, but their codes can't be shown again. Make new codes for everyone waiting to print slips.",
                    )
                } else {
                    slips = save(live)
                    notice = tr(
                        "Made {0} Momentum IDs. Print the slips now: the codes can't be shown again.",
                        stored.created,
                    )
                }
                // A failed roster refresh is ignored, so a completed import is never reported as
                // an error.
                runCatching { reload() }
            }
            outcome.exceptionOrNull()?.let {
                error = message(it)
                // The data changed since the check: re-run it rather than
                // leave a stale result on screen.
                busy = false
                if ((it as? CoreError)?.status == 422) check()
            }
            if (outcome.isSuccess) busy = false
        }
    }

    private suspend fun save(kit: Slips): File = withContext(Dispatchers.IO) {
        val out = java.io.File(dir(), kit.filename)
        out.writeBytes(kit.bytes)
        // Clears the read bit for everyone, then grants it back to the owner only. The second call
        // alone would leave any existing read bit for others in place.
        out.setReadable(false, false); out.setReadable(true, true)
        out
    }

    fun reissue(person: OnboardedPerson? = null, classId: String? = null) {
        val current = org ?: return
        busy = true; error = null; notice = null
        viewModelScope.launch {
            val outcome = runCatching {
                when {
                    person != null -> api!!.reissue(current.id, rid(), userIds = listOf(person.userId))
                    classId != null -> api!!.reissue(current.id, rid(), classId = classId)
                    else -> api!!.reissue(current.id, rid(), allPending = true)
                }
            }
            outcome.getOrNull()?.let { kit ->
                kit.slips?.let { slips = save(it) }
                codesLost = false
                // Exactly one person gets the singular wording. Any other count uses the plural.
                notice = if (kit.reissued == 1)
                    tr("New code made. The old one no longer works. Print the slip now.")
                else tr(
                    "New codes for {0} people. Their earlier slips no longer work. Print the slips now.",
                    kit.reissued,
                )
                runCatching { reload() }
            }
            outcome.exceptionOrNull()?.let {
                // On re-issue, a 409 means everyone chosen has already activated.
                error = if ((it as? CoreError)?.status == 409)
                    tr("Everyone chosen has already activated.") else message(it)
            }
            busy = false
        }
    }

    fun cancel(person: OnboardedPerson) {
        val current = org ?: return
        busy = true; error = null; notice = null
        viewModelScope.launch {
            val outcome = runCatching { api!!.cancel(current.id, rid(), person.userId) }
            if (outcome.isSuccess) {
                // Cancelled rows are kept only in this local list, newest first. The copy is
                // marked cancelled with an unusable code, so cancel isn't offered for it again.
                cancelled.add(0, person.copy(status = "cancelled", codeUsable = false))
                notice = tr(
                    "{0}'s account is cancelled. Their details are deleted; the ID can never sign in.",
                    person.name,
                )
                runCatching { reload() }
            }
            outcome.exceptionOrNull()?.let {
                // On cancel, a 409 means the account is already activated.
                error = if ((it as? CoreError)?.status == 409)
                    tr("Only an account that isn't activated yet can be cancelled.")
                else message(it)
            }
            busy = false
        }
    }

    // Downloads.

    fun template(show: (File) -> Unit) {
        // file() returns a function, which is called at once with show.
        file("momentum-people-template.csv") { api!!.template() }(show)
    }

    fun kit(show: (File) -> Unit) {
        val current = org ?: return
        file("Momentum-onboarding-kit.pdf") { api!!.kit(current.id) }(show)
    }

    /** Loads a download, writes it under [name] and hands the file to the caller. */
    private fun file(name: String, load: suspend () -> ByteArray): ((File) -> Unit) -> Unit = { show ->
        busy = true; error = null
        viewModelScope.launch {
            runCatching {
                val bytes = load()
                // Each download overwrites the earlier file of the same name in the onboarding
                // cache directory.
                withContext(Dispatchers.IO) { java.io.File(dir(), name).apply { writeBytes(bytes) } }
            }.onSuccess(show).onFailure { error = message(it) }
            busy = false
        }
    }

}
