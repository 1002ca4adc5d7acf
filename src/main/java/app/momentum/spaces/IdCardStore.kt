package app.momentum.spaces

import android.content.Context
import app.momentum.account.IdCard
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * the id card's local store — the card json and its photo, kept per account
 * in the app's files directory.
 */
object IdCardStore {

    /** the directory name is a hash of the user id. */
    private fun dir(ctx: Context, userId: String): File {
        // first 12 bytes of SHA-256, hex-encoded to 24 characters, keep the raw user id out of the
        // path.
        val safe = MessageDigest.getInstance("SHA-256")
            .digest(userId.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
        return File(ctx.filesDir, "id-card/$safe")
    }

    fun read(ctx: Context, userId: String): Pair<IdCard?, ByteArray?> {
        val d = dir(ctx, userId)
        // a missing or unparsable card.json gives a null card instead of throwing.
        val card = runCatching { IdCard.from(JSONObject(File(d, "card.json").readText())) }.getOrNull()
        return card to File(d, "photo").takeIf { it.exists() }?.readBytes()
    }

    fun write(ctx: Context, userId: String, json: String, photo: ByteArray?) {
        val d = dir(ctx, userId).apply { mkdirs() }
        File(d, "card.json").writeText(json)
        val p = File(d, "photo")
        // a null photo deletes any earlier one, so read does not return a stale photo.
        if (photo != null) p.writeBytes(photo) else p.delete()
    }

    fun forget(ctx: Context, userId: String) {
        dir(ctx, userId).deleteRecursively()
    }
}
