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
import app.momentum.account.BookBatch
import app.momentum.account.BookShelf
import app.momentum.account.BooksClient
import app.momentum.account.CoreClient
import app.momentum.account.CoreError
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.io.use
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** State of the sheet that uploads a batch of PDFs to a library as books. */
internal class BooksBatchViewModel(app: Application) : AndroidViewModel(app) {
  /** The books client; null until [bind] can make one. */
  private var client: BooksClient? = null
  /** Whose backend this sheet talks to: remade when the account changes under it. */
  private var userId: String = ""
  fun bind(userId: String, token: () -> String?) {
    // Binding again for the same user keeps the client and the sheet's contents.
    if (this.userId == userId && client != null) return
    this.userId = userId
    // The core endpoint is empty here, so no client is made.
    client = "".takeIf { it.isNotBlank() }?.let { BooksClient(CoreClient(it, "spaces"), token) }
    // A new user's sheet starts empty.
    close()
  }

  /** One picked PDF and its outcome. The uri is the identity. [info] is the PDF's own title and
   *  author, read off the file. */
  data class Item(
    val uri: Uri,
    val fileName: String,
    val size: Long,
    val state: State = State.Checking,
    val note: String? = null,
    val pages: Int = 0,
    val sha256: String = "",
    val info: Pair<String?, String?> = null to null,
    val cover: File? = null,
    val meta: BookBatch.Meta = BookBatch.Meta("", "", ""),
    val edited: Boolean = false,
    /** 0..1 while [State.Uploading], else null. */
    val progress: Float? = null,
    /** Its shelf. Arrangement fills it as the PDF is checked. [categoryChosen] is whether the member
     *  set it himself; while he has not, it follows the metadata. */
    val category: String = "General",
    val categoryChosen: Boolean = false,
    /** The PDF has a cover page of its own, found when it was checked. */
    val ownCover: Boolean = false,
    /** Bumped when the image behind [cover] changes in place: the file keeps its path, so views need
     *  this to know to load it again. */
    val coverVersion: Int = 0,
  )

  enum class State { Checking, Ready, Skipped, Uploading, Done, Failed }

  var visible by mutableStateOf(false)
    private set
  private var org: String = ""
  var orgName by mutableStateOf("")
    private set
  private var existing: Map<String, String> = emptyMap()

  val items = mutableStateListOf<Item>()

  /** The rights statement, given once for the whole batch. */
  var rights by mutableStateOf("")
  /**
   * Uploading requires this to be true, as well as non-blank rights.
   */
  var confirmed by mutableStateOf(false)

  /** One subject for the whole batch. */
  var subject by mutableStateOf("")

  /** The optional metadata list. Null until one is chosen. */
  var list by mutableStateOf<BookBatch.List?>(null)
    private set
  var listName by mutableStateOf<String?>(null)
    private set

  var running by mutableStateOf(false)
    private set
  var error by mutableStateOf<String?>(null)
  /** Where the last run stood, in plain words ("12 books added. 2 failed: tap Retry."). */
  var summary by mutableStateOf<String?>(null)
    private set

  var onAdded: () -> Unit = {}

  private var checking: Job? = null
  private var uploading: Job? = null

  /** The sheet's scratch files: the cover thumbnails of picked PDFs. [close] empties it. */
  private fun folder() = File(getApplication<Application>().cacheDir, "books-batch").apply { mkdirs() }

  /**
   * States with no rows have no key in this map.
   */
  val counts get() = items.groupingBy { it.state }.eachCount()
  /** Ready rows that still miss required details. */
  val needInfo get() = items.count { it.state == State.Ready && BookBatch.missing(it.meta).isNotEmpty() }
  /** Ready with everything the library requires: the only thing [upload] will touch. */
  val toUpload get() = items.filter { it.state == State.Ready && BookBatch.missing(it.meta).isEmpty() }

  /** Something to upload, rights given and confirmed, and no upload or check running. */
  val canUpload get() = !running && toUpload.isNotEmpty() && rights.isNotBlank() && confirmed &&
    checking?.isActive != true

  fun open(org: String, orgName: String, existing: Map<String, String>) {
    // Opening always clears the previous batch first.
    close()
    this.org = org
    this.orgName = orgName
    this.existing = existing
    visible = true
  }

