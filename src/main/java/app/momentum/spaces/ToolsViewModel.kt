package app.momentum.spaces

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.design.tr
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** What lives inside Momentum Tools. */
class ToolsViewModel(app: Application) : AndroidViewModel(app) {

    companion object {
        /**
         * The largest file that may be copied in at once. An oversized
         * file is rejected up front, before it is parsed.
         */
        private const val MAX_IMPORT: Long = 100 * 1024 * 1024

        /**
         * Turns a user-supplied name into one safe to use as a file name.
         *
         * Path separators and control characters are replaced with spaces,
         * runs of whitespace are collapsed, and the result is trimmed of
         * spaces and dots and cut to 80 characters. Returns null when
         * nothing usable remains, so the caller keeps the name it already
         * had.
         */
        fun clean(name: String): String? =
            name.replace(Regex("[\\\\/:*?\"<>|\u0000-\u001F]"), " ")
                .replace(Regex("\\s+"), " ").trim().trim('.').take(80)
                .ifBlank { null }

        /** A placeholder name for a document nobody has named yet. */
        fun defaultName(kind: String): String =
            tr(kind) + " " + LocalDateTime.now().format(
                DateTimeFormatter.ofPattern("d MMM HH.mm"),
            )

        /**
         * Parses the body the editor sends up into a [DocModel].
         *
         * Every field is read as optional. Block styles and alignments
         * outside the supported set fall back to "p" and "left"; an empty
         * body becomes the empty document.
         */
        fun parseEditor(json: String): DocModel {
            // A body without "blocks" throws here.
            val arr = JSONObject(json).getJSONArray("blocks")
            val blocks = mutableListOf<DocBlock>()
            for (b in 0 until arr.length()) {
                val o = arr.getJSONObject(b)
                // A block with no runs becomes an empty block of its style.
                val runs = o.optJSONArray("r") ?: JSONArray()
                val styleIn = o.optString("k", "p")
                val style = if (styleIn in setOf("p", "h1", "h2", "h3", "ul", "ol")) {
                    styleIn
                } else {
                    "p"
                }
                val doRuns = mutableListOf<DocRun>()
                for (s in 0 until runs.length()) {
                    val r = runs.getJSONObject(s)
                    doRuns += DocRun(
                        text = r.optString("t"),
                        bold = r.optInt("b") == 1,
                        italic = r.optInt("i") == 1,
                        underline = r.optInt("u") == 1,
                    )
                }
                val alignIn = o.optString("a", "left")
                val align = if (alignIn in setOf("left", "center", "right", "justify")) {
                    alignIn
                } else {
                    "left"
                }
                blocks += DocBlock(style, DocModel.merge(doRuns), align)
            }
            // An empty list becomes the empty document's blocks, so the editor always has at least
            // what [DocModel.empty] gives.
            return DocModel(
                blocks.ifEmpty { DocModel.empty().blocks },
            )
        }

    }

    /** One openable thing in the tools folder. */
    enum class Kind(val ext: String, val mime: String) {
        Doc("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        Sheet("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
        Csv("csv", "text/csv"),
        Pdf("pdf", "application/pdf"),
        Png("png", "image/png"),
        Jpg("jpg", "image/jpeg"),
        Webp("webp", "image/webp"),
        Zip("zip", "application/zip"),
        Json("json", "application/json"),
        Md("md", "text/markdown");

        /** True for kinds we show but deliberately cannot edit. */
        val previewOnly: Boolean get() = this in setOf(Png, Jpg, Webp, Zip, Json, Md)

        /**
         * Matches the extension case-insensitively, so "A.DOCX" is a [Doc].
         */
        companion object {
            /** The kind a filename names, or null when Momentum Tools
             *  does not open it.
             *
             *  `.txt` is importable (see [importFile]) but never
             *  reaches here as a stored file: an import turns it into
             *  a [Doc], which is saved as `.docx`.
             */
            fun of(name: String): Kind? =
                values().firstOrNull { name.endsWith(".${it.ext}", ignoreCase = true) }
        }
    }

    /** A file as the home screen lists it. */
    data class ToolFile(val file: File, val kind: Kind, val modified: Long, val size: Long)

    private val ctx: Application get() = getApplication()

