package app.momentum.account

/** Mention and hashtag parsing. Span offsets are UTF-16 code units. */
object Mentions {
    data class Span(val start: Int, val end: Int, val hashtag: Boolean, val value: String)

    /**
     * The lookbehind skips e-mail-like "a@b" runs. The lookahead rejects handles longer than 30
     * characters outright rather than truncating them.
     */
    private val MENTION = Regex("(?<![A-Za-z0-9_@./])@([A-Za-z0-9_]{3,30})(?![A-Za-z0-9_@])")
    /**
     * With no lookahead, a tag longer than 50 characters matches its first 50. A "&" before "#"
     * skips entities like "&#39;".
     */
    private val HASHTAG = Regex("(?<![\\p{L}\\p{M}\\p{N}_#&/])#([\\p{L}\\p{M}\\p{N}_]{1,50})")

    /** Spans in text order — mentions and hashtags interleaved, the way they appear. */
    fun spans(text: String): List<Span> =
        (MENTION.findAll(text).map { Span(it.range.first, it.range.last + 1, false, it.groupValues[1]) } +
         HASHTAG.findAll(text)
            .filter { it.groupValues[1].any(Char::isLetter) } // hashtags need at least one letter
            .map { Span(it.range.first, it.range.last + 1, true, it.groupValues[1]) })
            .sortedBy { it.start }.toList()

    /** Distinct mentioned handles, lowercased, at most [max]. */
    fun mentions(text: String, max: Int = 20): List<String> =
        spans(text).filter { !it.hashtag }.map { it.value.lowercase() }.distinct().take(max)

    fun hashtags(text: String): List<String> =
        spans(text).filter { it.hashtag }.map { it.value.lowercase() }.distinct()

    fun hasTag(text: String, tag: String): Boolean =
        hashtags(text).contains(tag.lowercase())

    /** The open @-run before [cursor], when the caret sits at its end. Returns the
     *  run's start offset and the handle prefix typed so far. */
    fun typing(text: String, cursor: Int): Pair<Int, String>? {
        val before = text.substring(0, cursor.coerceIn(0, text.length))
        // An empty prefix is allowed, so a bare "@" opens a run.
        val m = Regex("(?:^|[\\s(])@([A-Za-z0-9_]{0,30})$").find(before) ?: return null
        val prefix = m.groupValues[1]
        // The match may include the leading space or "(". This yields the "@" index: "hi @jo"
        // gives 6 - 2 - 1 = 3.
        val at = m.range.last + 1 - prefix.length - 1
        return at to prefix
    }

    /** Splice an accepted @username over the open run; the cursor lands after the space. */
    fun complete(text: String, start: Int, cursor: Int, username: String): Pair<String, Int> {
        val full = "@$username "
        val head = text.substring(0, start)
        // Leading spaces of the tail are dropped so the inserted trailing space isn't doubled.
        val tail = text.substring(cursor.coerceIn(start, text.length)).trimStart(' ')
        return (head + full + tail) to (start + full.length)
    }
}
