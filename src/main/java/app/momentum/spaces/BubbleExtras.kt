package app.momentum.spaces

/** Extra state and callbacks for a message bubble. */
class BubbleExtras(
    val replyName: String?,
    val onQuote: (() -> Unit)?,
    val reactions: Map<String, Int>,
    val mine: String?,
    val onReply: () -> Unit,
)