    /** The tools folder, created when first asked for. */
    val dir: File
        get() = File(ctx.filesDir, "tools").also { it.mkdirs() }

    /** Whether the panel is on screen. */
    var visible by mutableStateOf(false)

    /** Which screen is showing. */
    var screen by mutableStateOf("home")  // home | web | doc | sheet | pdf

    var files by mutableStateOf<List<ToolFile>>(emptyList())
        private set
    var busy by mutableStateOf(false)
        private set

    /** A one-shot confirmation ("Saved as …"). */
    var notice by mutableStateOf<String?>(null)

    /** Why an open or save failed, phrased to be shown as-is. */
    var error by mutableStateOf<String?>(null)

    /** The route the web screen is showing. */
    var webRoute by mutableStateOf("")
        private set

    /**
     * Everything the open document is editing, kept outside the composition so
     * it survives it.
     */
    var doc by mutableStateOf(DocModel.empty())
        internal set
    /** Raised whenever [doc] is replaced from outside the editor's own loop. */
    var docLoad by mutableIntStateOf(0)
        internal set
    var docFile by mutableStateOf<File?>(null)
        internal set
    var docName by mutableStateOf("")
        internal set
    var docDirty by mutableStateOf(false)

    /** As [doc], for the grid. */
    var sheet by mutableStateOf(Sheet())
        internal set
    /** Bumped whenever the sheet is replaced or edited, so the grid resyncs. */
    var sheetVersion by mutableIntStateOf(0)
        internal set
    var sheetFile by mutableStateOf<File?>(null)
        internal set
    var sheetName by mutableStateOf("")
        internal set
    var sheetDirty by mutableStateOf(false)

    /** Where the grid's cursor is. */
    var selRow by mutableIntStateOf(0)
    var selCol by mutableIntStateOf(0)

    /** The PDF on screen.
     *
     *  Closed on every path out: back, a new open replacing it, the
     *  panel being dismissed, and [onCleared]. */
    var pdf by mutableStateOf<PdfBook?>(null)
        private set
    var pdfFile by mutableStateOf<File?>(null)
        private set

    /** The screen [leavePdf] goes back to. */
    var returnTo by mutableStateOf("home")

    fun open() {
        visible = true
        refresh()
    }

    fun close() {
        visible = false
        screen = "home"
        // The book is closed before it is dropped, so its file handle is released.
        pdf?.close()
        pdf = null
        pdfFile = null
    }

    /** Opens the web screen on [route]. */
    fun openWeb(route: String) {
        visible = true
        webRoute = route
        screen = "web"
        refresh()
    }

    /** Leaves the web screen. */
    fun closeWeb() {
        screen = "home"
        refresh()
    }

    /**
     * Work arriving from the page, run one item at a time and in order,
     * off the main thread.
     */
    private val webQueue = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // A failing item is dropped so the ones behind it still run.
        viewModelScope.launch(Dispatchers.IO) {
            for (job in webQueue) runCatching { job() }
        }
    }

    /** Writes the files the page saves into the tools folder. */
    internal val sink by lazy { WebSaveSink(dir) }

    fun fromWeb(o: JSONObject, done: (WebSaveSink.Result) -> Unit) {
        // The id is read up front, before the queued work touches the payload.
        val id = o.optString("id")
        // Unlimited capacity means [trySend] never fails for lack of room.
        webQueue.trySend {
            // The callback always runs on the main thread.
            fromWeb(o, id, done)
        }
    }

    /** Tells the queue the web UI is gone, so unfinished saves are dropped. */
    fun webClosed() {
        // Queued behind the saves already sent, so those run before the abandon.
        webQueue.trySend { sink.abandonAll() }
    }

    fun refresh() {
        viewModelScope.launch {
            files = withContext(Dispatchers.IO) {
                // Files of no known kind, including ".part" temp files, are left out. Newest
                // first.
                dir.listFiles().orEmpty().mapNotNull { f ->
                    Kind.of(f.name)?.let { ToolFile(f, it, f.lastModified(), f.length()) }
                }.sortedByDescending { it.modified }
            }
        }
    }

    // ── Documents ─────────────────────────────────────────────────

    /** A clean document, open and not yet named. */
    fun newDoc() {
        doc = DocModel.empty()
        docFile = null
        docName = defaultName("Document")
        docDirty = false
        docLoad++
        screen = "doc"
    }

