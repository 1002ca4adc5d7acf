package app.momentum.spaces.reels

import app.momentum.account.ReelEdit
import org.json.JSONObject
import java.io.File

/** Loads the saved drafts from disk; unreadable or empty drafts are skipped. */
internal suspend fun readReelDrafts(model: ReelStudioViewModel): List<ReelDraftInfo> {
    // A null listing (root missing or unreadable) yields an empty list, and only subdirectories
    // holding edit.json count as drafts.
    val dirs = (model.root().listFiles() ?: return emptyList()).filter {
        it.isDirectory && File(it, "edit.json").exists()
    }
    return dirs.mapNotNull { dir ->
        try {
            val edit = ReelEdit.parse(JSONObject(File(dir, "edit.json").readText()))
            // Drafts with no clips are dropped rather than listed.
            if (edit.clips.isEmpty()) return@mapNotNull null
            // meta.json is optional. If it is missing or malformed, an empty object makes
            // updatedAt fall back to the directory's modification time and caption to an empty
            // string.
            val meta = try {
                JSONObject(File(dir, "meta.json").readText())
            } catch (_: Throwable) {
                JSONObject()
            }
            ReelDraftInfo(
                id = dir.name,
                updatedAt = meta.optLong("updatedAt", dir.lastModified()),
                lengthMs = edit.lengthMs,
                clips = edit.clips.size,
                caption = meta.optString("caption"),
                thumb = File(dir, "thumb.jpg").takeIf { it.exists() },
            )
        } catch (_: Throwable) {
            // A read or parse failure drops only this draft, so one corrupt directory does not
            // hide the others.
            null
        }
    }.sortedByDescending { it.updatedAt }
}
