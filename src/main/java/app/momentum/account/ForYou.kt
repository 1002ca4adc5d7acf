package app.momentum.account

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow

object ForYou {
    // Decay half-lives, hours: how fast a post of each kind stops being news.
    fun halfLife(kind: String): Double = when (kind) {
        "pulse" -> 18.0
        "flow"  -> 72.0
        else    -> 48.0
    }

    // What the user has told us:
    //  — affinity: author → interaction strength.
    //  — lessAuthors/lessTags: their "show less of this" signals, hard demotions.
    //  — interests: matched against the post's caption.
    data class Prefs(
        val affinity: Map<String, Double> = emptyMap(),
        val lessAuthors: Set<String> = emptySet(),
        val lessTags: Set<String> = emptySet(),
        val interests: Set<String> = emptySet(),
    )

    // One explainable factor for a post's place.
    // {n} slots are interpolated from `args` by value (never by the value's own
    // {n}).
    data class Term(
        val template: String,
        val value: Double,
        val args: List<String> = emptyList(),
        val wordArgs: Boolean = false,
    ) {
        /**
         * Only single-digit indexes match. A slot with no argument stays literal.
         */
        val reason: String
            get() = template.replace(Regex("""\{(\d)}""")) { m -> args.getOrNull(m.groupValues[1].toInt()) ?: m.value }
    }
    data class Ranked(val post: Post, val score: Double, val terms: List<Term>) {
        val top: Term get() = terms.maxByOrNull { it.value } ?: Term("New on Momentum", 0.0)
        // One-line reason taken from the strongest term.
        val why: String get() = top.reason
    }

    // Scores a post, or returns null when it shouldn't be shown.
    fun score(p: Post, me: String?, prefs: Prefs, now: Long): Ranked? {
        if (p.authorId in prefs.lessAuthors || p.lessFromAuthor) return null
        // Timestamps in the future are clamped to age zero and never boost the score.
        val hours = (now - p.at).coerceAtLeast(0L) / 3_600_000.0
        val terms = mutableListOf<Term>()
        if (p.authorId == me) {
            if (hours > 2) return null          // your own posts live two hours in your feed
            terms.add(Term("Your new post", 25.0))
        } else {
            if (p.following) terms.add(Term("You follow {0}", 20.0, listOf(p.name)))
            prefs.affinity[p.authorId]?.takeIf { it > 0.05 }?.let {
                terms.add(Term("You often like or reply to {0}", 12.0 * it, listOf(p.name)))
            }
            if (!p.following) terms.add(Term("Suggested from Discover", 3.0))
            Interests.match(p.caption, prefs.interests)?.let {
                terms.add(Term("You're into {0}", 9.0, listOf(it.label), wordArgs = true))
            }
        }
        // The ln damping keeps counts from dominating. For example, 9 replies give 6 × ln 10 ≈
        // 13.8.
        if (p.comments > 0)
            terms.add(Term(if (p.comments == 1) "1 reply so far" else "{0} replies so far",
                6.0 * ln(p.comments + 1.0), listOf(p.comments.toString())))
        if (p.reposts > 0)
            terms.add(Term(if (p.reposts == 1) "Reposted once" else "Reposted {0} times",
                2.0 * ln(p.reposts + 1.0), listOf(p.reposts.toString())))
        val likes = p.likes ?: 0
        if (likes > 0)
            terms.add(Term(if (likes == 1) "1 like" else "{0} likes", 1.0 * ln(likes + 1.0), listOf(likes.toString())))
        // Decay is applied after summing. A "pulse" post 18 hours old keeps half its total, and at
        // 36 hours a quarter.
        var s = terms.sumOf { it.value } * 0.5.pow(hours / halfLife(p.kind))
        // A muted tag scales the score by 0.3 but leaves the terms alone, so `why` can still name
        // another reason.
        if (Mentions.hashtags(p.caption).any { it in prefs.lessTags }) s *= 0.3
        return Ranked(p, s, terms)
    }

    // Diversity: each further post from the same author halves the part of its
    // weight above the 0.25 floor.
    fun diversity(n: Int): Double = 0.25 + 0.75 * 0.5.pow(n)

    // Maps a total interaction strength onto [0, 1).
    fun affinity(total: Double): Double = 1.0 - exp(-total / 3.0)

    fun rank(candidates: List<Post>, me: String?, prefs: Prefs, now: Long): List<Ranked> {
        // Duplicate ids keep their first occurrence.
        val scored = candidates.distinctBy { it.id }.mapNotNull { score(it, me, prefs, now) }
        val queue = scored.toMutableList()
        val seen = mutableMapOf<String, Int>()
        val out = mutableListOf<Ranked>()
        while (queue.isNotEmpty()) {
            // Picks greedily by score times the author's current diversity factor, so the factors
            // are recomputed after every pick and each pass scans the whole queue.
            val r = queue.maxBy { it.score * diversity(seen[it.post.authorId] ?: 0) }
            queue.remove(r)
            val n = seen[r.post.authorId] ?: 0
            // The stored score includes the penalty. For an author's third post, diversity(2) =
            // 0.25 + 0.75 × 0.25 = 0.4375.
            out.add(r.copy(score = r.score * diversity(n)))
            seen[r.post.authorId] = n + 1
        }
        return out
    }
}
