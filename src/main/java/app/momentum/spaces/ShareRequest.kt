/*
 * Carries a title and text to share, plus an optional suspending photo-bytes supplier.
 */
package app.momentum.spaces

data class ShareRequest(val title: String, val text: String, val photo: (suspend () -> ByteArray)? = null)
