package app.momentum.spaces

import android.app.Application
import android.content.ContentResolver
import android.provider.OpenableColumns
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.Account
import app.momentum.account.AccountRepository
import app.momentum.account.Company
import app.momentum.account.CompanyClient
import app.momentum.account.CompanyInvite
import app.momentum.account.CompanyMember
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.ModeDetail
import app.momentum.account.ModeRecord
import app.momentum.account.ModeUpload
import app.momentum.account.SpaceModesClient
import app.momentum.account.TaskMeta
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** The workspace view model provided to the screens; null until one is provided. */
val LocalWorkspace = staticCompositionLocalOf<WorkspaceViewModel?> { null }

/**
 * Backs the workspace screen: the user's companies and invitations, the workspace projects and
 * each project's task board.
 */
class WorkspaceViewModel(app: Application) : AndroidViewModel(app) {
    private var accountId: String? = null
    internal lateinit var modes: SpaceModesClient
        private set
    private lateinit var companiesClient: CompanyClient
    private var repository: AccountRepository? = null
    lateinit var social: SocialViewModel
        private set

    var myProfileId: String? = null
        private set
    var companies by mutableStateOf<List<Company>?>(null)
        private set
    var invites by mutableStateOf<List<CompanyInvite>>(emptyList())
        private set
    var projects by mutableStateOf<List<ModeRecord>?>(null)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var project by mutableStateOf<String?>(null)
    val boards = mutableStateMapOf<String, List<BoardTask>>()
    var loadingBoard by mutableStateOf(false)
        private set
    var tab by mutableStateOf("board")
    var openTask by mutableStateOf<String?>(null)
    var members by mutableStateOf<List<CompanyMember>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        internal set

    /** Rebuilds the clients and clears the loaded state when the signed-in account changes. */
    fun bind(repository: AccountRepository, core: CoreClient, signedIn: Account, social: SocialViewModel) {
        this.repository = repository
        this.social = social
        // The repository and social model are replaced on every call, but the clients and loaded
        // state are rebuilt only when the user id changes, so rebinding the same account keeps
        // what is on screen.
        if (accountId == signedIn.userId) return
        accountId = signedIn.userId
        // The token is read through the lambda on each request, so a refreshed token is used
        // without rebuilding the client.
        modes = SpaceModesClient(core) { repository.token }
        companiesClient = CompanyClient(core) { repository.token }
        companies = null
        projects = null
        boards.clear()
        project = null
        openTask = null
        members = emptyList()
        invites = emptyList()
        myProfileId = null
    }

    internal suspend fun handle(e: Throwable): String {
        // An unauthorized error ends the session before returning the message, so every action
        // that routes failures through here signs the user out.
        if (e is CoreError && e.unauthorized) {
            repository?.sessionEnded()
            return "You're signed out."
        }
        return (e as? CoreError)?.message ?: e.message ?: "Something went wrong."
    }

    internal fun notice(m: String) {
        social.notice = m
    }

    /** Loads the companies, invitations, projects and members, then the selected project's board. */
    fun load(force: Boolean = false) = viewModelScope.launch {
        // Loaded once; later calls do nothing unless forced.
        if (projects != null && !force) return@launch
        error = null
        try {
            // A missing profile id does not stop the rest of the load.
            if (myProfileId == null) myProfileId = runCatching { social.client.myProfileId() }.getOrNull()
            companies = companiesClient.companies()
            // Failing invitations fall back to none instead of failing the whole load.
            invites = runCatching { companiesClient.invitations() }.getOrDefault(emptyList())
            projects = modes.home("workspace").items.filter { it.kind == "project" }
            val listed = projects.orEmpty()
            // The current selection is kept while it is still listed; otherwise the first project
            // is picked, or null when there are none.
            if (project == null || listed.none { it.id == project }) project = listed.firstOrNull()?.id
            companies?.firstOrNull()?.let {
                members = runCatching { companiesClient.members(it.id) }.getOrDefault(emptyList())
            }
            // Joined so that callers awaiting load() also see the selected board filled in.
            project?.let { loadBoard(it).join() }
        } catch (e: Exception) {
            error = handle(e)
            // An empty list marks the load as done, so a later unforced load() will not retry.
            if (projects == null) projects = emptyList()
        }
    }

