package app.momentum.spaces

/**
 * A notice's [message] together with one action: [label] for its button and
 * [run] to perform it.
 */
class NoticeAction(val message: String, val label: String, val run: () -> Unit)
