/*
 * Writes the bytes to the file, replacing any existing contents.
 */
package app.momentum.spaces

import java.io.File

fun writeFile(file: File, bytes: ByteArray) = file.writeBytes(bytes)