    fun loadBoard(projectId: String) = viewModelScope.launch {
        loadingBoard = true
        try {
            val detail = modes.detail("workspace", projectId)
            val tasks = detail.children.filter { it.kind == "task" }
            // Each task needs its own detail fetch, so they are loaded concurrently.
            boards[projectId] = tasks.map { async { taskFrom(modes.detail("workspace", it.id)) } }
                .awaitAll()
        } catch (e: Exception) {
            notice(handle(e))
        }
        // Cleared after success or failure alike. Boards loading in parallel share this flag, so
        // the first to finish clears it.
        loadingBoard = false
    }

    /** Builds a board card from a task's detail: its comments in order and the state they add up to. */
    internal fun taskFrom(d: ModeDetail): BoardTask {
        // Sorted oldest first, since the task state is built up from the comments in this order.
        val comments = d.children.filter { it.kind == "comment" }.sortedBy { it.created }
        val state = TaskMeta.state(d.record.body, comments.map { it.body })
        return BoardTask(d.record, comments, state)
    }

    /** Re-reads one task and swaps it into every board that holds it. */
    internal suspend fun refreshTask(id: String) {
        val updated = taskFrom(modes.detail("workspace", id))
        // Iterates a snapshot because entries are written back into the map inside the loop.
        for ((projectId, tasks) in boards.toMap()) {
            if (tasks.none { it.record.id == id }) continue
            boards[projectId] = tasks.map { if (it.record.id == id) updated else it }
        }
    }

    /** Reloads every known project's board. */
    fun refreshAll() {
        for (project in projects.orEmpty()) loadBoard(project.id)
    }

    fun task(id: String): BoardTask? = boards.values.flatten().firstOrNull { it.record.id == id }

    fun allTasks(): List<BoardTask> = boards.values.flatten()

    // MARK: Actions

    @Throws(CoreError::class, JSONException::class)
    internal suspend fun act(
        action: String,
        values: Map<String, Any>,
        target: ModeRecord? = null,
    ): JSONObject = modes.act("workspace", action, SpaceModesClient.newRequestId(), values, target)

