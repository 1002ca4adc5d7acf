package app.momentum.account

/** Pure merge for the cached chat view. Preserves optimistic bubbles that haven't
    been confirmed yet, and drops them once their confirmed twin is present. */
object MessageMerge {
    /** Confirmed rows win by server id; unconfirmed sends survive by clientId until
        the same message comes back confirmed (confirmed rows ordered by seq, before any
        still-pending tail). */
    fun merge(a: List<ChatMessage>, b: List<ChatMessage>): List<ChatMessage> {
        val all = a + b
        // On a duplicate id the copy from a wins, since distinctBy keeps the first.
        val confirmed = all.filter { it.isConfirmed }.distinctBy { it.id }.sortedBy { it.seq }
        val confirmedClient = confirmed.mapTo(HashSet()) { it.clientId }
        // Pending rows keep list order, not seq order. For a duplicate clientId, a's copy wins.
        val pending = all.filter { !it.isConfirmed && it.clientId !in confirmedClient }.distinctBy { it.clientId }
        return confirmed + pending
    }

    /**
     * The prefixes keep a server id from colliding with a client id.
     */
    fun key(m: ChatMessage) = if (m.isConfirmed) "m:${m.id}" else "c:${m.clientId}"
}
