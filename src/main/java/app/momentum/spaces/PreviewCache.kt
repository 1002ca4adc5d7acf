package app.momentum.spaces

import java.io.File
import java.security.MessageDigest

// On-disk cache of downloaded preview attachments — one directory per key,
// byte-capped, evicted least-recently-accessed (hits touch the mtimes).
class PreviewCache(val dir: File, val limit: Long) {
    init { dir.mkdirs() }

    companion object {
        /**
         * The first 12 bytes of SHA-256 become 24 hex chars, a fixed-length directory name for
         * each key.
         */
        fun hash(key: String): String =
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
                .take(12).joinToString("") { "%02x".format(it) }

        const val PART = ".part"
    }

    // Stable slot for `key`'s file; its directory is created on the way.
    fun slot(key: String, name: String): File =
        File(dir, hash(key)).also { it.mkdirs() }.let { File(it, FileTypes.safeName(name)) }

    fun cached(key: String): File? {
        val parent = File(dir, hash(key))
        // Partial (.part) and zero-length files count as a miss.
        val file = parent.listFiles()
            ?.firstOrNull { it.isFile && !it.name.endsWith(PART) && it.length() > 0 }
            ?: return null
        val now = System.currentTimeMillis()
        // Touching the file and directory mtimes marks this key as recently used for trim().
        file.setLastModified(now)
        parent.setLastModified(now)
        return file
    }

    // Total bytes of all files under this dir.
    fun size(): Long = dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    // Drop least-recently-accessed keys (directories) until the total fits
    // `limit`. Never deletes `keep`'s parent directory, so a file currently
    // handed out is not removed underneath its user.
    fun trim(keep: File? = null) {
        val keys = (dir.listFiles() ?: emptyArray<File>()).filter { it.isDirectory }
            .map { d ->
                Triple(d, d.walkBottomUp().filter { it.isFile }.sumOf { it.length() },
                    d.walkBottomUp().filter { it.isFile }.maxOfOrNull { it.lastModified() }
                        ?: d.lastModified())
            }
        var total = keys.sumOf { it.second }
        val spared = keep?.parentFile?.canonicalFile
        // Keys go oldest first, ranked by their newest file's mtime, or by the directory's own
        // mtime when it has no files.
        for (k in keys.sortedBy { it.third }) {
            if (total <= limit) break
            // Skipping the kept directory can leave total above limit.
            if (k.first.canonicalFile == spared) continue
            k.first.deleteRecursively()
            total -= k.second
        }
    }

    fun clear() {
        dir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
