package app.momentum.account

/** One page of a thread's messages, plus whether more remain. */
data class ThreadPage(val messages: List<ChatMessage>, val hasMore: Boolean)
