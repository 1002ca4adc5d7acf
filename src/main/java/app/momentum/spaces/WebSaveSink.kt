package app.momentum.spaces

import java.io.File
import java.io.FileOutputStream
import java.util.Base64

/**
 * Receives a file in base64 chunks and saves it into [dir].
 *
 *  - SHALLOW: files land directly in the folder.
 *  - RENAME: a name that already exists gets " (2)", " (3)", … rather than overwrite.
 *  - BOUNDED: both the declared size and the bytes actually received are capped at [maxBytes].
 */
class WebSaveSink(
    private val dir: File,
    private val maxBytes: Long = 150L * 1024 * 1024,
) {

    /**
     * One in-flight download. Its stream stays open across chunks until end, fail, a repeated
     * begin with the same id, or abandonAll closes it.
     */
    private class Pending(
        val name: String,
        val open: Boolean,
        val count: Int,
        val part: File,
        val out: FileOutputStream,
        var written: Long = 0,
    )

    private val pending = HashMap<String, Pending>()

    sealed interface Result {
        val id: String

        data class Saved(
            override val id: String,
            val file: File,
            /** Whether the file should be opened once saved. */
            val open: Boolean,
            /** The requested count, clamped to 1..999. */
            val count: Int,
        ) : Result

        data class Failed(override val id: String, val error: String) : Result
    }

    /**
     * Start one download. Returns null when the transfer may proceed, or [Result.Failed]
     * naming why it may not ("id"/"type"/"size").
     *
     * Untrusted input, so everything is bounded: [maxBytes] caps BOTH the size a file may
     * declare AND the bytes actually accepted in [chunk], so a peer that overruns its declared
     * total hits the cap and gets its "part" discarded.
     */
    fun begin(id: String, name: String, size: Long, open: Boolean, count: Int): Result.Failed? {
        if (!id.matches(ID)) return Result.Failed(id, "id")
        val safe = StudentTools.safeName(name) ?: return Result.Failed(id, "type")
        if (size < 0 || size > maxBytes) return Result.Failed(id, "size")
        // A repeated id restarts the transfer: the old stream is closed and its part file deleted
        // before the same path is opened again.
        pending.remove(id)?.let { stale ->
            stale.out.close()
            stale.part.delete()
        }
        dir.mkdirs()
        // The id pattern allows only letters and digits, so this path always stays directly inside
        // dir.
        val part = File(dir, ".$id.part")
        pending[id] = Pending(safe, open, count.coerceIn(1, 999), part, FileOutputStream(part))
        return null
    }

    fun chunk(id: String, base64: String): Result.Failed? {
        val p = pending[id] ?: return Result.Failed(id, "unknown")
        val bytes = try {
            Base64.getDecoder().decode(base64)
        } catch (e: IllegalArgumentException) {
            // Bad base64 ends the whole transfer, not just this chunk.
            return fail(id, "data")
        }
        // The count is updated before writing, so a chunk that would cross maxBytes is never
        // written. The whole transfer is dropped instead.
        p.written += bytes.size
        // The declared total was validated, but "declared" is a claim — enforce the cap on
        // what actually arrives.
        if (p.written > maxBytes) return fail(id, "size")
        p.out.write(bytes)
        return null
    }

    fun end(id: String): Result {
        val p = pending.remove(id) ?: return Result.Failed(id, "unknown")
        p.out.close()
        // Receiving no bytes is a failure, even when begin accepted a declared size of 0.
        if (p.written == 0L) {
            p.part.delete()
            return Result.Failed(id, "empty")
        }
        // If "notes.pdf" exists, this tries "notes (2).pdf", then "notes (3).pdf".
        val dest = unique(p.name)
        if (!p.part.renameTo(dest)) {
            p.part.delete()
            return Result.Failed(id, "write")
        }
        return Result.Saved(id, dest, p.open, p.count)
    }

    /**
     * Discards every download still in flight: closes its writer and deletes its .part file.
     */
    fun abandonAll() {
        for (p in pending.values) {
            p.out.close()
            p.part.delete()
        }
        pending.clear()
    }

    /**
     * Once the entry is removed, later chunks or end for this id report "unknown".
     */
    private fun fail(id: String, why: String): Result.Failed {
        pending.remove(id)?.let {
            it.out.close()
            it.part.delete()
        }
        return Result.Failed(id, why)
    }

    private fun unique(name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = name.substringAfterLast('.')
        var f = File(dir, name)
        var n = 2
        while (f.exists()) {
            f = File(dir, "$base ($n).$ext")
            n++
        }
        return f
    }

    private companion object {
        val ID = Regex("[A-Za-z0-9]{1,40}")
    }
}