  fun close() {
    // The jobs are cancelled before the rows are cleared, so neither job writes into the emptied
    // list.
    checking?.cancel(); uploading?.cancel()
    items.clear(); rights = ""; confirmed = false; summary = null; error = null; running = false
    list = null; listName = null; subject = ""
    visible = false
    // Remove the thumbnails this sheet wrote.
    folder().listFiles()?.forEach { it.delete() }
  }

  /** A row's fields with the list and the batch subject folded in, unless it was edited by hand, and
   *  its shelf worked out unless one was chosen. */
  private fun arranged(i: Item): Item {
    // Hand-edited rows ignore the list. Other rows find their list row by BookBatch.key of the
    // file name.
    val listed = if (i.edited) null else list?.rows?.get(BookBatch.key(i.fileName))
    val reading = if (i.edited) i.meta else BookBatch.meta(i.fileName, i.info, listed, subject)
    val cat = if (i.categoryChosen) i.category else BookShelf.category(reading.title, reading.subject, reading.author)
    // A blank subject takes the shelf's name.
    val example = if (reading.subject.isBlank() && cat != "General") reading.copy(subject = cat) else reading
    return i.copy(meta = example, category = cat)
  }

  private fun remeta() { for (j in items.indices) items[j] = arranged(items[j]) }
  /**
   * The subject is capped at 80 characters and folded into every row again.
   */
  fun changeSubject(v: String) { subject = v.take(80); remeta() }

  fun pick(uris: List<Uri>) {
    val ctx = getApplication<Application>()
    // The batch holds at most 200 rows. For example, with 190 rows and 15 picked, only the first
    // 10 are tried. Repeats among them still use up room.
    val room = 200 - items.size
    if (uris.size > room) error = "Up to 200 books at a time: the first $room were added."
    uris.take(room.coerceAtLeast(0)).forEach { uri ->
      if (items.any { it.uri == uri }) return@forEach
      // These are the defaults when the provider reports nothing. A size of -1 lets the early cap
      // pass, and the read loop enforces it instead.
      var name = "book.pdf"; var size = -1L
      ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        ?.use { if (it.moveToFirst()) { it.getString(0)?.let { n -> name = n }; if (!it.isNull(1)) size = it.getLong(1) } }
      items += arranged(Item(uri, name, size))
    }
    checkAll()
  }

