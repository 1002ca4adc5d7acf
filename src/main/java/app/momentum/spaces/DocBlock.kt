package app.momentum.spaces

/**
 * A document block; [text] is its plain text (the sum of its runs).
 */
data class DocBlock(val kind: String, val runs: List<DocRun>, val align: String = "left") {
    /**
     * No runs gives an empty string; runs join without separators.
     */
    val text: String get() = runs.joinToString("") { it.text }
}
