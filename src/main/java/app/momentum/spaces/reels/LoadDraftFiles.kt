package app.momentum.spaces.reels

import app.momentum.account.ReelEdit
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Reads a draft folder's edit + meta. An unreadable meta becomes an empty
 *  object; null when the edit is missing/corrupt. */
private class LoadDraftFiles(private val d: File) : suspend (CoroutineScope) -> Pair<ReelEdit, JSONObject>? {
    /**
     * A missing or unparsable edit makes the whole result null.
     */
    override suspend fun invoke(scope: CoroutineScope): Pair<ReelEdit, JSONObject>? = runCatching {
        val edit = ReelEdit.parse(JSONObject(File(d, "edit.json").readText()))
        // Caught separately, so a bad meta never discards a readable edit.
        val meta = runCatching { JSONObject(File(d, "meta.json").readText()) }.getOrElse { JSONObject() }
        edit to meta
    }.getOrNull()
}
