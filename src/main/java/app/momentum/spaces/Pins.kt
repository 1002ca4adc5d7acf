package app.momentum.spaces

import app.momentum.account.Interests
import app.momentum.account.Mentions

object Pins {

    const val MAX = 8
    private const val PREFIX = "pin:"

    fun scope(pin: String) = PREFIX + pin
    /**
     * A bare prefix with nothing after it yields null, not an empty pin.
     */
    fun of(scope: String): String? = if (scope.startsWith(PREFIX)) scope.removePrefix(PREFIX).takeIf { it.isNotEmpty() } else null
    fun isTag(pin: String) = pin.startsWith("#")

    fun label(pin: String): String = if (isTag(pin)) pin else Interests.byId(pin)?.label ?: pin

    /** A tag pins trimmed, without a leading #, lowercased and prefixed with #; null if it isn't a valid tag. */
    fun normalize(input: String): String? {
        // Only one leading # is removed, so "##a" fails the pattern and returns null.
        val t = input.trim().removePrefix("#").trim().lowercase()
        return if (t.matches(TAG)) "#$t" else null
    }

    private val TAG = Regex("[\\p{L}\\p{M}\\p{N}_]{1,50}")

    /**
     * Case-insensitive and ignores one leading #, so the id "abc" and the tag "#ABC" count as the
     * same pin.
     */
    fun same(a: String, b: String): Boolean = a.removePrefix("#").equals(b.removePrefix("#"), true)

    fun contains(pins: List<String>, pin: String) = pins.any { same(it, pin) }

    /**
     * Duplicates and pins beyond MAX are dropped silently, so the list never exceeds MAX.
     */
    fun add(pins: List<String>, pin: String): List<String> =
        if (contains(pins, pin) || pins.size >= MAX) pins else pins + pin

    fun remove(pins: List<String>, pin: String) = pins.filterNot { same(it, pin) }

    /** Swap [pin] with the pin [by] places away; unchanged if either position is out of range. */
    fun move(pins: List<String>, pin: String, by: Int): List<String> {
        val i = pins.indexOfFirst { same(it, pin) }
        // A negative by moves toward the front, and a positive one toward the back.
        val j = i + by
        if (i < 0 || j !in pins.indices) return pins
        return pins.toMutableList().also { val t = it[i]; it[i] = it[j]; it[j] = t }
    }

    /** The storage form: one pin per line, ids and #tags as typed. */
    fun encode(pins: List<String>) = pins.joinToString("\n")

    /**
     * Null reads as empty. Lines that are not a normalized tag or a known interest id are dropped.
     * Folding through add removes duplicates and cuts the list at MAX.
     */
    fun decode(raw: String?): List<String> = (raw ?: "").split("\n")
        .map { it.trim() }
        .filter { it.isNotEmpty() && if (isTag(it)) normalize(it) == it else Interests.byId(it) != null }
        .fold(emptyList()) { acc, p -> add(acc, p) }

    /**
     * Pin suggestions: the given interests first, in catalogue order, then the hashtags used in
     * [captions], most-used first. Pinned ones are excluded; at most [max] are returned.
     */
    fun suggestions(interests: Set<String>, captions: List<String>, pinned: List<String>, max: Int = 12): List<String> {
        val fromInterests = Interests.ALL.map { it.id }.filter { it in interests }
        val fromCaptions = captions
            .flatMap { Mentions.hashtags(it) }
            .mapNotNull { normalize(it) }
            .groupingBy { it }.eachCount()
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { it.key }
        // Keeps the first occurrence, so an interest outranks a caption tag that matches it.
        return (fromInterests + fromCaptions)
            .fold(emptyList<String>()) { acc, p -> if (contains(acc, p) || contains(pinned, p)) acc else acc + p }
            .take(max)
    }

    /** Does a caption belong in this pin's rail? */
    fun matches(pin: String, caption: String): Boolean =
        if (isTag(pin)) Mentions.hasTag(caption, pin.removePrefix("#")) else Interests.match(caption, setOf(pin)) != null
}
