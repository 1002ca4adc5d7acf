package app.momentum.spaces

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns

// OpenableColumns.SIZE may be null — a provider can report no size, so size is -1
// (unknown) then. best-effort: a broken or denied provider maps to (null, -1) rather
// than throwing.
internal suspend fun readFileInfo(resolver: ContentResolver, uri: Uri): Pair<String?, Long> =
    runCatching {
        // A null cursor or an empty result also ends as (null, -1).
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null, null, null,
        )?.use { cur ->
            if (!cur.moveToFirst()) return@runCatching null
            // Column indexes follow the projection order: 0 is DISPLAY_NAME, 1 is SIZE.
            val name = cur.getString(0)
            val size = if (cur.isNull(1)) -1L else cur.getLong(1)
            name to size
        }
    }.getOrNull() ?: (null to -1L)