    /**
     * Adopts the editor's body as the document being edited.
     *
     * The body is parsed, not trusted: see [parseEditor]. A body that
     * cannot be parsed is ignored and the current model is kept.
     */
    fun docFromEditor(json: String, changed: Boolean) {
        // A body that fails to parse leaves [doc] as it was. With [changed] false the model is
        // replaced but the dirty flag is left alone.
        runCatching { parseEditor(json) }.onSuccess {
            doc = it
            if (changed) docDirty = true
        }
    }

    fun saveDoc(then: () -> Unit = {}) = io("Couldn't save the document.") {
        // Same rule as for sheets: keep the file when the name is unchanged, else pick a free
        // name.
        val existing = docFile
        val target =
            if (existing != null && existing.nameWithoutExtension == docName) existing
            else unique(docName, Kind.Doc.ext, existing)
        write(target, Docx.write(doc))
        // The old file is removed only after the new one is written, so a failed write leaves the
        // old file in place.
        existing?.takeIf { it != target }?.delete()
        docFile = target
        docDirty = false
        notice = tr("Saved as {0}", target.name)
        // The completion runs last, on the main thread.
        withContext(Dispatchers.Main) { then() }
    }

    fun renameDoc(name: String) {
        clean(name)?.let {
            if (it != docName) {
                docName = it
                docDirty = true
            }
        }
    }

    // ── Spreadsheets ──────────────────────────────────────────────

    fun newSheet() {
        sheet = Sheet()
        sheetFile = null
        sheetName = defaultName("Spreadsheet")
        sheetDirty = false
        selRow = 0
        selCol = 0
        sheetVersion++
        screen = "sheet"
    }

    /** Commits one cell; an unchanged value does nothing. */
    fun setCell(row: Int, col: Int, raw: String) {
        // Returning early keeps an unchanged commit from bumping [sheetVersion] or marking the
        // sheet dirty.
        if (sheet.raw(row, col) == raw) return
        sheet.set(row, col, raw)
        sheetVersion++
        sheetDirty = true
    }

    /**
     * Saves the sheet.
     *
     * [asCsv] forces the format. Null keeps the file's own format.
     */
    fun saveSheet(asCsv: Boolean? = null, then: () -> Unit = {}) =
        io("Couldn't save the spreadsheet.") {
            val existing = sheetFile
            // A sheet with no file yet has no extension to keep, so it is saved as .xlsx.
            val useCsv = asCsv ?: (existing?.extension == Kind.Csv.ext)
            val ext = if (useCsv) Kind.Csv.ext else Kind.Sheet.ext
            // An unchanged name keeps the current file as the base. A changed name gets a fresh
            // non-colliding name, and the current file is not counted as a clash.
            val base = if (existing != null && existing.nameWithoutExtension == sheetName) existing
                       else unique(sheetName, ext, existing)
            // When the format changes, keep the old file and add the new one.
            if (existing != null && existing.extension == ext && existing != base) {
                existing.delete()
            }
            // A format change never overwrites. "Budget.xlsx" saved as CSV becomes "Budget.csv",
            // or "Budget (2).csv" if that name is taken.
            val target =
                if (base.extension == ext) base
                else unique(sheetName, ext, null)
            write(target, if (useCsv) Csv.write(sheet).toByteArray(Charsets.UTF_8) else Xlsx.write(sheet))
            sheetFile = target
            sheetDirty = false
            notice = if (existing == null || existing.extension == ext) {
                tr("Saved as {0}", target.name)
            } else {
                tr("Saved as {0}. The original was left in place.", target.name)
            }
            withContext(Dispatchers.Main) { then() }
        }

    fun renameSheet(name: String) {
        clean(name)?.let {
            if (it != sheetName) {
                sheetName = it
                sheetDirty = true
            }
        }
    }

    // ── PDFs ──────────────────────────────────────────────────────

    /** Opens a PDF for viewing, closing whatever was open before. */
    internal fun showPdf(f: File) {
        // Cleared before the new one is built, so a failed open leaves no closed book in [pdf].
        pdf?.close()
        pdf = null
        try {
            pdf = PdfBook(f)
            pdfFile = f
            screen = "pdf"
        } catch (e: SecurityException) {
            // A locked PDF is told apart from a broken one.
            error = tr("This PDF is locked with a password, so it can't be opened here.")
        } catch (e: Exception) {
            error = tr("This PDF couldn't be opened. It may be damaged.")
        }
    }

