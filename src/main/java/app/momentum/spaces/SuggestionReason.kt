package app.momentum.spaces

import app.momentum.design.tr

/**
 * The reason line under a suggestion, translated. Names captured from
 * the reason are passed as arguments, not translated themselves.
 */
object SuggestionReason {
    /**
     * Order matters: BY would also match the longer forms, capturing "X and 2 others" as the name.
     */
    private val OTHERS = Regex("^Followed by (.+) and (\\d+) others$")
    private val ONE = Regex("^Followed by (.+) and 1 other$")
    private val BY = Regex("^Followed by (.+)$")
    private val FROM = Regex("^From (.+)$")

    fun text(reason: String?): String? {
        val raw = reason?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        OTHERS.find(raw)?.let {
            // The count is passed as the captured string, e.g. "2".
            return tr("Followed by {0} and {1} others", it.groupValues[1], it.groupValues[2])
        }
        ONE.find(raw)?.let {
            return tr("Followed by {0} and 1 other", it.groupValues[1])
        }
        BY.find(raw)?.let {
            return tr("Followed by {0}", it.groupValues[1])
        }
        FROM.find(raw)?.let {
            return tr("From {0}", it.groupValues[1])
        }
        // Unmatched text is used as its own translation key.
        return tr(raw)
    }
}
