/*
 * Builds an immutable live-class snapshot from a server JSON object. The companion's from reads
 * top-level fields, the nested board object and named sub-objects. It turns absent or JSON-null
 * values into nulls, zeros or empty strings, and receivedAt records when parsing happened.
 */
package app.momentum.spaces

import org.json.JSONObject

/**
 * The live class context. `startedAtLocal` re-bases `startedAt` onto the
 * local clock using the clock skew between this device and the server's
 * `now` (`localNow - now`).
 */
data class LiveClass(
  val id: String,
  val rev: Long,
  val live: Boolean,
  val endedBy: String?,
  val className: String,
  val subject: String,
  val university: String,
  val place: String,
  val boardName: String,
  val boardOnline: Boolean,
  val pages: Int?,
  val page: Int?,
  val savedOnBoard: Int?,
  val pendingOnBoard: Int?,
  val recording: Boolean?,
  /** `screenshots.synced`. */
  val synced: Int,
  val startedAtLocal: Long,
  /** Board recording state; null when absent or blank. */
  val recordingState: String? = null,
  val recordingSeconds: Long = 0,
  val recordingUpload: Int? = null,
  /** wall-clock time when this object was created */
  val receivedAt: Long = System.currentTimeMillis(),
) {
  /**
   * With className "Math" and a blank subject the title is just "Math"; otherwise the two are
   * joined by a middle dot.
   */
  val title: String get() = if (subject.isNotBlank()) "$className · $subject" else className

  companion object {
    fun from(j: JSONObject): LiveClass {
      // A missing board becomes an empty object, so every board lookup below falls back to its
      // default or null.
      val board = j.optJSONObject("board") ?: JSONObject()
      fun nameOf(k: String) = j.optJSONObject(k)?.optString("name") ?: ""
      // Keeps absent or JSON-null counts distinct from a real 0.
      fun intOf(k: String): Int? = if (board.isNull(k) || !board.has(k)) null else board.optInt(k)
      // Example: local 1000, server 900 gives skew 100, so startedAt 500 becomes 600; a missing
      // "now" gives skew 0.
      val skew = System.currentTimeMillis().let { now ->
        now - j.optLong("now", now) // local clock minus server clock
      }
      return LiveClass(
        id = j.getString("id"),
        rev = j.optLong("rev"),
        live = j.optString("state") == "live",
        endedBy = j.optString("endedBy").ifBlank { null }.takeIf { it != "null" },
        className = nameOf("class"),
        subject = j.optString("subject"),
        university = nameOf("university"),
        place = listOf(nameOf("course"), nameOf("semester"), nameOf("department"))
          .filter { it.isNotBlank() }.joinToString(" · "),
        boardName = board.optString("name"),
        boardOnline = board.optBoolean("online"),
        pages = intOf("pages"),
        page = intOf("page"),
        savedOnBoard = intOf("savedOnBoard"),
        pendingOnBoard = intOf("pendingOnBoard"),
        recording = if (board.isNull("recording") || !board.has("recording")) null else board.optBoolean("recording"),
        synced = j.optJSONObject("screenshots")?.optInt("synced") ?: 0,
        startedAtLocal = j.optLong("startedAt") + skew,
        recordingState = board.optString("recordingState").takeIf { !board.isNull("recordingState") && it.isNotBlank() },
        recordingSeconds = if (board.isNull("recordingSeconds")) 0 else board.optLong("recordingSeconds"),
        recordingUpload = if (board.isNull("recordingUpload") || !board.has("recordingUpload")) null else board.optInt("recordingUpload"),
      )
    }
  }
}
