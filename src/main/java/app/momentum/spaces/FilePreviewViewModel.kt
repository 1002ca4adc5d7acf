/*
 * Holds Compose-observable state for previewing one file at a time, and loads that file from a
 * local file, an in-memory loader or an authenticated HTTP download into a size-capped cache
 * directory. open resets the state, resolves the source and calls load. load runs a coroutine that
 * fetches the file on the IO dispatcher, reads its first bytes to detect a type, and then
 * publishes file, name, mime, size and type. Only one load job is current: starting another
 * cancels the previous one, and only the current job clears loading. Export, save, copy and print
 * act on the loaded file and report their outcome through notice.
 */
package app.momentum.spaces

import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.momentum.design.tr
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilePreviewViewModel(app: Application) : AndroidViewModel(app) {

    internal val ctx: Application get() = getApplication()

    /**
     * Directory cache under cacheDir/preview, capped at CACHE_LIMIT and keyed by loader key or
     * URL; bind clears it when the stored account changes.
     */
    val cache = cacheOf(app)

    var source: PreviewSource? by mutableStateOf<PreviewSource?>(null)
        private set

    var file: File? by mutableStateOf<File?>(null)
        private set

    var name by mutableStateOf("")
        internal set

    var type by mutableStateOf(PreviewType.Unknown)
        private set

    var mime: String? by mutableStateOf<String?>(null)
        private set

    var size by mutableLongStateOf(0L)
        private set

    /**
     * Null means no known fraction; during a download it holds 0..1, and only when the server
     * declared a length.
     */
    var progress by mutableStateOf<Float?>(null)
        internal set

    var loading by mutableStateOf(false)
        private set

    var error: String? by mutableStateOf<String?>(null)
        private set

    /**
     * Publicly settable one-off message for the results of export, save and copy actions.
     */
    var notice: String? by mutableStateOf<String?>(null)

    /**
     * Called on the IO dispatcher by download; a null result fails the download with the
     * signed-out message before any connection is made.
     */
    var token: () -> String? = { null }

    var openInBro: ((String) -> Unit)? = null

    private var job: Job? = null
    private var bound: String? = null

    /**
     * A stored account that differs from accountId, including none stored yet, closes the preview,
     * clears the cache and stores the new id. If the stored account matches but this instance was
     * bound to another id, it only closes. Example: stored "a", bound "b", bind("a") closes
     * without clearing.
     */
    fun bind(accountId: String) {
        val prefs = ctx.getSharedPreferences("file-preview", Context.MODE_PRIVATE)
        if (prefs.getString("account", null) != accountId) {
            close()
            // The clear is launched, not awaited, and apply writes the preference asynchronously.
            viewModelScope.launch(Dispatchers.IO) { cache.clear() }
            prefs.edit().putString("account", accountId).apply()
        } else if (bound != null && bound != accountId) {
            close()
        }
        bound = accountId
    }

    fun open(src: PreviewSource) {
        // The previous load is cancelled first, so its result can't overwrite the new source's
        // state.
        job?.cancel()
        // Remote files outside the known origins are shown as plain links
        val resolved: PreviewSource = when (src) {
            is PreviewSource.Remote -> if (FileOrigins.fetchable(src.url, BuildConfig.CORE_ORIGIN, BuildConfig.WATCH_ORIGIN) != null) src
                else PreviewSource.Link(src.url, src.name, src.from)
            else -> src
        }
        // Every per-file field is reset so nothing from the previous source shows while the new
        // one loads.
        source = resolved
        file = null
        error = null
        notice = null
        progress = null
        size = 0
        mime = null
        when (resolved) {
            is PreviewSource.Link -> {
                // Links are never loaded, so name and type are final here and loading stays false.
                name = resolved.title ?: linkTitle(resolved.url)
                type = PreviewType.Unknown
                loading = false
                return
            }
            is PreviewSource.Problem -> {
                name = resolved.name
                // The type is still detected from the name, although nothing is loaded.
                type = FileTypes.detect(resolved.name, null)
                error = resolved.message
                loading = false
                return
            }
            else -> Unit
        }
        // A remote source with no name and no last path segment shows the translated placeholder
        // until download learns the real name.
        val raw = when (resolved) {
            is PreviewSource.Local -> resolved.name ?: resolved.file.name
            is PreviewSource.Loaded -> resolved.name
            is PreviewSource.Remote -> resolved.name
                ?: Uri.parse(resolved.url).lastPathSegment
                ?: tr("Downloading…")
            else -> null
        }
        name = FileTypes.safeName(raw)
        // This is only a first guess from the name; load detects again with the MIME type and
        // header bytes.
        type = FileTypes.detect(name, null)
        load()
    }

    fun retry() {
        // A Problem source is not skipped here; load then throws PreviewError, so the error
        // becomes the "not available" message.
        if (source == null || source is PreviewSource.Link) return
        error = null
        load()
    }

    /**
     * Leaves name, type, mime, size, progress and notice as they were.
     */
    fun close() {
        job?.cancel()
        job = null
        source = null
        file = null
        loading = false
        error = null
    }

    private fun load() {
        val src = source ?: return
        loading = true
        error = null
        progress = null
        job?.cancel()
        // Started lazily and only after being stored in job, so the identity check in finally sees
        // this job as current even if the body runs at once.
        job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                val (loadedFile, loadedMime, loadedName) = withContext(Dispatchers.IO) {
                    // A cache hit on a remote URL yields no MIME type, so detection relies on the
                    // name and header bytes.
                    when (src) {
                        is PreviewSource.Local -> Triple(src.file, src.mime, src.name ?: src.file.name)
                        is PreviewSource.Loaded -> Triple(cache.cached(src.key) ?: write(cache.slot(src.key, src.name), src.load()), src.mime, src.name)
                        is PreviewSource.Remote -> {
                            val c = cache.cached(src.url)
                            if (c != null) Triple(c, null, src.name ?: c.name)
                            else {
                                val (f, contentType) = download(src)
                                Triple(f, contentType, src.name ?: f.name)
                            }
                        }
                        is PreviewSource.Link, is PreviewSource.Problem ->
                            throw PreviewError(tr("This file isn't available any more."))
                    }
                }
                // The header is read before any state is published, so a read failure leaves file
                // unset and reports an error.
                val head = withContext(Dispatchers.IO) { readHead(loadedFile) }
                file = loadedFile
                name = FileTypes.safeName(loadedName)
                mime = loadedMime
                size = loadedFile.length()
                type = FileTypes.detect(name, loadedMime, head)
                withContext(Dispatchers.IO) { cache.trim(loadedFile) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a superseded or cleared job is never reported
                // as an error.
                throw e
            } catch (e: PreviewError) {
                error = e.message
            } catch (e: OutOfMemoryError) {
                // Caught separately because OutOfMemoryError is an Error, not an Exception.
                error = tr("This file is too large to open here.")
            } catch (e: Exception) {
                error = tr("Couldn't open this file. Try again.")
            } finally {
                // Only the current job may clear the loading flag
                if (job === coroutineContext[Job]) loading = false
            }
        }
        job?.start()
    }

    /**
     * Redirects are not followed, so a 3xx response reaches the generic error carrying its code.
     */
    internal suspend fun download(remote: PreviewSource.Remote): Pair<File, String?> {
        return withContext(Dispatchers.IO) {
            val auth = token() ?: throw PreviewError(tr("You're signed out. Sign in again to open this file."))
            val conn = URL(remote.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Authorization", "Bearer $auth")
            conn.setRequestProperty("X-Momentum-Interface", "spaces")
            var part: File? = null
            try {
                val code = conn.responseCode
                if (code != 200) {
                    when (code) {
                        401 -> throw PreviewError(tr("You're signed out. Sign in again to open this file."))
                        404, 403, 410 -> throw PreviewError(tr("This file isn't available any more."))
                        else -> throw PreviewError(tr("Momentum couldn't send this file right now ({0}). Try again.", code))
                    }
                }
                // Returns -1 when the length is unknown; only a declared length above MAX_BYTES is
                // rejected up front.
                val declared = conn.contentLengthLong
                if (declared > MAX_BYTES) throw PreviewError(tr("This file is too large to open here (over {0}).", FileTypes.sizeLabel(MAX_BYTES)))
                val contentType = conn.contentType
                // Name order: source name, then Content-Disposition, then the URL's last path
                // part.
                var fileName = remote.name
                    ?: dispositionName(conn.getHeaderField("Content-Disposition"))
                    ?: remote.url.substringAfterLast('/')
                // A name without an extension gets the default extension for the type its
                // Content-Type maps to; an Unknown type leaves the name unchanged.
                if (FileTypes.ext(fileName).isEmpty()) {
                    FileTypes.detect(null, contentType).takeIf { it != PreviewType.Unknown }
                        ?.let { fileName = "$fileName.${FileTypes.defaultExt(it)}" }
                }
                val target = cache.slot(remote.url, fileName)
                // The name is shown as soon as it is known, before the body arrives.
                withContext(Dispatchers.Main) { name = target.name }
                // The body goes to a .part file beside the target and is renamed afterwards, so
                // the target name never holds a half-written file.
                part = File(target.parentFile, target.name + ".part")
                var got = 0L
                var notified = -1
                conn.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            // Checked once per 64 KiB chunk, so cancelling the job stops the
                            // transfer promptly.
                            ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            got += n
                            // The running count enforces the cap even when Content-Length is
                            // missing or understated.
                            if (got > MAX_BYTES) throw PreviewError(tr("This file is too large to open here (over {0}).", FileTypes.sizeLabel(MAX_BYTES)))
                            out.write(buf, 0, n)
                            if (declared > 0) {
                                // Example: 30 MiB received of 120 MiB declared gives 25. Progress
                                // is posted only when the whole percent changes, so at most 101
                                // hops to the main thread.
                                val pct = ((got * 100) / declared).toInt().coerceIn(0, 100)
                                if (pct != notified) {
                                    notified = pct
                                    withContext(Dispatchers.Main) { progress = pct / 100f }
                                }
                            }
                        }
                    }
                }
                if (got == 0L) throw PreviewError(tr("This file is empty."))
                // A rename onto an existing file can fail, so the target is deleted and the rename
                // retried once.
                if (!part.renameTo(target)) {
                    target.delete()
                    if (!part.renameTo(target)) throw IOException("rename")
                }
                target to contentType
            } catch (e: IOException) {
                // I/O failures, including timeouts and the rename failure, become one connection
                // message.
                throw PreviewError(tr("Couldn't download the file. Check your connection and try again."))
            } finally {
                conn.disconnect()
                // Removes a leftover .part after any failure; after a successful rename it no
                // longer exists.
                part?.takeIf { it.exists() }?.delete()
            }
        }
    }

    /**
     * Same .part-then-rename pattern as download, for bytes from a Loaded source.
     */
    internal fun write(target: File, bytes: ByteArray): File {
        val part = File(target.parentFile, target.name + ".part")
        part.writeBytes(bytes)
        if (!part.renameTo(target)) {
            target.delete()
            if (!part.renameTo(target)) throw IOException("rename")
        }
        return target
    }

    fun export(show: (Intent) -> Unit) {
        viewModelScope.launch {
            // Any failure, or no loaded file, ends as the "Couldn't share" notice instead of an
            // exception.
            val intent = try {
                withContext(Dispatchers.IO) { exportIntent() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (intent == null) notice = tr("Couldn't share the file.") else show(intent)
        }
    }

    internal fun exportIntent(): Intent? {
        val f = file ?: return null
        val dir = File(ctx.cacheDir, "preview-share").apply { mkdirs() }
        // The share folder is emptied first, so it holds only the latest exported copy.
        dir.listFiles()?.forEach { it.deleteRecursively() }
        // Copied under the display name so the receiving app sees that name, not the cache slot
        // name.
        val out = File(dir, FileTypes.safeName(name))
        f.copyTo(out, overwrite = true)
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.photos", out)
        val share = Intent(Intent.ACTION_SEND)
            .setType(FileTypes.mime(type, name, mime))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The URI is also placed in clipData, where the read-permission flag is applied to it.
        share.clipData = ClipData.newRawUri(name, uri)
        return Intent.createChooser(share, name)
            .putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, arrayOf(ComponentName(ctx, OpenFileActivity::class.java)))
    }

    fun saveToDownloads() {
        val f = file ?: return
        // Requires API 29 or newer; below that the call does nothing.
        if (Build.VERSION.SDK_INT < 29) return
        viewModelScope.launch {
            notice = withContext(Dispatchers.IO) { saveToDownloads(f) }
        }
    }

    fun writeCopy(uri: Uri) {
        val f = file ?: return
        viewModelScope.launch {
            notice = withContext(Dispatchers.IO) { writeCopy(uri, f) }
        }
    }

    fun print(activity: Activity) {
        val f = file ?: return
        // File, type and name are captured before launching, so a later open can't change what
        // gets printed.
        val t = type
        val title = name
        viewModelScope.launch { print(activity, title, f, t) }
    }

    internal fun printable(f: File, t: PreviewType, n: String): File {
        // PDFs print as they are; every other supported type is rendered to a fresh print.pdf,
        // replacing the previous one.
        if (t == PreviewType.Pdf) return f
        val dir = File(ctx.cacheDir, "preview-print").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "print.pdf")
        // Only the last extension is dropped: "q3.report.xlsx" gives the title "q3.report".
        val title = n.substringBeforeLast('.')
        when (t) {
            PreviewType.Doc -> OfficePdf.document(f.inputStream().use { Docx.read(it) }, title, out)
            PreviewType.Sheet -> OfficePdf.sheet(f.inputStream().use { Xlsx.read(it) }, title, out)
            PreviewType.Csv -> OfficePdf.sheet(Csv.read(f.readText()), title, out)
            // Text beyond TEXT_LIMIT bytes is left out of the printout.
            PreviewType.Text -> OfficePdf.document(DocModel.fromText(readText(f, TEXT_LIMIT).first), title, out)
            PreviewType.Image -> {
                val bmp = decodeImage(f, 2400) ?: throw IOException("image")
                val doc = PdfDocument()
                // A4 page in points, image fitted inside the margins and centred
                val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
                // 523 and 770 are the 595 by 842 point page less 36-point margins on each side.
                // Example: 2400x1200 gives s = min(0.218, 0.642) = 0.218, so the image is
                // 523x261.5, placed at left 36 and top 290.25.
                val s = minOf(523f / bmp.width, 770f / bmp.height)
                val w = bmp.width * s
                val h = bmp.height * s
                page.canvas.drawBitmap(bmp, null, RectF((595 - w) / 2, (842 - h) / 2, (595 + w) / 2, (842 + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(page)
                try {
                    out.outputStream().use { doc.writeTo(it) }
                } finally {
                    // The document is closed even if writing it fails.
                    doc.close()
                }
            }
            else -> throw IOException("not printable")
        }
        return out
    }

    override fun onCleared() {
        job?.cancel()
    }

    companion object {
        /**
         * 512 KiB of text, a 150 MiB download cap and a 300 MiB cache.
         */
        const val TEXT_LIMIT = 512 * 1024
        const val MAX_BYTES = 150L * 1024L * 1024L
        const val CACHE_LIMIT = 300L * 1024L * 1024L

        fun cacheOf(context: Context) = PreviewCache(File(context.cacheDir, "preview"), CACHE_LIMIT)

        /**
         * filename* takes priority and is percent-decoded: "filename*=UTF-8''na%C3%AFve.txt" gives
         * "naïve.txt". If decoding fails, the result is null, with no fallback to plain filename.
         */
        fun dispositionName(cd: String?): String? {
            if (cd.isNullOrBlank()) return null
            Regex("filename\\*=UTF-8''([^;]+)", RegexOption.IGNORE_CASE).find(cd)?.let {
                return runCatching { URLDecoder.decode(it.groupValues[1], "UTF-8") }.getOrNull()
            }
            return Regex("filename=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(cd)?.groupValues?.get(1)
        }

        fun linkHost(url: String): String =
            runCatching { Uri.parse(url).host?.removePrefix("www.") }.getOrNull() ?: url

        fun linkTitle(url: String): String {
            val last = runCatching { Uri.parse(url).lastPathSegment.orEmpty() }.getOrNull().orEmpty()
            // The last segment is used only when it maps to a known type; otherwise the host is
            // shown.
            return if (last.isBlank() || FileTypes.detect(last, null) == PreviewType.Unknown) linkHost(url)
            else FileTypes.safeName(last)
        }

        /** The file's first 64 KiB, enough for [FileTypes.sniff] to tell the type. */
        fun readHead(f: File): ByteArray = f.inputStream().use { input ->
            val buf = ByteArray(65_536)
            var off = 0
            // read may return fewer bytes than asked, so it loops; files under 64 KiB return only
            // the bytes they have.
            while (off < buf.size) {
                val n = input.read(buf, off, buf.size - off)
                if (n < 0) break
                off += n
            }
            buf.copyOf(off)
        }

        fun readText(f: File, limit: Int): Pair<String, Boolean> {
            f.inputStream().use { input ->
                val buf = ByteArray(limit)
                var off = 0
                while (off < limit) {
                    val n = input.read(buf, off, limit - off)
                    if (n < 0) break
                    off += n
                }
                // One extra byte tells whether the file goes past the limit: a file of exactly
                // limit bytes reports false.
                val truncated = input.read() >= 0
                // A multi-byte character split at the limit decodes as a replacement character; a
                // leading BOM is removed.
                return String(buf, 0, off, Charsets.UTF_8).removePrefix("\uFEFF") to truncated
            }
        }

        fun decodeImage(f: File, max: Int): Bitmap? = runCatching {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { d, info, _ ->
                val longEdge = maxOf(info.size.width, info.size.height)
                if (longEdge > max) {
                    // The long edge is scaled to max, keeping the aspect ratio: 4800x3000 with max
                    // 2400 gives 2400x1500.
                    val s = max.toFloat() / longEdge
                    d.setTargetSize(
                        (info.size.width * s).roundToInt().coerceAtLeast(1),
                        (info.size.height * s).roundToInt().coerceAtLeast(1),
                    )
                }
                // A software bitmap can be drawn on the PDF page canvas.
                d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }.getOrNull()
    }
}