    fun closePdf() {
        pdf?.close()
        pdf = null
        pdfFile = null
        screen = "home"
        refresh()
    }

    /**
     * Leaves a PDF for the screen in [returnTo], which is reset to the
     * home screen for the next one.
     */
    fun leavePdf() {
        // Read before the reset; the next PDF defaults to home.
        val to = returnTo
        returnTo = "home"
        pdf?.close()
        pdf = null
        pdfFile = null
        screen = to
        refresh()
    }

    /**
     * Turns the open document or spreadsheet into a PDF and saves it in
     * the tools folder. It is made from what is open, not from what is on
     * disk.
     */
    fun exportPdf(fromSheet: Boolean) = io("Couldn't make the PDF.") {
        // A saved file gives its own stem. An unsaved one uses the current name.
        val source = if (fromSheet) sheetFile else docFile
        // Named after the file it describes.
        val stem =
            if (fromSheet) source?.nameWithoutExtension ?: sheetName
            else source?.nameWithoutExtension ?: docName
        // No exception, so an existing PDF is never overwritten: "Budget.pdf" present gives
        // "Budget (2).pdf".
        val target = unique(stem, "pdf", null)
        saveExportPdf(fromSheet, if (fromSheet) sheetName else docName, target)
        notice = tr("Saved as {0}", target.name)
        // Show it rather than leaving somebody to find it.
        if (visible) withContext(Dispatchers.Main) {
            refresh()
            openFile(target)
        }
    }

    // ── Files ─────────────────────────────────────────────────────

    /** Opens a file from the home screen in its kind's screen. */
    fun openFile(f: File) {
        error = null
        when (Kind.of(f.name)) {
            // Parsing runs on IO. All fields are then set together on the main thread, so the
            // screen never sees a half-loaded document.
            Kind.Doc -> io("This document couldn't be opened.") {
                val model = f.inputStream().use { Docx.read(it) }
                val name = f.nameWithoutExtension
                withContext(Dispatchers.Main) {
                    doc = model
                    docFile = f
                    docName = name
                    docDirty = false
                    docLoad++
                    screen = "doc"
                }
            }
            Kind.Sheet, Kind.Csv -> io("This spreadsheet couldn't be opened.") {
                val model =
                    if (f.extension.equals(Kind.Csv.ext, true)) Csv.read(f.readText(Charsets.UTF_8))
                    else f.inputStream().use { Xlsx.read(it) }
                val name = f.nameWithoutExtension
                withContext(Dispatchers.Main) {
                    sheet = model
                    sheetFile = f
                    sheetName = name
                    sheetDirty = false
                    selRow = 0
                    selCol = 0
                    sheetVersion++
                    screen = "sheet"
                }
            }
            Kind.Pdf -> {
                // Opened from the home screen, so leaving it returns there.
                returnTo = "home"
                showPdf(f)
            }
            // Null means an unknown kind. [else] covers the preview-only kinds.
            null -> error = tr("Tools opens .docx, .xlsx, .csv, .txt and .pdf files.")
            else -> error = tr("Tap the file in Recent files to see it.")
        }
    }

    /**
     * Turns one incoming document Uri into a copy in the tools folder.
     *
     * The stream may be one-shot and every open here is format-specific,
     * so the file is read into memory and handed to [keep].
     */
    fun importUri(uri: Uri) = io("That file couldn't be opened.") {
        // The "File" fallback has no extension, so only the MIME type can make it importable.
        val name = displayName(uri) ?: "File"
        val mime = ctx.contentResolver.getType(uri).orEmpty()
        // The kind is checked before any bytes are read, so an unsupported file is never streamed.
        if (kindOf(name, mime) == null) {
            error = unsupported(name)
            return@io
        }
        // The copy is bounded as it streams, so a provider that reports a
        // wrong length, or none at all, cannot put an unbounded file into
        // memory.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65_536)
            var total = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The limit is checked before the chunk is buffered, so at most 104,857,600 bytes
                // are held. Returning here leaves [use], which closes the stream.
                if (total > MAX_IMPORT) {
                    error = tr("That file is too large to open here (over 100 MB).")
                    return@io
                }
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: throw IllegalStateException("unreadable")
        keep(name, mime, bytes)
    }

