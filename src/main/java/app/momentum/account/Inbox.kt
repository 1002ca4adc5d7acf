package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/** UUID shape for profile ids. */
internal val PROFILE_ID = Regex("[0-9a-f-]{36}")

/** A lower-case UUID (36 hex digits and dashes), checked before an id goes into a path. */
internal val LOWER_UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/** A JSONArray of objects as a list. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** A string field, or null when it is absent, JSON null or blank (optString would give "null"). */
fun JSONObject.uniStr(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }
