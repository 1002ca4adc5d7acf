/*
 * Immutable state of one upload form: the picked file, its title, description and choice fields,
 * and the upload's progress and error text.
 */
package app.momentum.spaces

import android.net.Uri

data class WatchUploadDraft(
    val uri: Uri? = null,
    val title: String = "",
    val description: String = "",
    val category: String = "Technology",
    val kind: String = "video",
    val visibility: String = "public",
    val uploadId: String? = null,
    val offset: Long = 0,
    val total: Long = 0,
    val progress: String? = null,
    val error: String? = null,
)
