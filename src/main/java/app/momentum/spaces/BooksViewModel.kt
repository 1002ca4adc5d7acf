package app.momentum.spaces

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.account.BookDetail
import app.momentum.account.BookList
import app.momentum.account.BookShelf
import app.momentum.account.BookSummary
import app.momentum.account.BooksClient
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import app.momentum.account.University
import app.momentum.design.tr
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State for the organization book space: the per-account library, the opened
 * book, its cached PDF reader, and the contributor's add flow.
 */
class BooksViewModel(app: Application) : AndroidViewModel(app) {

    private var client: BooksClient? = null
    private var userId = ""

    var universities by mutableStateOf<List<University>?>(null)
        private set
    var org by mutableStateOf<String?>(null)
        private set
    var list by mutableStateOf<BookList?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
    var notice by mutableStateOf<String?>(null)
    var query by mutableStateOf("")

    /** Full records for opened/visited books, by id (questions, detail). */
    val details = mutableStateMapOf<String, BookDetail>()
    val covers = mutableStateMapOf<String, ImageBitmap>()

    /** The opened book's detail panel; null in the table. */
    var openBook by mutableStateOf<String?>(null)
    /** The book currently shown in the reader, if a PDF is cached. */
    var reading by mutableStateOf<String?>(null)
        internal set
    /** Download progress while a book is being presented: (bytes, total). */
    var download by mutableStateOf<Pair<Long, Long>?>(null)
        private set
    /** A like/question/withdraw request in flight. */
    var busy by mutableStateOf(false)
        private set

    /** The contribution being prepared, and whether the add sheet is open. */
    var draft by mutableStateOf<BookDraft?>(null)
    var adding by mutableStateOf(false)
    var preparing by mutableStateOf(false)
        private set
    var uploadProgress by mutableStateOf<Float?>(null)
        private set
    /** An inline error from a detail/add operation (separate from the list's). */
    var sheetError by mutableStateOf<String?>(null)
    private var fetching: Job? = null

    val available: Boolean get() = client != null

    // — session ————————————————————————————————————————————————————————

    fun bind(userId: String, token: () -> String) {
        // The same account with a live client keeps its state; any other bind resets everything
        // below.
        if (this.userId == userId && available) return
        this.userId = userId
        val url = "".ifBlank { null }
        client = url?.let { BooksClient(CoreClient(it, "spaces"), token) }
        // Switching accounts clears per-account caches and closes the panel, reader, add sheet and
        // library.
        universities = null; org = null; list = null; details.clear()
        covers.clear(); visible = false; openBook = null; reading = null; draft = null; adding = false
    }

    fun start() {
        val c = client
        // Universities load once per bind; a bind sets them back to null so the next start fetches
        // again.
        if (c == null || universities != null) return
        viewModelScope.launch {
            loading = true; error = null
            runCatching { c.universities() }
                .onSuccess { all ->
                    universities = all
                    // The first university is chosen only when none is chosen yet; an empty list
                    // leaves org null.
                    if (org == null) all.firstOrNull()?.let { choose(it.id) }
                }
                .onFailure { error = message(it) }
            loading = false
        }
    }

    fun choose(id: String) {
        // The old list is dropped so another organization's books never show while this one loads.
        org = id; list = null; refresh()
    }

    fun refresh() {
        val c = client ?: return
        val scope = org ?: return
        viewModelScope.launch {
            loading = true; error = null
            runCatching { c.list(scope) }
                .onSuccess { if (org == scope) { list = it; it.items.forEach(::loadCover) } }
                .onFailure { if (org == scope) error = message(it) }
            loading = false
        }
    }

    val shown: List<BookSummary> get() {
        val needle = query.trim().lowercase()
        val all = list?.items.orEmpty()
        if (needle.isEmpty()) return all
        return all.filter {
            listOf(it.title, it.author, it.subject, it.uploadedBy)
                .any { field -> field.lowercase().contains(needle) }
        }
    }

