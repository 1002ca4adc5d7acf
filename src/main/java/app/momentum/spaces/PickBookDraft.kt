/*
 * Copies a picked document into the model's folder, checks its size and PDF signature, and has
 * BookCovers.find read its page count and cover page. Each rejection deletes the copy and throws a
 * CoreError, which runCatching returns as a failed Result. The title comes from the display name,
 * and a cover is drawn when the PDF has no cover page of its own.
 */
package app.momentum.spaces

import android.app.Application
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import app.momentum.account.BookShelf
import app.momentum.account.CoreError
import app.momentum.design.tr
import java.io.File
import java.util.Locale

internal suspend fun pickBookDraft(application: Application, uri: Uri, model: BooksViewModel): Result<BookDraft> = runCatching {
    val name = application.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "book.pdf"
    val copy = File(model.folder(), "upload-${System.nanoTime()}.pdf")
    val input = application.contentResolver.openInputStream(uri) ?: throw CoreError(0, tr("Couldn't open that file."))
    input.use { source -> copy.outputStream().use { sink ->
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val read = source.read(buffer)
            if (read < 0) break
            total += read
            // A chunk that pushes the total past 62,914,560 bytes is never written, and the
            // partial copy is deleted.
            if (total > 60L * 1024 * 1024) {
                copy.delete()
                throw CoreError(413, tr("This PDF is larger than 60 MB."))
            }
            sink.write(buffer, 0, read)
        }
    } }
    val magic = ByteArray(5)
    copy.inputStream().use { it.read(magic) }
    // ISO-8859-1 maps each byte to one char, so a file shorter than five bytes leaves zeros in the
    // buffer and fails this check.
    if (String(magic, Charsets.ISO_8859_1) != "%PDF-") {
        copy.delete()
        throw CoreError(415, tr("That file isn't a PDF."))
    }
    val cover = File(model.folder(), "upload-${System.nanoTime()}.jpg")
    val read = try {
        ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> BookCovers.find(descriptor, cover) }
    } catch (_: SecurityException) {
        copy.delete()
        throw CoreError(400, tr("This PDF is password-protected. Use one without a password."))
    } catch (_: IllegalArgumentException) {
        copy.delete()
        throw CoreError(400, tr("This PDF has no pages."))
    } catch (_: Exception) {
        copy.delete()
        throw CoreError(400, tr("This PDF couldn't be opened. It may be damaged."))
    }
    // For example, "my_great-book.PDF" becomes "my great book" here and then "My great book"
    // below.
    var title = name.replace(Regex("\\.pdf$", RegexOption.IGNORE_CASE), "").replace(Regex("[_-]+"), " ").trim()
    if (title.isNotEmpty()) title = title.substring(0, 1).uppercase(Locale.ROOT) + title.substring(1)
    title = title.take(160)
    if (read.coverPage == null) BookCovers.make(title, "", BookShelf.category(title), cover)
    BookDraft(copy, read.pages, copy.length(), cover, title, ownCover = read.coverPage != null)
}
