package app.momentum.spaces

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Handles a web save message (save-begin/save-chunk/save-end) through the sink;
 * [done] is invoked on the main dispatcher with the result, if any.
 */
internal suspend fun ToolsViewModel.fromWeb(o: JSONObject, id: String?, done: (WebSaveSink.Result) -> Unit) {
    // A null id throws on every save message. Unknown types give no result.
    val result = when (o.optString("type")) {
        "save-begin" -> sink.begin(
            id!!, o.optString("name"), o.optLong("size", -1), o.optBoolean("open", true), o.optInt("count", 1),
        )
        "save-chunk" -> sink.chunk(id!!, o.optString("data"))
        "save-end" -> sink.end(id!!)
        else -> null
    }
    // The callback runs on Main, and only when the sink returns a result.
    if (result != null) withContext(Dispatchers.Main) { deliverWebResult(done, result) }
}