    /**
     * Imports a file already on disk: the same read-it-then-[keep] path
     * as [importUri].
     *
     * [name] is the filename as the sender saw it; it carries the type,
     * which [f] may not.
     */
    fun importFile(f: File, name: String) = io("That file couldn't be opened.") {
        // The MIME type is empty here, so only the name's extension decides.
        if (kindOf(name, "") == null) {
            error = unsupported(name)
            return@io
        }
        // Checked before reading, so an oversized file never reaches memory.
        if (f.length() > MAX_IMPORT) {
            error = tr("That file is too large to open here (over 100 MB).")
            return@io
        }
        keep(name, "", f.readBytes())
    }

    /** What Momentum Tools can work with of this name/MIME, or null.
     *  Matched by extension or by MIME type. */
    private fun kindOf(name: String, mime: String): String? {
        val n = name.lowercase()
        return when {
            // The first matching branch wins, and any branch matches on either test. "a.txt" sent
            // with the Word MIME type is read as docx.
            n.endsWith(".docx") || mime == Kind.Doc.mime -> "docx"
            n.endsWith(".xlsx") || mime == Kind.Sheet.mime -> "xlsx"
            n.endsWith(".csv") || mime == "text/csv" || mime == "text/comma-separated-values" -> "csv"
            n.endsWith(".pdf") || mime == "application/pdf" -> "pdf"
            n.endsWith(".txt") || mime == "text/plain" -> "txt"
            else -> null
        }
    }

    /** The rejection wording, naming the legacy formats when the file is one. */
    private fun unsupported(name: String): String {
        val n = name.lowercase()
        // ".pptx" gets the same wording as the older formats.
        val legacy = n.endsWith(".doc") || n.endsWith(".xls") ||
            n.endsWith(".ppt") || n.endsWith(".pptx")
        return if (legacy) tr("Older Word and Excel files (.doc, .xls) and slides can't be opened yet. Save them as .docx or .xlsx first.")
        else tr("Tools opens .docx, .xlsx, .csv, .txt and .pdf files.")
    }

    /**
     * Validates and names one incoming document, then opens it in the
     * kind's screen. A .txt becomes a fresh [Doc] that is not saved until
     * asked.
     *
     * Idempotent: an identical file already in the tools folder opens
     * that one instead of multiplying a copy per share.
     */
    private suspend fun keep(name: String, mime: String, bytes: ByteArray) {
        // Both callers have already checked the kind, so this return is only a guard.
        val ext = kindOf(name, mime) ?: return
        // Drops only the last extension: "report.final.docx" gives "report.final". A name with no
        // dot stays whole, and a name that cleans to nothing becomes "File".
        val stem = clean(name.substringBeforeLast('.', name)) ?: "File"
        if (ext == "txt") {
            // The new doc has no file, so its first save picks a free name from [docName].
            val model = DocModel.fromText(String(bytes, Charsets.UTF_8))
            withContext(Dispatchers.Main) {
                doc = model
                docFile = null
                docName = stem
                docDirty = true   // unsaved imported text: don't lose it on exit
                docLoad++
                screen = "doc"
            }
            return
        }
        // Validate as the format, so a file wearing the wrong name is rejected
        // here instead of failing later.
        if (ext == "docx") Docx.read(ByteArrayInputStream(bytes))
        else if (ext == "xlsx") Xlsx.read(ByteArrayInputStream(bytes))
        // The cheap checks (extension, size, stem) run first. Bytes are read only for files that
        // pass them. "Report (2).docx" counts as a copy of "Report".
        val matching = dir.listFiles().orEmpty().firstOrNull { f ->
            f.extension.equals(ext, true) && f.length() == bytes.size.toLong() &&
                (f.nameWithoutExtension == stem || f.nameWithoutExtension.startsWith("$stem (")) &&
                f.readBytes().contentEquals(bytes)
        }
        if (matching != null) {
            withContext(Dispatchers.Main) { openFile(matching) }
            return
        }
        val target = unique(stem, ext, null)
        write(target, bytes)
        withContext(Dispatchers.Main) {
            refresh()
            openFile(target)
        }
    }

