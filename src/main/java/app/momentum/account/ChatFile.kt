/*
 * Turns an uploaded file's JSON object into a ChatFile, or null when the object is unusable.
 */
package app.momentum.account

import org.json.JSONObject

/** An uploaded file's chat shape. */
data class ChatFile(
  val id: String,
  val name: String,
  val mime: String,
  val kind: String,
  val bytes: Long,
  val url: String,
) {
  companion object {
    fun from(j: JSONObject?): ChatFile? {
      // A null object, or an id absent or not matching LOWER_UUID, yields null; a blank name
      // becomes "File", other missing strings are empty and missing bytes 0.
      if (j == null || !j.has("id") || !LOWER_UUID.matches(j.optString("id"))) return null
      return ChatFile(
        j.getString("id"),
        j.optString("name").ifBlank { "File" },
        j.optString("mime"),
        j.optString("kind"),
        j.optLong("bytes"),
        j.optString("url"),
      )
    }
  }
}
