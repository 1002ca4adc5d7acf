package app.momentum.account

/**
 * What happened to one phone's sign-in attempt.
 */
sealed interface DeviceSignIn {
    /** Signed in with the on-this-phone key. */
    data object Done : DeviceSignIn

    /** Nothing to sign in with. */
    data object KeyGone : DeviceSignIn

    /** The person cancelled the challenge. */
    data object Cancelled : DeviceSignIn

    /** This phone is no longer recognised. */
    data object Removed : DeviceSignIn

    /**
     * Any other outcome; the message holds its explanation as text.
     */
    data class Failed(val message: String) : DeviceSignIn
}
