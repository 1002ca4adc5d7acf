package app.momentum.spaces

/**
 * A one-shot notice handed from a sign-out to the next screen. [take] returns the pending
 * message and clears it.
 */
object SignOutNotice {
    /**
     * Volatile, so a notice set on one thread is visible to take on another.
     */
    @Volatile var next: String? = null

    /** Take and clear the notice in one step; null when none is pending. */
    fun take(): String? = next.also { next = null }
}
