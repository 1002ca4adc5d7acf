/*
 * Picks which of a user's chosen interests a post caption is about, from a fixed board of topics.
 * A caption is broken into lower-cased letter-and-digit words, joined with its lower-cased
 * hashtags, and checked against each interest's word set in board order. Only interests whose id
 * is in the chosen set can match, and the first hit wins.
 */
package app.momentum.account

/**
 * The interests board — a fixed list.
 *
 * [Interest.words] are matched as whole words of a caption, plus its hashtags.
 */
object Interests {
    /**
     * Entries in words must be lower-case, because they are compared against lower-cased caption
     * words and would otherwise never match.
     */
    data class Interest(
        val id: String,
        val label: String,
        val emoji: String,
        val words: Set<String>,
    )

    /**
     * Order decides ties: "startup" is in both tech and business, so a caption with "startup",
     * with both chosen, returns tech.
     */
    val ALL = listOf(
        Interest("cricket", "Cricket", "🏏", setOf("cricket", "ipl", "t20", "odi", "wicket", "kohli", "dhoni", "match")),
        Interest("movies", "Movies", "🎬", setOf("movie", "movies", "cinema", "film", "films", "tollywood", "bollywood", "kollywood", "trailer", "ott")),
        Interest("music", "Music", "🎵", setOf("music", "song", "songs", "singing", "singer", "concert", "playlist", "guitar")),
        Interest("food", "Food", "🍛", setOf("food", "foodie", "recipe", "recipes", "cooking", "biryani", "dosa", "streetfood", "chai")),
        Interest("travel", "Travel", "✈️", setOf("travel", "trip", "trek", "trekking", "roadtrip", "beach", "mountains", "wanderlust")),
        Interest("tech", "Tech", "💻", setOf("tech", "technology", "phone", "phones", "ai", "coding", "code", "gadgets", "android", "startup")),
        Interest("gaming", "Gaming", "🎮", setOf("gaming", "game", "games", "gamer", "bgmi", "esports", "freefire")),
        Interest("fitness", "Fitness", "💪", setOf("fitness", "gym", "workout", "yoga", "running", "health", "diet")),
        Interest("fashion", "Fashion", "👗", setOf("fashion", "style", "outfit", "ootd", "saree", "makeup")),
        Interest("comedy", "Comedy", "😂", setOf("comedy", "funny", "meme", "memes", "standup", "lol")),
        Interest("learning", "Learning", "📚", setOf("learning", "study", "studying", "exam", "exams", "upsc", "education", "college", "university")),
        Interest("devotional", "Devotional", "🙏", setOf("temple", "devotional", "puja", "pooja", "festival", "bhakti", "ayyappa", "diwali", "sankranti")),
        Interest("business", "Business", "💼", setOf("business", "startup", "startups", "entrepreneur", "marketing", "sales", "smallbusiness")),
        Interest("art", "Art & photos", "🎨", setOf("art", "drawing", "painting", "design", "photography", "photo", "sketch")),
        Interest("pets", "Pets", "🐶", setOf("pets", "pet", "dog", "dogs", "cat", "cats", "puppy")),
        Interest("news", "News", "📰", setOf("news", "update", "politics", "breaking", "election")),
    )

    /**
     * Returns null for an id not on the board.
     */
    fun byId(id: String): Interest? = ALL.firstOrNull { it.id == id }

    /**
     * Which of [chosen] a post is about, if any. A post can match more than
     * one — the first in board order wins.
     */
    fun match(caption: String, chosen: Set<String>): Interest? {
        // Nothing chosen or a blank caption returns null without tokenising.
        if (chosen.isEmpty() || caption.isBlank()) return null
        // Any run of non-letters and non-digits splits words, so "T20, IPL!" yields "t20" and
        // "ipl".
        val words = Regex("[\\p{L}\\p{N}]+").findAll(caption.lowercase())
            .map { it.value }.toSet() + Mentions.hashtags(caption).map { it.lowercase() }
        // With chosen {"food", "music"}, the caption "Chai and a song" matches music first because
        // music comes before food on the board.
        return ALL.firstOrNull { it.id in chosen && it.words.any(words::contains) }
    }
}