    private fun loadCover(b: BookSummary) {
        val c = client
        // Books without covers, or already decoded, are skipped, so each refresh doesn't download
        // covers again.
        if (c == null || !b.hasCover || covers.containsKey(b.id)) return
        viewModelScope.launch {
            val file = File(folder(), "${b.id}.jpg")
            runCatching {
                // A cover already on disk is reused. Any download or decode failure just leaves
                // the book without a cover entry.
                if (!file.exists()) {
                    // Covers are capped at 400 KiB.
                    c.download(b.id, "cover", file, 409_600L)
                }
                withContext(Dispatchers.IO) { loadCover(file) }
            }.getOrNull()?.let { covers[b.id] = it }
        }
    }

    // — the detail panel —————————————————————————————————————————————

    fun open(id: String) {
        // The panel opens even without a client; only the fetch needs one.
        openBook = id; sheetError = null
        val c = client ?: return
        viewModelScope.launch { openBook(c, id, this@BooksViewModel) }
    }

    fun closeBook() {
        openBook = null; sheetError = null
        refresh()
    }

    /** The summary for an id: the detail record wins, then the table row. */
    fun summary(id: String): BookSummary? {
        details[id]?.summary?.let { return it }
        return list?.items.orEmpty().firstOrNull { it.id == id }
    }

    private fun apply(d: BookDetail) {
        details[d.summary.id] = d
        // The table row keeps its own `mine` flag, since only the detail summary replaces the rest
        // of the row; with no list loaded, `list` stays null.
        list = list?.copy(items = list?.items.orEmpty().map { row ->
            if (row.id == d.summary.id) d.summary.copy(mine = row.mine) else row
        })
    }

    /** Runs one detail-changing operation, surfacing failures on the panel. */
    private fun change(id: String, then: () -> Unit = {}, call: suspend (BooksClient) -> BookDetail) {
        val c = client ?: return
        viewModelScope.launch {
            busy = true; sheetError = null
            runCatching { call(c) }
                .onSuccess { apply(it); then() }
                .onFailure { sheetError = message(it) }
            busy = false
        }
    }

    fun like(id: String) {
        // `current` is read before the optimistic flip, so the request follows the state at the
        // tap: liked with 5 likes shows unliked with 4, then sends unlike.
        val current = summary(id) ?: return
        // Optimistic: the button flips and the count moves before the reply.
        details[id]?.let {
            details[id] = it.copy(summary = it.summary.copy(
                liked = !current.liked,
                likes = current.likes + if (current.liked) -1 else 1,
            ))
        }
        change(id) { c -> likeBook(c, id, current) }
    }

    fun ask(id: String, text: String, done: () -> Unit) =
        change(id, done) { it.ask(id, text) }

    fun answer(id: String, q: String, text: String, done: () -> Unit) =
        change(id, done) { it.answer(id, q, text) }

    fun deleteQuestion(id: String, q: String) = change(id) { it.deleteQuestion(id, q) }

    fun deleteAnswer(id: String, q: String, a: String) =
        change(id) { it.deleteAnswer(id, q, a) }

    fun withdraw(id: String) = change(
        id,
        then = {
            openBook = null
            notice = tr("Book withdrawn.")
            refresh()
        },
    ) { it.withdraw(id) }

    // — reading ———————————————————————————————————————————————————————

    internal fun folder(): File {
        // Only letters, digits and '-' are kept, so "a/b.c" becomes "abc" and each account stays
        // in one folder under books.
        val safe = userId.filter { it.isLetterOrDigit() || it == '-' }
        return File(getApplication<Application>().cacheDir, "books/$safe").apply { mkdirs() }
    }

    fun bookFile(id: String): File = File(folder(), "$id.pdf")

    /** Presents a book: from cache when present, otherwise downloaded first. */
    fun read(id: String) {
        val c = client ?: return
        val cached = bookFile(id)
        if (cached.exists()) {
            reading = id
            return
        }
        // Only one download runs at a time; a read for any book while one is active is dropped.
        if (fetching?.isActive == true) return
        fetching = viewModelScope.launch {
            // The total starts at the summary's size, or 0 when unknown, until the download
            // reports its own.
            download = 0L to (summary(id)?.sizeBytes ?: 0L)
            sheetError = null
            runCatching {
                // Books are capped at 60 MiB.
                c.download(id, "file", cached, 62_914_560L) { got, total ->
                    download = got to total
                }
                // The reader is shown only once the whole file is written.
                reading = id
            }.onFailure { sheetError = message(it) }
            download = null
        }
    }

