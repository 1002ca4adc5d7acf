package app.momentum.spaces

import android.net.Uri
import app.momentum.design.tr
import java.io.ByteArrayOutputStream

/**
 * Reads a picked file as UTF-8 text, refusing files larger than 2 MiB.
 */
internal class PickedTextReader(
    private val model: PeopleViewModel,
    private val uri: Uri,
) {
    fun read(): String {
        val input = model.ctx.contentResolver.openInputStream(uri)
            ?: error(tr("Couldn't read that file."))
        return input.use { stream ->
            // Keeps reading until past the limit, so a file that is too large
            // can be told apart from one that is just at it.
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65_536)
            // Stops once more than 2,097,152 bytes are held, so at most one 64 KiB read goes past
            // the limit.
            while (out.size() <= 2_097_152) {
                val n = stream.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
            }
            val bytes = out.toByteArray()
            if (bytes.size > 2_097_152)
                error(tr("This file is too large. Up to 1,000 people at a time."))
            // Malformed UTF-8 sequences are replaced rather than rejected.
            String(bytes, Charsets.UTF_8)
        }
    }
}
