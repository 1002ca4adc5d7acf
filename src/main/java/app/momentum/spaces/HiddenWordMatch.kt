package app.momentum.spaces

object HiddenWordMatch {

    /**
     * Built-in list of insulting and abusive words and phrases.
     */
    val OFFENSIVE: List<String> = listOf(
        // English
        "idiot", "stupid", "loser", "moron", "dumb", "ugly", "shut up",
        "kill yourself", "kys", "fuck", "fucking", "shit", "bitch",
        "bastard", "asshole", "slut", "whore",
        // Romanized, Indian languages
        "chutiya", "kamina", "kamine", "harami", "kutta", "kutte", "gadha",
        "bewakoof",
        // Native scripts
        "चुतिया", "कमीना", "हरामी", "कुत्ता", "बेवकूफ", "पागल",
        "ఎదవ", "వెధవ", "దొంగ", "పిచ్చోడా",
    )

    /**
     * Marks and joiners count as part of a word, so Devanagari and Telugu words carrying vowel
     * signs or viramas are not split mid-word and can still match whole.
     */
    private fun wordChar(c: Char): Boolean = c.isLetterOrDigit() ||
            Character.getType(c) == Character.NON_SPACING_MARK.toInt() ||        // Mn — vowel signs, viramas
            Character.getType(c) == Character.COMBINING_SPACING_MARK.toInt() ||  // Mc — spacing vowel signs
            Character.getType(c) == Character.ENCLOSING_MARK.toInt() ||          // Me — enclosing marks
            c == '\u200C' || c == '\u200D'                                        // zero-width non-joiner / joiner

    /** Splits [text] into lowercased words: runs of letters, digits, combining marks and joiners. */
    fun words(text: String): List<String> {
        val out = mutableListOf<String>()
        val buf = StringBuilder()
        // Text and entries both pass through this lowercasing, so matching ignores case.
        for (ch in text.lowercase()) {
            if (wordChar(ch)) {
                buf.append(ch)
            } else if (buf.isNotEmpty()) {
                out.add(buf.toString()); buf.clear()
            }
        }
        if (buf.isNotEmpty()) out.add(buf.toString())
        return out
    }

    /** Normalizes [entry] into a space-joined word phrase, or `null` if it has no words. */
    fun clean(entry: String): String? =
        words(entry).joinToString(" ").ifBlank { null }

    /**
     * Whether any entry of [hidden] occurs in [text] as whole words in order.
     *
     * Each entry is a phrase of one or more words. The text matches if any
     * phrase occurs as consecutive whole words anywhere in it.
     */
    fun matches(text: String, hidden: Collection<String>): Boolean {
        if (hidden.isEmpty() || text.isBlank()) return false
        val tokens = words(text)
        return hidden.any { entry ->
            val phrase = words(entry)
            // An entry with no word characters never matches, since an empty phrase would pass
            // all() at every start. A phrase longer than the text gives an empty range, e.g. 2
            // tokens and 3 words gives 0..-1.
            if (phrase.isEmpty()) false
            else (0..tokens.size - phrase.size).any { start ->
                phrase.indices.all { tokens[start + it] == phrase[it] }
            }
        }
    }
}
