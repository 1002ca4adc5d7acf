package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/** UUID shape for profile ids. */
private val PROFILE_ID = Regex("[0-9a-f-]{36}")

/** A JSONArray of objects as a list. */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
