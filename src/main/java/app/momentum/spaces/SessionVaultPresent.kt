package app.momentum.spaces

/** Whether a session is currently signed in — a process-wide flag. */
object SessionVaultPresent {
    /**
     * Volatile makes a write visible to other threads, but a check followed by a set is not
     * atomic.
     */
    @Volatile var signedIn: Boolean = false
}