    /** Calls [done] once the project is created so the sheet can close itself. */
    fun createProject(company: Company, title: String, description: String, done: () -> Unit) = viewModelScope.launch {
        busy = true
        try {
            act(
                "project",
                mapOf(
                    "organizationId" to company.id,
                    "title" to title.trim(),
                    "body" to description.trim(),
                ),
            )
            notice("Project created.")
            // Joined so the search below sees the refreshed project list.
            load(force = true).join()
            // Matched by trimmed title; if several projects share it, the first listed one is
            // selected.
            projects?.firstOrNull { it.title == title.trim() }?.let {
                project = it.id
                loadBoard(it.id)
            }
            done()
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

    fun createTask(
        projectId: String,
        title: String,
        description: String,
        assignee: Pair<String, String>?,
        due: LocalDate?,
        done: () -> Unit,
    ) = viewModelScope.launch {
        busy = true
        try {
            // The body holds the description plus the assignee and due date lines.
            val body = listOfNotNull(
                description.trim().ifEmpty { null },
                assignee?.let { TaskMeta.assignLine(it.second, it.first) },
                due?.let { TaskMeta.dueLine(it) },
            ).joinToString("\n")
            act(
                "task",
                mapOf(
                    "projectId" to projectId,
                    "title" to title.trim(),
                    "body" to body,
                ),
            )
            loadBoard(projectId).join()
            notice("Task added to To do.")
            done()
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

    /** Moves a card to another column by posting its new status. */
    fun move(t: BoardTask, status: String) = viewModelScope.launch {
        try {
            // The server keeps the status on the task record itself, which places it in a column.
            act("task-status", mapOf("status" to status), t.record)
            refreshTask(t.record.id)
        } catch (e: Exception) {
            notice(handle(e))
        }
    }

    fun comment(t: BoardTask, text: String, done: () -> Unit = {}) = viewModelScope.launch {
        try {
            act("comment", mapOf("body" to text), t.record)
            refreshTask(t.record.id)
            done()
        } catch (e: Exception) {
            notice(handle(e))
        }
    }

    fun assign(t: BoardTask, who: Pair<String, String>?) =
        comment(t, who?.let { TaskMeta.assignLine(it.second, it.first) } ?: TaskMeta.unassignLine())

    fun setDue(t: BoardTask, date: LocalDate?) =
        comment(t, TaskMeta.dueLine(date))

    /** Reads the picked file and posts it to the task as an attachment. */
    fun attach(t: BoardTask, uri: Uri) = viewModelScope.launch {
        val resolver = getApplication<Application>().contentResolver
        busy = true
        try {
            val file = withContext(Dispatchers.IO) { resolver.upload(uri) }
            act(
                "attach",
                mapOf("file" to file),
                t.record,
            )
            refreshTask(t.record.id)
            notice("Saved as a new version.")
        } catch (e: Exception) {
            // A read failure from upload shows its own message and does not go through the session
            // check.
            notice(if (e is IllegalArgumentException) e.message ?: "Couldn't read that file." else handle(e))
        }
        busy = false
    }

    /** A file's stored bytes. */
    suspend fun fileBytes(id: String): ByteArray = try {
        companiesClient.file(id).second
    } catch (e: Exception) {
        // Wrapped so callers get the message already prepared by handle, including the sign-out on
        // unauthorized.
        throw IllegalStateException(handle(e))
    }

    /** Fetches a file, writes it into the app cache behind a FileProvider Uri and hands that and its
     *  mime type to [open]. Any error surfaces as a notice instead. */
    fun openFile(id: String, name: String, open: (Uri, String) -> Unit) = viewModelScope.launch {
        try {
            val (mime, data) = companiesClient.file(id)
            val app = getApplication<Application>()
            // One folder, cleared before each file is written.
            val dir = File(app.cacheDir, "workspace-files").apply { mkdirs() }
            // Only the latest opened file remains in the folder.
            dir.listFiles()?.forEach { it.delete() }
            // Characters outside the allowed set become underscores, so "report/v2?.pdf" is
            // written as "report_v2_.pdf"; a blank result becomes "file".
            val safe = name.replace(Regex("[^-\\w., ()]"), "_").ifBlank { "file" }
            val url = File(dir, safe)
            withContext(Dispatchers.IO) { url.writeBytes(data) }
            // The authority must match a FileProvider declared for this app, and the folder must
            // be one it shares.
            val uri = FileProvider.getUriForFile(app, app.packageName + ".photos", url)
            open(uri, mime)
        } catch (e: Exception) {
            notice("Couldn't open it: ${handle(e)}")
        }
    }

    // MARK: Members & invitations

    fun loadMembers() = viewModelScope.launch {
        val orgId = companies?.firstOrNull()?.id ?: return@launch
        runCatching { members = companiesClient.members(orgId) }.onFailure { notice(handle(it)) }
    }

    fun invite(company: Company, profileId: String, name: String) = viewModelScope.launch {
        busy = true
        try {
            companiesClient.invite(company, profileId)
            notice("Invited $name to ${company.name}. They accept in their Workspace.")
            companies = companiesClient.companies()
            // Not joined, so busy clears before the members arrive.
            loadMembers()
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

    fun accept(i: CompanyInvite) = viewModelScope.launch {
        busy = true
        try {
            companiesClient.accept(i)
            notice("You joined ${i.companyName}.")
            // Not joined, so busy clears before the reload finishes.
            load(force = true)
        } catch (e: Exception) {
            notice(handle(e))
        }
        busy = false
    }

}

/** A task card on the board: the task, its comments oldest first, and the assignee and due date they add up to. */
data class BoardTask(val record: ModeRecord, val comments: List<ModeRecord>, val meta: TaskMeta.State)

/** Reads a picked file (up to 2 MB) as a mode upload; a file that can't be read fails with IllegalArgumentException. */
private fun ContentResolver.upload(uri: Uri): ModeUpload {
    val name = query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "file"
    val size = openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    require(size in 1..2_097_152) { "Choose a file up to 2 MB." }
    val bytes = openInputStream(uri)?.use { it.readBytes() } ?: throw IllegalArgumentException("Couldn't read that file.")
    return ModeUpload(name.replace(Regex("[^-\\w., ()]"), "_").take(120), getType(uri) ?: "application/octet-stream", bytes)
}
