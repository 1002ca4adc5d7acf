/*
 * Holds a Profile with a loading flag and an optional error message.
 */
package app.momentum.spaces

import app.momentum.account.Profile

data class ProfileState(
    val profile: Profile? = null,
    val loading: Boolean = false,
    val error: String? = null,
)
