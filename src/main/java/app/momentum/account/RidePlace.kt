/*
 * Pairs a labelled place with its coordinates for JSON output.
 */
package app.momentum.account

import org.json.JSONObject

data class RidePlace(val title: String, val detail: String, val lat: Double, val lon: Double) {
    /**
     * Title keeps at most 120 characters, detail at most 240.
     */
    fun json(): JSONObject = JSONObject().put("title", title.take(120)).put("detail", detail.take(240)).put("lat", lat).put("lon", lon)
}
