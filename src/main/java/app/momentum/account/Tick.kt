package app.momentum.account

/** Delivery/read state of an outgoing message. */
enum class Tick {
    /**
     * Declaration order fixes the ordinals, so reordering changes any ordinal comparison.
     */
    Sending,

    Failed,

    Sent,

    Delivered,

    Seen
}
