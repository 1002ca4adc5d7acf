package app.momentum.spaces

import app.momentum.account.Profile

/** Peeks a profile through the ProfileViewModel. */
internal class ProfilePeekAction(
    private val profiles: ProfileViewModel,
) {
    /**
     * Returns peek()'s result as is, including null; nothing is cached here.
     */
    suspend fun run(s: String): Profile? = profiles.peek(s)
}
