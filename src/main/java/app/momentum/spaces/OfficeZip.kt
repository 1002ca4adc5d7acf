/*
 * Unpacks a ZIP stream into a map from entry name to bytes, and packs name/text pairs into a new
 * in-memory ZIP. Reading skips directories, caps the number of entries and the total uncompressed
 * size, and keeps the archive's entry order. Writing stores each text as UTF-8.
 */
package app.momentum.spaces

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Reads and writes the ZIP container that `.docx` / `.xlsx` files are made of.
 * Reads are bounded so a hostile file can't exhaust memory.
 */
object OfficeZip {
    const val MAX_ENTRIES = 2_000
    const val MAX_TOTAL = 60L * 1024 * 1024

    @Throws(OfficeFormatException::class, IOException::class)
    fun read(input: InputStream): Map<String, ByteArray> {
        val parts = LinkedHashMap<String, ByteArray>()
        var total = 0L
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                // The count is checked before an entry is read, so at most 2,000 file entries are
                // accepted.
                if (parts.size >= MAX_ENTRIES) throw OfficeFormatException("This file has too many parts to open.")
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(16 * 1024)
                while (true) {
                    val read = zip.read(chunk)
                    if (read < 0) break
                    // total adds up decompressed bytes across all entries, so the 60 MiB cap
                    // covers the whole archive rather than each entry.
                    total += read
                    if (total > MAX_TOTAL) throw OfficeFormatException("This file is too large to open here.")
                    buffer.write(chunk, 0, read)
                }
                // A leading slash is dropped so both name forms share one key. A duplicate name
                // replaces the earlier bytes.
                parts[entry.name.removePrefix("/")] = buffer.toByteArray()
            }
        }
        // Input with no file entries is rejected here, including a stream that ZipInputStream does
        // not read as a ZIP.
        if (parts.isEmpty()) throw OfficeFormatException("This file is empty or isn't an Office file.")
        return parts
    }

    fun write(parts: List<Pair<String, String>>): ByteArray {
        val buffer = ByteArrayOutputStream()
        ZipOutputStream(buffer).use { zip ->
            for ((name, data) in parts) {
                // A fixed time makes the same parts always produce the same bytes.
                val entry = ZipEntry(name).apply { time = 0L } // fixed timestamp
                zip.putNextEntry(entry)
                zip.write(data.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
        }
        return buffer.toByteArray()
    }
}
