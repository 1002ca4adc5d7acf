package app.momentum.spaces

/** Pin and remove actions offered in a bubble, and whether each is available. */
class UniBubble(
    val canPin: Boolean, val canRemove: Boolean,
    val onPin: () -> Unit, val onRemove: () -> Unit,
)
