package app.momentum.account

/**
 * Where the sign-in session stands, as [AccountRepository] publishes it.
 */
sealed interface SessionState {
    /** A stored token is being checked against `/api/me`. */
    data object Starting : SessionState

    /**
     * No session. [modern] is whether the service offers Momentum ID sign-in, null until the
     * health check answers; [unavailableReason] says why it can't; [notice] is shown above the form.
     */
    data class SignedOut(
        val modern: Boolean?,
        val unavailableReason: String?,
        val notice: String?,
    ) : SessionState

    /** Signed in as [account]. */
    data class SignedIn(val account: Account) : SessionState

    /** The stored token is kept but Core couldn't confirm it; [message] says why. */
    data class Unreachable(val message: String) : SessionState
}
