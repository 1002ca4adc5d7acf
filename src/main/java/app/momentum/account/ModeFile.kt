/*
 * Holds a file's id, name, MIME type string and size in a Long.
 */
package app.momentum.account

data class ModeFile(val id: String, val name: String, val mime: String, val size: Long)
