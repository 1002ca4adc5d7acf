package app.momentum.spaces.reels

import android.graphics.Bitmap
import app.momentum.account.ReelEdit
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/** Best-effort: any failure while saving is swallowed. */
internal fun saveReelEdit(dir: File, meta: JSONObject, edit: ReelEdit, model: ReelStudioViewModel) {
    try {
        // Writing to a temp file first means a failed write never truncates edit.json.
        val tmp = File(dir, "edit.json.tmp")
        tmp.writeText(edit.toJson().toString())
        tmp.renameTo(File(dir, "edit.json"))
        File(dir, "meta.json").writeText(meta.toString())

        // The cover thumbnail is only regenerated when it is missing or the first clip changed.
        val first = edit.clips.firstOrNull() ?: return
        if (File(dir, "thumb.jpg").exists() && first.id == model.lastThumbClip) return
        // Example: inMs 1000, coverAtMs 3000, lengthMs 2000, speed 1.5 gives 1000 + 2000 × 1.5 =
        // 4000.
        val t = first.inMs + (edit.coverAtMs.coerceAtMost(first.lengthMs) * first.speed).toLong()
        model.frame(File(dir, first.src), t, 240)?.let { bmp ->
            FileOutputStream(File(dir, "thumb.jpg")).use {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, it)
            }
        }
        model.lastThumbClip = first.id
    } catch (_: Throwable) {
    }
}
