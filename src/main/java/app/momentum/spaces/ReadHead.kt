/*
 * Returns up to 64 KiB from a single read, an empty array at end of file, or null if reading
 * throws.
 */
package app.momentum.spaces

import java.io.File

private class ReadHead(private val f: File) {
    suspend operator fun invoke(): ByteArray? = runCatching {
        f.inputStream().use { s ->
            val buf = ByteArray(65536)
            val n = s.read(buf)
            if (n <= 0) ByteArray(0) else buf.copyOf(n)
        }
    }.getOrNull()
}
