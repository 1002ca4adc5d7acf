package app.momentum.spaces

/**
 * The confirmation line after a mode action finishes, chosen by what the action's
 * label says rather than by the mode.
 */
fun doneMessage(mode: String, label: String): String {
    // Ship always sends letters; otherwise route by the label's intent.
    val intent = label.lowercase()
    // First match wins, so the branch order sets the precedence.
    return when {
        mode == "ship" || "letter" in intent -> "Letter sent."
        "discussion" in intent -> "Discussion started."
        "communit" in intent && (intent.startsWith("create") || intent.startsWith("start")) -> "Community created."
        "join" in intent -> "You've joined."
        "leave" in intent -> "You've left."
        "listing" in intent -> "Listing posted."
        "enquir" in intent || "message" in intent -> "Sent."
        // Checked last, so a label like "Message profile" yields "Sent." rather than "Saved."
        intent.startsWith("edit") || intent.startsWith("update") || "profile" in intent -> "Saved."
        else -> "Done."
    }
}