  /** Reads an optional metadata list and joins its rows to the picked files by name. */
  fun pickList(uri: Uri) {
    val ctx = getApplication<Application>()
    viewModelScope.launch {
      val text = withContext(Dispatchers.IO) {
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } }
          .getOrNull()
      } ?: run { error = "Couldn't read that list."; return@launch }
      // A leading byte-order mark is dropped before parsing.
      val parsed = BookBatch.parseList(text.removePrefix("\uFEFF"))
      list = parsed
      listName = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: "list.csv"
      // An error is shown only when no row parsed, and then it is the first problem found.
      error = parsed.problems.firstOrNull().takeIf { parsed.rows.isEmpty() && it != null }
      remeta()
    }
  }

  /** Takes the member's corrections. A category different from the row's counts as chosen by hand. */
  fun edit(index: Int, meta: BookBatch.Meta, category: String) {
    if (index !in items.indices) return
    val item = items[index].copy(
      meta = meta, edited = true, category = category,
      categoryChosen = category != items[index].category || items[index].categoryChosen,
    )
    items[index] = item
    // Refresh the cover for the corrected details unless the PDF has its own.
    if (!item.ownCover) viewModelScope.launch { editRefreshCover(item, this@BooksBatchViewModel) }
  }

  /** Makes the row for [uri] load its cover image again after it was rewritten in place. */
  internal fun refreshCover(uri: Uri) {
    val at = items.indexOfFirst { it.uri == uri }
    if (at >= 0) items[at] = items[at].copy(
      cover = items[at].cover?.let { File(it.path) }, coverVersion = items[at].coverVersion + 1,
    )
  }

  fun remove(index: Int) {
    // A row that is uploading cannot be removed.
    if (index !in items.indices || items[index].state == State.Uploading) return
    val gone = items.removeAt(index)
    gone.cover?.takeIf { c -> items.none { it.cover == c } }?.delete()
  }

  /** Whether the list has a row naming this file. */
  private fun hasRow(i: Item): Boolean =
    list?.rows?.values?.any { it.file.trim().equals(i.fileName.trim(), ignoreCase = true) } == true

  /** Checks each picked file off the main thread, one at a time. */
  private fun checkAll() {
    // A running job will reach newly added rows itself, so a second one is never started.
    if (checking?.isActive == true) return
    val ctx = getApplication<Application>()
    checking = viewModelScope.launch {
      while (isActive) {
        // Each pass takes the first row still Checking. Rows that pick adds while the job runs are
        // therefore handled by the same job.
        val index = items.indexOfFirst { it.state == State.Checking }
        if (index < 0) break
        val item = items[index]
        val read = withContext(Dispatchers.IO) {
          try {
            check(ctx, item)
          } catch (e: Exception) {
            // Any failure while reading marks the row Skipped and shows the exception's message,
            // not Failed.
            item.copy(state = State.Skipped, note = e.message ?: "Couldn't open that file.")
          }
        }
        val at = items.indexOfFirst { it.uri == item.uri } // the list may have changed while reading
        // The row was removed while it was being read, so its result is dropped.
        if (at < 0) continue
        items[at] = when {
          read.state != State.Ready -> read
          // existing maps content hash to title, so a file already in the library is skipped by
          // content, not by name.
          read.sha256 in existing -> read.copy(state = State.Skipped, note = "Already in your library: “${existing[read.sha256]}”.")
          else -> {
            // The same file picked twice is kept once: this one only wins if the list names it and
            // not the other, ready one.
            val other = items.firstOrNull { it.uri != read.uri && it.sha256 == read.sha256 && it.state != State.Skipped }
            // This row loses if the list doesn't name it, if the list also names the other row, or
            // if the other row is not Ready (for example Uploading or Done).
            if (other != null && (!hasRow(read) || hasRow(other) || other.state != State.Ready)) {
              read.copy(state = State.Skipped, note = "Same file as ${other.fileName}.")
            } else {
              if (other != null) {
                val o = items.indexOfFirst { it.uri == other.uri }
                // When this row wins, the earlier copy is demoted to Skipped so that only one of
                // them uploads.
                if (o >= 0) items[o] = other.copy(state = State.Skipped, note = "Same file as ${read.fileName}.")
              }
              val named = arranged(read)
              if (!named.ownCover) named.cover?.let { cover ->
                withContext(Dispatchers.IO) { checkAllMakeCover(named, cover) }
              }
              named
            }
          }
        }
      }
    }
  }

  /** Hashes and validates one PDF, reads its info and renders its cover thumbnail. */
  internal fun check(ctx: Application, i: Item): Item {
    // The cap is enforced on what was read, not what was reported: a provider can under-state a size.
    if (i.size > 60L shl 20) throw CoreError(413, "Larger than 60 MB.")

    val resolver = ctx.contentResolver
    val digest = MessageDigest.getInstance("SHA-256")
    // Only the first and the last 64 KB are kept.
    val head = ByteArrayOutputStream()
    val tail = ArrayDeque<ByteArray>()
    var held = 0
    var size = 0L
    val input = resolver.openInputStream(i.uri)
      ?: throw CoreError(0, "Couldn't open that file.")
    input.use { stream ->
      val buffer = ByteArray(64 shl 10)
      while (true) {
        val n = stream.read(buffer); if (n < 0) break
        digest.update(buffer, 0, n)
        size += n
        // This is the cap from above, applied to bytes actually read. 60 shl 20 is 62,914,560
        // bytes.
        if (size > 60L shl 20) throw CoreError(413, "Larger than 60 MB.")
        // Only the first 64 KB ever reach head. Later reads pass it by, because head.size() has
        // reached the cap.
        if (head.size() < 64 shl 10) head.write(buffer, 0, minOf(n, (64 shl 10) - head.size()))
        // Every chunk is queued on the tail, and held counts its bytes. The loop below then trims
        // from the front, so the tail keeps the last 64 KB or a little more.
        tail.addLast(buffer.copyOf(n)); held += n
        // Drop whole chunks while at least 64 KB would remain.
        while (held - tail.first().size >= 64 shl 10) held -= tail.removeFirst().size
      }
    }

    val header = head.toByteArray()
    // Judge the signature, never the name the file arrived under.
    if (header.size < 5 || String(header, 0, 5, Charsets.ISO_8859_1) != "%PDF-") {
      throw CoreError(415, "Not a PDF.")
    }

    // The info reader is given the first 64 KB followed by the retained tail, never the whole
    // file.
    val metadata = BookBatch.pdfInfo(header + tail.fold(ByteArray(0)) { acc, c -> acc + c })

    val sha = digest.digest().joinToString("") { "%02x".format(it) }

    // The thumbnail is named by the first 16 hex digits of the hash, so identical content maps to
    // the same path.
    val cover = File(folder(), sha.take(16) + ".jpg")
    var page: Int
    var ownCover: Boolean
    try {
      // A SecurityException is reported as password protection, and an IllegalArgumentException as
      // a PDF with no pages.
      val pages = resolver.openFileDescriptor(i.uri, "r")?.use { found -> BookCovers.find(found, cover) }
        ?: throw CoreError(0, "Couldn't open that file.")
      page = pages.pages; ownCover = pages.coverPage != null
    } catch (e: SecurityException) { throw CoreError(400, "Password-protected.") }
      catch (e: IllegalArgumentException) { throw CoreError(400, "This PDF has no pages.") }

    return i.copy(size = size, state = State.Ready, note = null, pages = page,
      sha256 = sha, info = metadata, cover = cover, ownCover = ownCover)
  }

  /** Uploads the ready books one at a time. */
  fun upload() {
    val client = this.client ?: return
    if (!canUpload) return
    val ctx = getApplication<Application>()
    running = true; summary = null; error = null
    uploading = viewModelScope.launch {
      var added = 0
      // toUpload is evaluated once. Rows that become ready during the run wait for the next
      // upload.
      for (picked in toUpload) {
        if (!isActive) break
        val at = items.indexOfFirst { it.uri == picked.uri }
        if (at < 0) continue
        val target = items[at]
        // The row's progress starts at 0 as soon as its turn comes.
        items[at] = target.copy(state = State.Uploading, progress = 0f)
        val meta = target.meta
        val result = runCatching {
          // Prepare the cover first; its failure does not stop the upload.
          if (!target.ownCover) target.cover?.let {
            withContext(Dispatchers.IO) { uploadMakeCover(meta, target, it) }
          }
          val asset = client.create(org, meta.title.trim(), meta.author.trim(),
            meta.subject.trim(), meta.description.trim(), rights.trim(), target.pages,
            target.sha256, target.category)
          client.put(asset, "file", target.size, "application/pdf",
            { ctx.contentResolver.openInputStream(target.uri)
              ?: throw CoreError(0, "The file is no longer available.") },
            { sent -> val p = items.indexOfFirst { it.uri == target.uri }
              // coerceAtLeast(1) keeps a zero size from dividing by zero. For example, 5 MB sent
              // of 20 MB gives 0.25.
              if (p >= 0) items[p] = items[p].copy(progress = sent.toFloat() / target.size.coerceAtLeast(1)) })
          // A cover that fails to upload does not fail the book.
          target.cover?.let { runCatching { client.put(asset, "cover", it, "image/jpeg") } }
          asset
        }
        if (result.exceptionOrNull() is CancellationException) break
        val p = items.indexOfFirst { it.uri == target.uri }
        if (p >= 0) {
          val first = items[p]
          items[p] = result.fold(
            onSuccess = { added++; first.copy(state = State.Done, note = null, progress = null) },
            onFailure = { e ->
              // A 409 conflict is skipped, not failed.
              val dup = e is CoreError && e.status == 409
              first.copy(state = if (dup) State.Skipped else State.Failed,
                note = (e as? CoreError)?.message ?: "Upload failed.", progress = null)
            },
          )
        }
      }
      running = false
      // failed and skipped are counted over every row, while added counts only this run.
      val failed = items.count { it.state == State.Failed }
      val skipped = items.count { it.state == State.Skipped }
      summary = buildString {
        append(if (added == 1) "1 book added." else "$added books added.")
        if (skipped > 0) append(" $skipped skipped.")
        if (failed > 0) append(" $failed failed: tap Retry.")
      }
      // onAdded runs only when this run added at least one book.
      if (added > 0) onAdded()
    }
  }

  fun retryFailed() {
    // Failed rows go back to Ready, and upload still has to pass canUpload.
    for (j in items.indices) if (items[j].state == State.Failed)
      items[j] = items[j].copy(state = State.Ready, note = null)
    upload()
  }

  /**
   * Stopping puts interrupted rows back to Ready with a note, so a later upload sends them again.
   */
  fun stop() { uploading?.cancel(); running = false; for (j in items.indices) if (items[j].state == State.Uploading) items[j] = items[j].copy(state = State.Ready, note = "Stopped before it finished.", progress = null) }
}
