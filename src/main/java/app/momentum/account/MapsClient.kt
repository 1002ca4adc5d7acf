/*
 * Reads and writes the signed-in user's saved places through CoreClient, and turns coordinates or
 * free text into place labels through Photon using plain HttpURLConnection. Each server call gets
 * its token through session(), so a sign-out between calls shows up as a 401 CoreError. Saved rows
 * carry a version that save() and remove() send back to the server. Search results come back with
 * a blank id, so passing one to save() gives it a fresh UUID.
 */
package app.momentum.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved-places reads/writes against the server, plus place lookups via Photon.
 * Callers pass the token as a lambda so it is read again on every call.
 */
class MapsClient(private val core: CoreClient, private val token: () -> String?) {
    /**
     * Throws before any request is made when the token lambda yields null. It runs on every
     * request, so each page in saved() reads the token again.
     */
    private fun session(): String = token() ?: throw CoreError(401, "You're signed out.")

    /**
     * Follows the server's cursor paging for at most 5 pages of 50, so no more than 250 places are
     * returned.
     */
    suspend fun saved(): List<Place> {
        val items = ArrayList<Place>()
        var cursor: String? = null
        repeat(5) {
            val qs = "/api/v2/maps/places?limit=50" +
                (cursor?.let { "&after=" + URLEncoder.encode(it, "UTF-8") } ?: "")
            val r = core.get(qs, session())
            val arr = r.optJSONArray("items") ?: JSONArray()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                items.add(
                    Place(
                        o.getString("id"),
                        o.optString("title"),
                        o.optString("detail"),
                        o.getDouble("lat"),
                        o.getDouble("lon"),
                        o.optLong("version"),
                    )
                )
            }
            // A missing cursor reads as empty, and a JSON null may read as the text "null". Either
            // one ends paging and returns what was collected so far.
            val next = r.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" }
                ?: return items
            cursor = next
        }
        return items
    }

    /** Posts the place to the server, generating an id if it has none. Returns the saved row. */
    suspend fun save(p: Place): Place {
        // A blank id, which every search() result has, is replaced with a random UUID.
        val id = p.id.ifBlank { UUID.randomUUID().toString() }
        val r = core.post(
            "/api/v2/maps/places",
            JSONObject()
                .put("id", id)
                .put("version", p.version)
                .put("title", p.title.take(120))
                .put("detail", p.detail.take(400))
                .put("lat", p.lat)
                .put("lon", p.lon),
            session(),
        )
        // Builds the result from the response's place object rather than from p, so callers should
        // keep this return value and its version.
        val o = r.getJSONObject("place")
        return Place(
            o.getString("id"),
            o.optString("title"),
            o.optString("detail"),
            o.getDouble("lat"),
            o.getDouble("lon"),
            o.optLong("version"),
        )
    }

    suspend fun remove(p: Place) {
        // Sends the held version in the DELETE body. p.id goes into the path without URL encoding.
        core.delete("/api/v2/maps/places/${p.id}", JSONObject().put("version", p.version), session())
    }

    /**
     * Best-effort place label for [lat]/[lon] via Photon's public reverse
     * endpoint. Returns null on a non-200 response, an I/O failure or when
     * no usable name is found.
     */
    suspend fun reverse(lat: Double, lon: Double): String? = withContext(Dispatchers.IO) {
        val conn = (URL("https://photon.komoot.io/reverse?lat=$lat&lon=$lon&limit=1")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 10000
            // With redirects off, a 3xx reply counts as non-200 below and yields null.
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "MomentumSpacesNext/0.1 (Android)")
        }
        try {
            // Reading responseCode performs the request. A connect or read timeout throws
            // IOException, which is caught below as null.
            if (conn.responseCode != 200) return@withContext null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val feature = JSONObject(text).optJSONArray("features")?.optJSONObject(0)
                ?: return@withContext null
            // For example, a blank name with housenumber "12" and street "Oak Road" yields "12 Oak
            // Road", and a street alone yields "Oak Road".
            val props = feature.optJSONObject("properties") ?: return@withContext null
            // Prefer the most human-friendly fields Photon returns.
            listOf(
                props.optString("name"),
                listOf(props.optString("housenumber"), props.optString("street"))
                    .filter { it.isNotBlank() }.joinToString(" "),
                props.optString("district"),
                props.optString("locality"),
            ).firstOrNull { it.isNotBlank() }
        } catch (_: IOException) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Forward geocoding via Photon's public search endpoint.
     */
    suspend fun search(query: String): List<Place> = withContext(Dispatchers.IO) {
        // Trims the query and caps it at 120 characters before encoding. An empty query is still
        // sent as q=.
        val q = URLEncoder.encode(query.trim().take(120), "UTF-8")
        val conn = (URL("https://photon.komoot.io/api/?limit=8&q=$q").openConnection() as HttpURLConnection).apply {
            connectTimeout = 10000; readTimeout = 15000
            instanceFollowRedirects = false
            setRequestProperty("User-Agent", "MomentumSpacesNext/0.1 (Android)")
        }
        try {
            // A non-200 status surfaces as a CoreError carrying that HTTP status.
            if (conn.responseCode != 200) throw CoreError(conn.responseCode, "Place search is unavailable right now.")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val features = JSONObject(text).optJSONArray("features") ?: JSONArray()
            val out = ArrayList<Place>()
            for (i in 0 until features.length()) {
                val f = features.getJSONObject(i)
                // Features that lack geometry, coordinates or a title are skipped, so fewer than 8
                // places may come back.
                val geo = f.optJSONObject("geometry") ?: continue
                val coords = geo.optJSONArray("coordinates") ?: continue // [lon, lat]
                val props = f.optJSONObject("properties") ?: JSONObject()
                val title = props.optString("name").ifBlank { props.optString("street") }
                if (title.isBlank()) continue
                // For example, street "Oak Road" used as the title with city "Leeds" gives the
                // detail "Leeds", because parts equal to the title are dropped.
                val detail = listOf(
                    props.optString("street"), props.optString("city"),
                    props.optString("state"), props.optString("country"),
                ).filter { it.isNotBlank() && it != title }.joinToString(", ")
                // GeoJSON order is lon then lat, so index 1 is the latitude. The id is left blank,
                // and version takes Place's default.
                out.add(Place("", title, detail, coords.getDouble(1), coords.getDouble(0)))
            }
            out
        } catch (e: IOException) {
            // Network failures map to code 0, which sets them apart from HTTP status errors.
            throw CoreError(0, "Place search is unavailable right now.")
        } finally {
            conn.disconnect()
        }
    }
}
