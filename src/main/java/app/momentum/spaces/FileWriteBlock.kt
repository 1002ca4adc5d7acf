package app.momentum.spaces

import java.io.File

/** Writes the bytes to a file of the given name in the model's folder. */
internal class FileWriteBlock(
    private val model: PeopleViewModel,
    private val name: String,
    private val bytes: ByteArray,
) {
    /**
     * Overwrites any existing file of that name and returns it.
     */
    fun write(): File = File(model.dir(), name).also { it.writeBytes(bytes) }
}
