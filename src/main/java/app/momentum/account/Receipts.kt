/*
 * Turns delivery and read watermarks into one tick per message, and finds the newest confirmed seq
 * from the other side.
 */
package app.momentum.account

object Receipts {

    /** Which tick fits this message, given the newest seq the other side has
     *  had delivered and has seen. A failed message shows as failed and a
     *  pending one as sending, whatever the receipts say. */
    fun tick(m: ChatMessage, delivered: Long, read: Long): Tick = when {
        m.failed            -> Tick.Failed
        m.pending           -> Tick.Sending
        // Seen is tested before Delivered, so with delivered 7 and read 5, seq 5 shows Seen, 6
        // Delivered, 8 Sent.
        m.seq <= read       -> Tick.Seen
        m.seq <= delivered  -> Tick.Delivered
        else                -> Tick.Sent
    }

    /** The newest seq of their messages that has been confirmed, or 0 if there
     *  is none. */
    fun newestFromThem(messages: List<ChatMessage>): Long =
        messages.filter { !it.fromMe && it.isConfirmed }
            .maxOfOrNull { it.seq } ?: 0L
}
