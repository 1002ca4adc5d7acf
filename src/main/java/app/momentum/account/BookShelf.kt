package app.momentum.account

import kotlin.math.max
import kotlin.math.min

/**
 * Sorts a book into a subject category from its subject and title.
 */
object BookShelf {

    /**
     * A shelf and its cue words, matched against what the book says. Words are
     * matched where a word starts, so a word only counts when the character
     * before it is not a letter.
     */
    data class Category(val name: String, val words: List<String>)

    /**
     * List order matters: when two categories tie on hits, the earlier one wins.
     */
    val CATEGORIES: List<Category> = listOf(
        Category("Computer Science", listOf("computer", "computing", "programming", "program", "algorithm", "data structure", "software", "database", "sql", "operating system", "network", "python", "java", "c++", "javascript", "machine learning", "artificial intelligence", "ai ", "compiler", "web", "cloud", "cyber", "coding", "it workshop", "cse")),
        Category("Mathematics", listOf("math", "algebra", "calculus", "geometry", "probability", "statistics", "discrete", "differential", "equation", "linear", "numerical", "trigonometry", "topology", "number theory", "matrix", "matrices")),
        Category("Physics", listOf("physics", "mechanics", "quantum", "thermodynamics", "optics", "electromagnet", "relativity", "astronomy", "astrophysics")),
        Category("Chemistry", listOf("chemistry", "chemical", "organic", "inorganic", "biochem", "polymer", "molecule")),
        Category("Electronics & Electrical", listOf("electronic", "electrical", "circuit", "digital", "signal", "vlsi", "microprocessor", "microcontroller", "embedded", "power system", "communication", "ece", "eee")),
        Category("Mechanical & Civil", listOf("mechanical", "civil", "structural", "fluid", "thermal", "manufacturing", "machine design", "surveying", "construction", "materials", "engineering drawing", "strength of materials")),
        Category("Biology & Medicine", listOf("biology", "biological", "anatomy", "physiology", "medicine", "medical", "genetic", "cell", "microbio", "botany", "zoology", "pharma", "nursing", "health")),
        Category("Business & Economics", listOf("business", "management", "economics", "economy", "finance", "accounting", "marketing", "commerce", "entrepreneur", "mba", "bba", "account")),
        Category("Languages & Literature", listOf("english", "telugu", "hindi", "sanskrit", "grammar", "literature", "poetry", "novel", "communication skills", "writing", "language", "reading")),
        Category("History & Social Sciences", listOf("history", "political", "politics", "sociology", "psychology", "geography", "philosophy", "civics", "constitution", "social", "anthropology")),
        Category("Law", listOf("law", "legal", "jurisprudence", "constitution of india", "contract", "rights")),
        Category("Arts & Design", listOf("design", "art", "drawing", "architecture", "music", "film", "photography", "fashion")),
    )

    const val GENERAL = "General"

    /**
     * GENERAL comes last and never appears in CATEGORIES, so it is never matched by subject or cue
     * words; it is only the fallback.
     */
    val NAMES: List<String> = CATEGORIES.map { it.name } + GENERAL

    private fun categoryHits(text: String, category: Category): Int =
        category.words.count { word ->
            val w = word.trim()
            val pad = if (word.endsWith(" ")) "" else ""
            // Text is padded with spaces so a cue at the very start still has a non-letter before
            // it; e.g. "sql" matches "intro to sql" but not "mysql".
            Regex("(^|[^a-z])" + Regex.escape(w) + pad)
                .containsMatchIn(" ${text.lowercase()} ")
        }

    /**
     * A subject naming a category decides it outright. Otherwise the category
     * with the most cue-word hits wins, subject hits counting double; with no
     * hits at all the book goes to General.
     */
    fun category(title: String, subject: String = "", author: String = ""): String =
        CATEGORIES.firstOrNull { it.name.equals(subject.trim(), true) }?.name ?: run {
            // Example: subject "Algebra" with title "Linear Programming" scores Mathematics 2+1=3
            // and Computer Science 0+1=1, so Mathematics wins.
            CATEGORIES
                .map { it to (categoryHits(subject, it) * 2 + categoryHits(title, it)) }
                .filter { it.second > 0 }
                .maxByOrNull { it.second }?.first?.name ?: GENERAL
        }

    /**
     * Whether a page carries enough ink or colour to pass for a cover rather
     * than a mostly white page. Pixels are sampled, at most about 20000 of them.
     */
    fun looksLikeCover(pixels: IntArray): Boolean {
        // Without this guard, checked would stay 0 and both ratios would divide by zero.
        if (pixels.isEmpty()) return false
        // Example: 1,000,000 pixels gives step 50, so 20,000 are sampled; below 40,000 pixels
        // every pixel is checked.
        val step = max(1, pixels.size / 20000)
        var ink = 0
        var colour = 0.0
        var checked = 0
        for (i in pixels.indices step step) {
            val p = pixels[i]
            // Pixels are packed ARGB; alpha is ignored.
            val r = p shr 16 and 255
            val g = p shr 8 and 255
            val b = p and 255
            val hi = max(r, max(g, b))
            val lo = min(r, min(g, b))
            // Ink is anything not near-white or with a channel spread above 40.
            if (hi < 235 || hi - lo > 40) ink++
            colour += if (hi == 0) 0.0 else (hi - lo).toDouble() / hi
            checked++
        }
        val coloured = ink.toDouble() / checked
        val saturation = colour / checked
        // Example: 40% ink passes alone; 20% ink passes only if mean saturation exceeds 0.12.
        return coloured > 0.35 || (saturation > 0.12 && coloured > 0.15)
    }

    /**
     * The index of the first page that looks like a cover, or null when none does.
     */
    fun coverPage(pages: List<IntArray>): Int? = pages.indexOfFirst { looksLikeCover(it) }.takeIf { it >= 0 }

    /**
     * Keys must match CATEGORIES names exactly; GENERAL and any other string get the default grey.
     */
    fun colour(category: String): Int = when (category) {
        "Computer Science" -> 0xFF3B2A8F.toInt()
        "Mathematics" -> 0xFF1F5F8B.toInt()
        "Physics" -> 0xFF0F6E6E.toInt()
        "Chemistry" -> 0xFF2E7D32.toInt()
        "Electronics & Electrical" -> 0xFF8A4B08.toInt()
        "Mechanical & Civil" -> 0xFF5D4037.toInt()
        "Biology & Medicine" -> 0xFF8E2442.toInt()
        "Business & Economics" -> 0xFF26456E.toInt()
        "Languages & Literature" -> 0xFF6A1B9A.toInt()
        "History & Social Sciences" -> 0xFF7B3F1E.toInt()
        "Law" -> 0xFF37474F.toInt()
        "Arts & Design" -> 0xFFAD1457.toInt()
        else -> 0xFF424250.toInt()
    }
}
