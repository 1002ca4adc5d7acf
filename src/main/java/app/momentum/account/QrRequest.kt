/*
 * Builds a QrRequest from a caller-supplied code and a JSON body. Missing required keys throw
 * JSONException, and choices other than three two-digit numbers throw IllegalArgumentException.
 */
package app.momentum.account

import org.json.JSONException
import org.json.JSONObject

data class QrRequest(val code: String, val requestId: String, val product: String, val siteName: String, val browser: String, val choices: List<Int>, val expiresIn: Int) {
    companion object {
        @Throws(JSONException::class)
        fun from(code: String, body: JSONObject): QrRequest {
            val site = body.getJSONObject("site")
            val raw = body.getJSONArray("choices")
            val choices = (0 until raw.length()).map(raw::getInt)
            // Exactly three two-digit numbers are expected
            require(choices.size == 3 && choices.all { it in 10..99 }) { "Unexpected numbers." }
            // A blank or absent site name falls back to product. Browser is cut to 80 characters,
            // so a 100-character value keeps its first 80, and expiresIn defaults to 120.
            return QrRequest(code, body.getString("requestId"), site.getString("product"), site.optString("name").ifBlank { site.getString("product") }, body.optString("browser").take(80), choices, body.optInt("expiresIn", 120))
        }
    }
}