    /** Removes a file from the home screen; only files in the tools folder. */
    fun delete(f: File) {
        // Compares whole paths, so only direct children of the tools folder are deleted.
        if (f.parentFile != dir) return
        f.delete()
        refresh()
    }

    /**
     * Copies one of our files to wherever the user chose in the Storage
     * Access picker.
     */
    fun writeCopy(f: File, uri: Uri) = io("Couldn't save the copy.") {
        // "wt" truncates, so a shorter copy leaves none of the old contents behind.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use { out ->
            f.inputStream().use { it.copyTo(out) }
        } ?: throw IllegalStateException()
        notice = tr("Copy saved")
    }

    /**
     * Hands one of our files to another app without making it public.
     * The copy goes through the app's own cache rather than sharing the
     * real file, through the FileProvider declared in the manifest.
     */
    fun shareIntent(f: File): Intent {
        // Only the latest shared copy stays in the cache folder.
        val shareDir = File(ctx.cacheDir, "tools-share").apply {
            mkdirs()
            // Leftovers from earlier shares are cleared first.
            listFiles()?.forEach { it.delete() }
        }
        val copy = File(shareDir, f.name)
        f.copyTo(copy, overwrite = true)
        // [FileProvider.getUriForFile] throws if this authority's paths do not cover "tools-share"
        // in the cache.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".photos", copy)
        // Unknown kinds are sent as generic binary.
        val mime = Kind.of(f.name)?.mime ?: "application/octet-stream"
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND)
                .setType(mime)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, f.nameWithoutExtension)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
            f.name,
        )
    }

    /**
     * The one wrapper for work on the tools folder.
     *
     * The block runs on the IO dispatcher. Errors are caught here so a
     * corrupt file reads as a sentence rather than ending the app.
     */
    private fun io(failure: String, block: suspend () -> Unit) {
        // Launched on viewModelScope's main dispatcher, so the state set
        // here is set on the main thread.
        viewModelScope.launch {
            busy = true
            error = null
            try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: OfficeFormatException) {
                // The format error's own message is shown, translated. [failure] is used only when
                // it has none.
                error = tr(e.message ?: failure)
            } catch (_: OutOfMemoryError) {
                // The only Error caught: a large file can decompress past
                // the heap, which is reported like any other failure.
                error = tr("That file is too large to open here.")
            } catch (e: Exception) {
                error = tr(failure)
            } finally {
                // Whatever the block wrote shows up in [files].
                busy = false
                // Runs on success and failure alike, so a partly written file still appears.
                refresh()
            }
        }
    }

    /** Writes via a temp file and a rename, so a crash mid-save
     *  can never leave a half-written file under the real name. */
    internal fun write(target: File, bytes: ByteArray) {
        // The temp file sits in the same folder, so the rename stays on one file system. Its name
        // starts with a dot and ends in ".part", which [Kind.of] does not match, so it never shows
        // in [files].
        val tmp = File(target.parentFile, ".${target.name}.part")
        tmp.writeBytes(bytes)
        // A rename onto an existing file can fail, so the target is removed and the rename
        // retried. Between those two steps the real name briefly has no file.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) throw IllegalStateException("rename")
        }
    }

    /** A name that does not collide, done as "name (2)" and up. [except]
     *  is never treated as a clash, so saving an open file keeps its own
     *  name instead of becoming "name (2)". */
    internal fun unique(base: String, ext: String, except: File?): File {
        var f = File(dir, "$base.$ext")
        var n = 2
        // Tries "base.ext", then "base (2).ext", "base (3).ext" and so on, skipping [except]. With
        // "Notes.docx" and "Notes (2).docx" present and no exception, the result is "Notes
        // (3).docx".
        while (f.exists() && f != except) f = File(dir, "$base ($n).$ext").also { n++ }
        return f
    }

    /** The provider's filename for an incoming Uri, or its last path
     *  segment when the provider does not supply one. */
    private fun displayName(uri: Uri): String? =
        runCatching {
            // Only one column is requested, so it is index 0.
            ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
            ?: uri.lastPathSegment?.substringAfterLast('/')

    override fun onCleared() {
        // Releases a PDF still open when the view model goes away.
        pdf?.close()
    }

}
