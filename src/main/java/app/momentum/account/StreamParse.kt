/*
 * Turns server JSON into the typed stream models: home, plan, title, cinema listing and booking.
 * The top-level builders home, cinemas and booking reuse the shared plan, title, sponsor and rules
 * builders. All of them read through small helpers that turn missing strings into empty text and
 * missing arrays into empty lists. Missing numbers and flags fall back to org.json defaults such
 * as zero or false, while a missing plan object throws.
 */
package app.momentum.account

import org.json.JSONArray
import org.json.JSONObject

/** JSON → typed `stream` models. */
internal object StreamParse {
    /**
     * A missing key and a JSON null, which optString gives back as the text "null", both become
     * empty text.
     */
    private fun JSONObject.str(k: String) = optString(k, "").let { if (it == "null") "" else it }
    /**
     * A missing array gives an empty list; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray?.objs() = this?.let { (0 until it.length()).map { i -> it.getJSONObject(i) } } ?: emptyList()
    private fun JSONArray?.strs() = this?.let { (0 until it.length()).map { i -> it.getString(i) } } ?: emptyList()

    /**
     * The colour is read as hex with its leading hash removed, and the top byte is always set, so
     * "#1A2B3C" gives 0xFF1A2B3C.
     */
    fun sponsor(o: JSONObject?): Sponsor? = o?.let {
        Sponsor(it.str("id"), it.str("name"), it.str("line"),
            (0xFF000000L or (it.str("colour").removePrefix("#").toLongOrNull(16) ?: 0x424250L)))
    }

    fun title(o: JSONObject) = StreamTitle(
        o.str("id"), o.str("kind"), o.str("title"), o.optInt("year"),
        o.str("genre"), o.str("rating"), o.str("about"), o.str("credit"), o.str("licence"),
        if (o.isNull("minutes")) null else o.optInt("minutes"),
        sponsor(o.optJSONObject("sponsor") ?: JSONObject())!!,
        o.optJSONArray("episodes").objs().map {
            Episode(it.str("id"), it.optInt("n"), it.str("title"), it.optInt("minutes"))
        },
    )

    /**
     * A JSON null "until" becomes null, and a blank source becomes null rather than empty text.
     */
    fun plan(o: JSONObject) = StreamPlan(
        o.str("tier"),
        if (o.isNull("until")) null else o.optLong("until"),
        o.str("source").takeIf { it.isNotBlank() },
        sponsor(o.optJSONObject("fundedBy")),
        o.optBoolean("trialUsed"),
        o.optBoolean("treatAvailable"),
        o.optBoolean("ticketWeekAvailable"),
        rules(o.optJSONObject("rules")),
    )

    /** A missing rule falls back to its default; every value is clamped to a minimum. */
    fun rules(o: JSONObject?): StreamRules {
        val d = StreamRules()
        // A missing rules object keeps every default, which also skips the clamping below.
        if (o == null) return d
        // For example, a ticketWeekDays of 0 becomes 1 and a treatSeats of -2 becomes 0.
        return StreamRules(
            maxOf(o.optInt("ticketWeekDays", d.ticketWeekDays), 1),
            maxOf(o.optInt("ticketWeekEveryDays", d.ticketWeekEveryDays), 1),
            maxOf(o.optInt("demoPremiumDays", d.demoPremiumDays), 1),
            maxOf(o.optInt("treatSeats", d.treatSeats), 0),
        )
    }

    fun home(o: JSONObject) = StreamHome(
        plan(o.getJSONObject("plan")),
        o.optJSONArray("titles").objs().map(::title),
        o.optJSONArray("continue").objs().map {
            // Position and duration are scaled by 1,000, so 90 becomes 90,000.
            Resume(it.str("id"), it.optLong("position") * 1_000, it.optLong("duration") * 1_000)
        },
        sponsor(o.optJSONObject("sponsorOfTheDay")),
        o.optJSONObject("treat")?.str("text"),
    )

    fun cinemas(o: JSONObject) = Cinemas(
        o.optJSONArray("cinemas").objs().map { c ->
            Cinema(
                c.str("id"), c.str("name"), c.str("city"), c.optInt("price"),
                c.optJSONArray("shows").objs().map { s ->
                    Show(
                        s.str("id"), s.str("cinemaId"), s.str("filmId"),
                        s.str("date"), s.str("time"), s.optInt("price"),
                        s.optJSONArray("taken").strs().toSet(),
                    )
                },
            )
        },
        o.optInt("rows"), o.optInt("perRow"),
        o.optJSONArray("films").objs().map(::title),
        plan(o.getJSONObject("plan")),
    )

    fun booking(o: JSONObject) = Booking(
        o.str("id"), o.str("code"), o.str("cinema"), o.str("film"),
        o.str("date"), o.str("time"), o.optJSONArray("seats").strs(),
        o.optInt("price"), o.optInt("total"), o.optBoolean("treat"),
        o.optInt("freeSeats", if (o.optBoolean("treat")) 1 else 0),
    )

}