    fun closeReader() {
        reading = null
        // A reader entered from the library hides the library too when closed.
        if (fromLibrary) {
            fromLibrary = false
            visible = false
        }
    }

    private fun prefs(): SharedPreferences =
        getApplication<Application>().getSharedPreferences("momentum.books", 0)

    /** The last page read in a book, or -1 when none was saved. */
    fun savedPage(id: String): Int = prefs().getInt("$userId:$id", -1)

    fun savePage(id: String, page: Int) {
        prefs().edit().putInt("$userId:$id", page).apply()
    }

    // — the add flow ——————————————————————————————————————————————————

    fun startAdding() {
        adding = true; draft = null; sheetError = null
    }

    fun pick(uri: Uri) {
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            preparing = true; sheetError = null
            withContext(Dispatchers.IO) { pickBookDraft(ctx, uri, this@BooksViewModel) }
                .onSuccess { draft = it }
                .onFailure { sheetError = message(it) }
            preparing = false
        }
    }

    fun edit(change: (BookDraft) -> BookDraft) {
        draft = draft?.let(change)
    }

    val canSubmit: Boolean
        get() {
            val d = draft ?: return false
            // This is false while an upload is in flight, which blocks a second submit.
            return d.title.isNotBlank() && d.author.isNotBlank() && d.subject.isNotBlank() &&
                d.rights.isNotBlank() && d.confirmed && uploadProgress == null
        }

    fun submit() {
        val c = client ?: return
        val scope = org ?: return
        val d = draft ?: return
        if (!canSubmit) return
        viewModelScope.launch {
            uploadProgress = 0f; sheetError = null
            runCatching {
                // The category is computed once so the generated cover and the created record get
                // the same bucket.
                val bucket = BookShelf.category(d.title, d.subject, d.author)
                if (!d.ownCover) withContext(Dispatchers.IO) { submitBookCover(d, bucket) }
                val id = c.create(
                    scope, d.title.trim(), d.author.trim(), d.subject.trim(),
                    d.description.trim(), d.rights.trim(), d.pages, category = bucket,
                )
                // Fraction of the PDF sent, e.g. 5 MB of 10 MB gives 0.5; the floor of 1 byte
                // keeps a zero size from dividing by zero.
                c.put(id, "file", d.file, "application/pdf") { sent ->
                    uploadProgress = sent.toFloat() / d.sizeBytes.coerceAtLeast(1L).toFloat()
                }
                // The cover is optional sugar — a failed upload never loses the book.
                runCatching { c.put(id, "cover", d.cover, "image/jpeg") }
                // Keep what the device already has: neither artwork nor the
                // PDF had to be downloaded back just to open this book.
                d.file.renameTo(bookFile(id))
                d.cover.renameTo(File(folder(), "$id.jpg"))
                id
            }.onSuccess { id ->
                adding = false; draft = null
                notice = tr("Book added for your university.")
                refresh()
                open(id)
            }.onFailure { sheetError = message(it) }
            // Clearing progress on success or failure lets canSubmit pass again.
            uploadProgress = null
        }
    }

    fun cancelAdding() {
        // Cancelling deletes the draft's prepared PDF and cover files.
        draft?.let { it.file.delete(); it.cover.delete() }
        draft = null; adding = false; sheetError = null
    }

    /**
     * Only CoreError messages reach the user; any other failure gets the generic text.
     */
    internal fun message(e: Throwable): String =
        (e as? CoreError)?.message ?: tr("Something went wrong. Try again.")

    // — the account-wide library (host navigator) ——————————————————————

    /** Whether the library is presented over the Books space. */
    var visible by mutableStateOf(false)
    /** Whether the current reader was entered from the library. */
    internal var fromLibrary = false
    internal val localTitles = mutableMapOf<String, String>()

    /** A cached title for this book, whatever organization it belongs to. */
    fun localTitle(id: String): String? = localTitles[id]

    /** Opens one of this account's books for reading. */
    fun openReading(r: LibraryReading) {
        // The "lib-" prefix keeps library keys apart from plain book ids in `reading`.
        val key = "lib-${r.id}"
        // The reading is written out as a book file first; fromLibrary then makes closeReader
        // also hide the library.
        viewModelScope.launch { openReading(r, this@BooksViewModel, key) }
    }

}
